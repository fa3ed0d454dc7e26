/*
 * Keeps one boolean in private shared preferences: markValidated sets it to true asynchronously
 * through apply, and wasValidated reads it back.
 */
package com.dordeno.unitvpro

import android.content.Context

/**
 * Persistent marker that this install has already passed panel security
 * validation once.
 */
object PanelSecurityGuard {
    private const val PREFS = "PANEL_SECURITY"
    private const val KEY_VALIDATED_ONCE = "validated_once"

    fun markValidated(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_VALIDATED_ONCE, true)
            .apply()
    }

    /**
     * Returns false until markValidated has been called on this install.
     */
    fun wasValidated(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_VALIDATED_ONCE, false)
}
