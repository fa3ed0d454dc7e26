/*
 * Process-wide mutable state shared by live playback code: the current player, the handoff,
 * standby and fullscreen flags, and the playing stream.
 */
package com.dordeno.unitvpro

import androidx.media3.exoplayer.ExoPlayer

object LivePlayerBridge {
    var player: ExoPlayer? = null
    var isHandingOffToFullscreen = false
    var pausedForStandby = false
    var fullscreenActive = false
    var streamId = -1
    var categoryId: String? = null
    var streamFormat = ".ts"
}
