/*
 * Decides which positions to refresh when the playing stream id changes, returning one of four
 * refresh outcomes, and keeps no state between calls.
 */
package com.dordeno.unitvpro

object ChannelPlayingStateRefreshRules {

    fun decide(
        previousStreamId: Int,
        currentStreamId: Int,
        previousIndex: Int,
        currentIndex: Int
    ): ChannelPlayingStateRefreshDecision {
        // An equal stream id means nothing to redraw, whatever the indices are.
        if (previousStreamId == currentStreamId) {
            return ChannelPlayingStateRefreshDecision.NO_CHANGE
        }

        // A negative index counts as no position, so previous -1 and current 3 give
        // REFRESH_CURRENT.
        val refreshPrevious = previousIndex >= 0
        val refreshCurrent = currentIndex >= 0
        return when {
            refreshPrevious && refreshCurrent ->
                ChannelPlayingStateRefreshDecision.REFRESH_PREVIOUS_AND_CURRENT
            refreshPrevious -> ChannelPlayingStateRefreshDecision.REFRESH_PREVIOUS
            refreshCurrent -> ChannelPlayingStateRefreshDecision.REFRESH_CURRENT
            else -> ChannelPlayingStateRefreshDecision.NO_CHANGE
        }
    }

    fun payloadChangesFocusability(@Suppress("UNUSED_PARAMETER") payload: Any?): Boolean = false
}
