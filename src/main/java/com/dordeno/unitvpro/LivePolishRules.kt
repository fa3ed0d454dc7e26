/*
 * Pure decision and layout helpers for live-tab playback. Predicates decide when to keep the last
 * fullscreen frame, when to show the mini-player loading overlay or focus border, and when a DOWN
 * press on the top navigation goes into the channel list. The accept functions compare an event's
 * token or epoch with the active one, so late callbacks from older requests are dropped. The
 * object keeps no state, and callers pass every input.
 */
package com.dordeno.unitvpro

import android.os.Build

object LivePolishRules {
    const val MINI_FOCUS_BORDER_PARENT_ID = "mini_player_focus_overlay_host"
    const val MINI_FOCUS_BORDER_TARGET_ID = "player_container"

    /**
     * Capture happens only on a real channel switch with the permanent surface host in inline
     * fullscreen. Both stream ids must be non-negative and different. A frame must already be
     * drawn on a valid surface, and the API level must be at least O (26).
     */
    fun shouldCaptureFullscreenLastFrame(
        strategy: SystemPlayerSurfaceStrategy,
        isInlineFullscreen: Boolean,
        previousStreamId: Int,
        nextStreamId: Int,
        hasRenderedFrame: Boolean,
        surfaceValid: Boolean,
        sdkInt: Int
    ): Boolean {
        return strategy == SystemPlayerSurfaceStrategy.USE_PERMANENT_SURFACE_HOST &&
            isInlineFullscreen &&
            previousStreamId >= 0 &&
            nextStreamId >= 0 &&
            previousStreamId != nextStreamId &&
            hasRenderedFrame &&
            surfaceValid &&
            sdkInt >= Build.VERSION_CODES.O
    }

    /**
     * The border fills the whole target, with zero offsets and full width and height fractions,
     * and has a 2 dp stroke. It is built without focusability or key handling.
     */
    fun miniFocusBorderLayoutSpec(): MiniFocusBorderLayoutSpec {
        return MiniFocusBorderLayoutSpec(
            parentId = MINI_FOCUS_BORDER_PARENT_ID,
            targetId = MINI_FOCUS_BORDER_TARGET_ID,
            strokeWidthDp = 2,
            marginStartPercent = 0f,
            marginTopPercent = 0f,
            widthPercent = 1f,
            heightPercent = 1f,
            usesDefaultMargin = false,
            allowsFocusable = false,
            takesKeyEvents = false
        )
    }

    /**
     * The overlay uses the same parent and target as the border and covers only the player bounds.
     * It absorbs touches but never takes focus.
     */
    fun miniLoadingOverlayLayoutSpec(): MiniLoadingOverlayLayoutSpec {
        return MiniLoadingOverlayLayoutSpec(
            parentId = MINI_FOCUS_BORDER_PARENT_ID,
            targetId = MINI_FOCUS_BORDER_TARGET_ID,
            coversOnlyPlayerBounds = true,
            absorbsTouches = true,
            takesFocus = false,
            requestsLayout = false,
            visibleFullscreen = false
        )
    }

    fun shouldUseMiniLoadingOverlay(
        strategy: SystemPlayerSurfaceStrategy,
        activeTabIsLive: Boolean,
        isInlineFullscreen: Boolean
    ): Boolean {
        return strategy == SystemPlayerSurfaceStrategy.USE_PERMANENT_SURFACE_HOST &&
            activeTabIsLive &&
            !isInlineFullscreen
    }

    /**
     * Only presses from the live, highlights or movies tab are redirected. The live layout must be
     * visible and inline fullscreen must be off.
     */
    fun shouldRouteTopNavDownToLiveChannels(
        activeTabIsLive: Boolean,
        liveLayoutVisible: Boolean,
        isInlineFullscreen: Boolean,
        sourceViewId: Int
    ): Boolean {
        return activeTabIsLive &&
            liveLayoutVisible &&
            !isInlineFullscreen &&
            sourceViewId in setOf(R.id.tab_live, R.id.tab_highlights, R.id.tab_movies)
    }

    /**
     * Tries the current, selected and focused streams in that order and returns the first index
     * inside [0, adapterCount). It returns -1 for an empty adapter and 0 if none match. Example:
     * with count 5 and indices -1, 7 and 2, the result is 2.
     */
    fun resolveTopNavDownChannelPosition(
        currentStreamId: Int,
        selectedStreamId: Int,
        focusedStreamId: Int,
        adapterCount: Int,
        indexOfStream: (Int) -> Int
    ): Int {
        if (adapterCount <= 0) return -1

        val currentPosition = indexOfStream(currentStreamId)
        if (currentPosition in 0 until adapterCount) return currentPosition

        val selectedPosition = indexOfStream(selectedStreamId)
        if (selectedPosition in 0 until adapterCount) return selectedPosition

        val focusedPosition = indexOfStream(focusedStreamId)
        if (focusedPosition in 0 until adapterCount) return focusedPosition

        return 0
    }

    /**
     * Converts window coordinates to host-relative ones and grows the rect by the outset on each
     * side. Example: player (100,50) at 320x180, host (20,10), outset 4 gives left 76, top 36,
     * 328x188.
     */
    fun miniFocusBorderRectInHost(
        playerLeftInWindow: Int,
        playerTopInWindow: Int,
        playerWidth: Int,
        playerHeight: Int,
        hostLeftInWindow: Int,
        hostTopInWindow: Int,
        outsetPx: Int
    ): MiniFocusBorderRect {
        val doubledOutset = outsetPx * 2
        return MiniFocusBorderRect(
            left = playerLeftInWindow - hostLeftInWindow - outsetPx,
            top = playerTopInWindow - hostTopInWindow - outsetPx,
            width = playerWidth + doubledOutset,
            height = playerHeight + doubledOutset
        )
    }

    fun acceptsLastFrameToken(token: Int, activeToken: Int): Boolean {
        return token == activeToken
    }

    fun acceptsMiniLoadingEvent(eventToken: Int, activeToken: Int): Boolean {
        return eventToken == activeToken
    }

    /**
     * The epoch must still match. Focus must also be on the source view or already inside the
     * channel list.
     */
    fun acceptsTopNavDownDelayedFocus(
        eventEpoch: Int,
        activeEpoch: Int,
        sourceStillFocused: Boolean,
        focusAlreadyInsideChannels: Boolean
    ): Boolean {
        return eventEpoch == activeEpoch &&
            (sourceStillFocused || focusAlreadyInsideChannels)
    }

    /**
     * True when at most one of the two bitmaps is present.
     */
    fun keepsSingleBitmap(
        currentBitmapPresent: Boolean,
        nextBitmapPresent: Boolean
    ): Boolean {
        return !currentBitmapPresent || !nextBitmapPresent
    }

    /**
     * Requires both the active request token and the stream that request targeted.
     */
    fun shouldClearLastFrameForVideoStart(
        token: Int,
        activeToken: Int,
        streamId: Int,
        activeStreamId: Int
    ): Boolean {
        return token == activeToken && streamId == activeStreamId
    }

    fun shouldCreateMiniFocusBorder(existingInstance: Boolean): Boolean {
        return !existingInstance
    }

    /**
     * Visible only on the live tab, outside inline fullscreen, while the player container is
     * focused.
     */
    fun shouldShowMiniFocusBorder(
        strategy: SystemPlayerSurfaceStrategy,
        activeTabIsLive: Boolean,
        isInlineFullscreen: Boolean,
        playerContainerFocused: Boolean
    ): Boolean {
        return activeTabIsLive &&
            !isInlineFullscreen &&
            playerContainerFocused
    }
}
