/*
 * Outcomes of comparing the previous and current stream, naming which positions to refresh.
 */
package com.dordeno.unitvpro

enum class ChannelPlayingStateRefreshDecision {
    NO_CHANGE,
    REFRESH_PREVIOUS,
    REFRESH_CURRENT,
    REFRESH_PREVIOUS_AND_CURRENT
}
