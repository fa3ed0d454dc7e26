package com.dordeno.unitvpro

import android.content.Context

/** Tells TV-like displays (remote control, no touch-first layout) from phones and tablets. */
object TvDisplayProfile {
    /** The devices ImmersiveModeHelper leaves alone (TV signals, or no touchscreen) are laid out as TVs. */
    fun isTv(context: Context): Boolean = !ImmersiveModeHelper.shouldUseImmersiveMode(context)
}
