/*
 * Pure key-handling rules for the login screen: which confirm keys open the input method, and a
 * two-press back-to-exit window.
 */
package com.dordeno.unitvpro

object LoginInteractionPolicy {
    const val BACK_EXIT_TIMEOUT_MS = 2_000L

    const val ACTION_DOWN = 0
    const val ACTION_UP = 1
    const val KEYCODE_DPAD_CENTER = 23
    const val KEYCODE_ENTER = 66
    const val KEYCODE_NUMPAD_ENTER = 160
    const val NO_BACK_PRESS = -1L

    enum class BackDecision {
        REQUEST_CONFIRMATION,
        EXIT
    }

    fun shouldOpenIme(action: Int, keyCode: Int): Boolean =
        isImeConfirmKey(keyCode) && action == ACTION_UP

    /**
     * Both the down and up events of a confirm key are consumed, but only the up event opens the
     * input method.
     */
    fun shouldConsumeImeKey(action: Int, keyCode: Int): Boolean =
        isImeConfirmKey(keyCode) && (action == ACTION_DOWN || action == ACTION_UP)

    /**
     * For example, a last press at 1000 and now at 2500 gives 1500, which is within 2000, so the
     * result is EXIT. NO_BACK_PRESS, or a clock that has gone backwards, requests confirmation.
     */
    fun decideBack(lastBackPressAt: Long, now: Long): BackDecision {
        val insideTimeout = lastBackPressAt >= 0L &&
            now >= lastBackPressAt &&
            now - lastBackPressAt <= BACK_EXIT_TIMEOUT_MS
        return if (insideTimeout) BackDecision.EXIT else BackDecision.REQUEST_CONFIRMATION
    }

    fun shouldApplyExitBack(hasPriorityModal: Boolean): Boolean = !hasPriorityModal

    fun isImeConfirmKey(keyCode: Int): Boolean =
        keyCode == KEYCODE_DPAD_CENTER ||
            keyCode == KEYCODE_ENTER ||
            keyCode == KEYCODE_NUMPAD_ENTER
}
