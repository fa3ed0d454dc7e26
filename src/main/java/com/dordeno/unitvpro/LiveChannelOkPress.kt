/*
 * Turns OK-type key presses on a channel card into a click on release, or into a long click after
 * the system long-press timeout, ignoring auto-repeated key-down events. bind sets the channel
 * shown and a resolver for the current channel. A press fires only when the pressed id still
 * matches both, and the card is focused and attached. cancel clears press state and runs on
 * rebinding to another id, on detach, and at every new press.
 */
package com.dordeno.unitvpro

import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration

/** Distinguishes OK-down/up from D-pad auto-repeat for channel-card long press. */
class LiveChannelOkPress(private val view: View) {
    private var channelId: Int? = null
    private var pressedKey: Int? = null
    private var pressedId: Int? = null
    private var longHandled = false
    private var currentId: () -> Int? = { null }
    private val longPress = Runnable {
        if (pressedKey != null && !longHandled && isSameChannel()) {
            longHandled = true
            view.performLongClick()
        }
    }

    init {
        view.setOnKeyListener { _, keyCode, event ->
            if (channelId == null || keyCode !in OK_KEYS) return@setOnKeyListener false
            when (event.action) {
                KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                    cancel()
                    pressedKey = keyCode
                    pressedId = channelId
                    view.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
                }
                KeyEvent.ACTION_UP -> {
                    // A release after the long click has fired produces no click; isCanceled
                    // covers a press the system aborted.
                    val shouldClick = pressedKey == keyCode && !event.isCanceled && !longHandled && isSameChannel()
                    cancel()
                    if (shouldClick) view.performClick()
                }
            }
            true
        }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) = cancel()
        })
    }

    fun bind(id: Int?, resolveCurrentId: () -> Int?) {
        if (channelId != id) cancel()
        channelId = id
        currentId = resolveCurrentId
    }

    fun cancel() {
        view.removeCallbacks(longPress)
        pressedKey = null
        pressedId = null
        longHandled = false
    }

    private fun isSameChannel(): Boolean = view.hasFocus() && view.isAttachedToWindow &&
        pressedId != null && pressedId == channelId && pressedId == currentId()

    private companion object {
        val OK_KEYS = setOf(
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_BUTTON_A,
        )
    }
}
