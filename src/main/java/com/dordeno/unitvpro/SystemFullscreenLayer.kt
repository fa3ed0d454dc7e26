/*
 * Root layers for system-player fullscreen, ordered by SystemFullscreenLayering.
 */
package com.dordeno.unitvpro

enum class SystemFullscreenLayer {
    PERMANENT_VIDEO_HOST,
    FULLSCREEN_UI_HOST,
    TAB_LOADING_OVERLAY
}
