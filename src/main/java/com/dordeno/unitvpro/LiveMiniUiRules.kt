package com.dordeno.unitvpro

internal object LiveMiniUiRules {
    /** The reload button must never be used as the live mini focus fallback target. */
    fun isForbiddenLiveMiniFocusFallback(targetId: String?): Boolean = targetId == "iv_reload"

    /**
     * Live focus is restored when focus is missing or cleared, still inside the channel list,
     * or resting on the forbidden fallback target.
     */
    fun shouldRestoreLiveFocusFromFallback(
        currentFocusId: String?,
        currentFocusInsideChannels: Boolean,
    ): Boolean {
        // The id "none" is treated the same as missing focus.
        if (currentFocusId == null || currentFocusId == "none") return true
        // Focus inside the channel list is restored whatever its id.
        if (currentFocusInsideChannels) return true
        return isForbiddenLiveMiniFocusFallback(currentFocusId)
    }

    /**
     * CATEGORY reacts only to RIGHT. MINI_PLAYER sends LEFT back to CHANNEL and OK to FULLSCREEN.
     * OK on CHANNEL stays on CHANNEL.
     */
    fun navigationTarget(area: LiveMiniFocusArea, key: LiveMiniNavigationKey): LiveMiniNavigationTarget =
        when (area) {
            LiveMiniFocusArea.CHANNEL -> when (key) {
                LiveMiniNavigationKey.LEFT -> LiveMiniNavigationTarget.CATEGORY
                LiveMiniNavigationKey.RIGHT -> LiveMiniNavigationTarget.MINI_PLAYER
                LiveMiniNavigationKey.OK -> LiveMiniNavigationTarget.CHANNEL
                LiveMiniNavigationKey.OTHER -> LiveMiniNavigationTarget.SYSTEM_DEFAULT
            }
            LiveMiniFocusArea.CATEGORY -> when (key) {
                LiveMiniNavigationKey.RIGHT -> LiveMiniNavigationTarget.CHANNEL
                else -> LiveMiniNavigationTarget.SYSTEM_DEFAULT
            }
            LiveMiniFocusArea.MINI_PLAYER -> when (key) {
                LiveMiniNavigationKey.LEFT -> LiveMiniNavigationTarget.CHANNEL
                LiveMiniNavigationKey.OK -> LiveMiniNavigationTarget.FULLSCREEN
                else -> LiveMiniNavigationTarget.SYSTEM_DEFAULT
            }
        }

    /**
     * A focus request is accepted only for the current epoch while the Live tab is active
     * and inline fullscreen is off.
     */
    fun acceptsFocusEpoch(
        epoch: Int,
        activeEpoch: Int,
        activeTabIsLive: Boolean,
        isInlineFullscreen: Boolean,
    ): Boolean = epoch == activeEpoch && activeTabIsLive && !isInlineFullscreen

    /** True when the player still covers the whole root view at its origin. */
    fun hasResidualFullscreenRect(
        playerLeft: Int,
        playerTop: Int,
        playerWidth: Int,
        playerHeight: Int,
        rootWidth: Int,
        rootHeight: Int,
    ): Boolean = rootWidth > 0 && rootHeight > 0 &&
        playerWidth > 0 && playerHeight > 0 &&
        playerLeft == 0 && playerTop == 0 &&
        playerWidth == rootWidth && playerHeight == rootHeight

    /**
     * Same as acceptsFocusEpoch without the epoch check. The container is focusable only on the
     * Live tab outside inline fullscreen.
     */
    fun isMiniPlayerContainerFocusable(
        activeTabIsLive: Boolean,
        isInlineFullscreen: Boolean,
    ): Boolean = activeTabIsLive && !isInlineFullscreen
}
