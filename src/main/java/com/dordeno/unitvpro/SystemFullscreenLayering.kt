/*
 * Gives the stacking order of the fullscreen root layers and the set of view ids treated as
 * movable UI.
 */
package com.dordeno.unitvpro

object SystemFullscreenLayering {
    fun orderedRootLayers(hasPermanentSurface: Boolean): List<SystemFullscreenLayer> {
        // With a permanent surface the video host comes first, then the UI host, then the loading
        // overlay; without one, only the UI host is listed.
        return if (hasPermanentSurface) {
            listOf(
                SystemFullscreenLayer.PERMANENT_VIDEO_HOST,
                SystemFullscreenLayer.FULLSCREEN_UI_HOST,
                SystemFullscreenLayer.TAB_LOADING_OVERLAY
            )
        } else {
            listOf(SystemFullscreenLayer.FULLSCREEN_UI_HOST)
        }
    }

    fun movableUiViewIds(): Set<String> {
        return setOf(
            "inline_fullscreen_overlay",
            "player_loading"
        )
    }

    fun excludesSurfaceFromMovableUi(): Boolean {
        // True as long as the surface id is absent from movableUiViewIds.
        return "system_player_surface" !in movableUiViewIds()
    }
}
