/*
 * Stores the choice of playback engine in the APP_PREFS shared preferences as either exo or
 * system. Reads fall back to exo for a missing or unknown value, and setMode writes exo for any
 * input other than system.
 */
package com.dordeno.unitvpro

import android.content.Context

object PlaybackEnginePreference {
    const val PREFS_NAME = "APP_PREFS"
    const val KEY_PLAYER_MODE = "PLAYER_MODE"
    const val MODE_EXO = "exo"
    const val MODE_SYSTEM = "system"

    private val legacyModes = setOf("internal", "vlc", "mx")

    fun getMode(context: Context): String {
        val stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PLAYER_MODE, MODE_EXO) ?: MODE_EXO
        if (stored == MODE_EXO || stored == MODE_SYSTEM) {
            return stored
        }
        // The internal, vlc and mx legacy values are rewritten to exo on read. Any other unknown
        // value stays stored but is still reported as exo.
        if (stored in legacyModes) {
            setMode(context, MODE_EXO)
        }
        return MODE_EXO
    }

    fun setMode(context: Context, mode: String) {
        val safeMode = if (mode == MODE_SYSTEM) MODE_SYSTEM else MODE_EXO
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PLAYER_MODE, safeMode)
            .apply()
    }

    fun getModeLabel(context: Context): String = when (getMode(context)) {
        MODE_SYSTEM -> "System Player"
        else -> "ExoPlayer"
    }

    fun isSystem(context: Context): Boolean = getMode(context) == MODE_SYSTEM
}
