/*
 * Stateless focus checks: with itemCount 0 no position is valid, and a mini snapshot needs all
 * three conditions to be true.
 */
package com.dordeno.unitvpro

object RecyclerFocusCaptureRules {
    fun isValidAdapterPosition(position: Int, itemCount: Int): Boolean =
        position in 0 until itemCount

    fun shouldCaptureMiniSnapshot(
        activeTabIsLive: Boolean,
        isInlineFullscreen: Boolean,
        focusedViewInsideMiniChannels: Boolean
    ): Boolean = activeTabIsLive && !isInlineFullscreen && focusedViewInsideMiniChannels
}
