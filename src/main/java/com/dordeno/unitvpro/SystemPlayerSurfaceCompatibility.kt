/*
 * Chooses how the system player's video surface is handled on the way into fullscreen, based on
 * device identity. surfaceStrategy checks the reattach-unsafe device match first, then the legacy
 * low-end match, and otherwise picks reparenting. transitionDecision maps that strategy to a
 * decision, and transitionAction turns the decision and the readiness of the permanent host into a
 * concrete action. Identity strings are trimmed and lower-cased by normForSurfaceCompat before
 * substring matching.
 */
package com.dordeno.unitvpro

import java.util.Locale

object SystemPlayerSurfaceCompatibility {
    fun surfaceStrategy(profile: AndroidDeviceProfile): SystemPlayerSurfaceStrategy {
        // The two checks cannot both match, because one needs API 30 and the other API 25 or
        // lower.
        if (isKnownTclG05SurfaceReattachUnsafe(profile)) {
            return SystemPlayerSurfaceStrategy.USE_PERMANENT_SURFACE_HOST
        }
        if (isLegacyLowEndPlaybackDevice(profile)) {
            return SystemPlayerSurfaceStrategy.LEGACY_EXPAND_IN_PLACE
        }
        return SystemPlayerSurfaceStrategy.REPARENT_WITH_SAFE_FALLBACK
    }

    fun transitionDecision(profile: AndroidDeviceProfile): SystemSurfaceTransitionDecision {
        return when (surfaceStrategy(profile)) {
            SystemPlayerSurfaceStrategy.LEGACY_EXPAND_IN_PLACE -> SystemSurfaceTransitionDecision.REUSE_CURRENT_PLAYER
            SystemPlayerSurfaceStrategy.USE_PERMANENT_SURFACE_HOST -> SystemSurfaceTransitionDecision.USE_PERMANENT_SURFACE_HOST
            // The reparent strategy also reuses the current player, so only the permanent-host
            // strategy leads to a different decision.
            SystemPlayerSurfaceStrategy.REPARENT_WITH_SAFE_FALLBACK -> SystemSurfaceTransitionDecision.REUSE_CURRENT_PLAYER
        }
    }

    fun transitionAction(
        decision: SystemSurfaceTransitionDecision,
        permanentHostReady: Boolean
    ): SystemSurfaceTransitionAction {
        return when (decision) {
            SystemSurfaceTransitionDecision.REUSE_CURRENT_PLAYER -> SystemSurfaceTransitionAction.REUSE_WITHOUT_RESTART
            // When the permanent host is not ready, this falls back to restarting after a
            // reparent.
            SystemSurfaceTransitionDecision.USE_PERMANENT_SURFACE_HOST -> if (permanentHostReady) {
                SystemSurfaceTransitionAction.APPLY_PERMANENT_GEOMETRY
            } else {
                SystemSurfaceTransitionAction.FALLBACK_RESTART_AFTER_REPARENT
            }
            SystemSurfaceTransitionDecision.RESTART_AFTER_REPARENT -> SystemSurfaceTransitionAction.FALLBACK_RESTART_AFTER_REPARENT
        }
    }

    fun isLegacyLowEndPlaybackDevice(profile: AndroidDeviceProfile): Boolean {
        val identity = listOf(
            profile.manufacturer,
            profile.model,
            profile.hardware,
            profile.board
        ).joinToString(" ").normForSurfaceCompat()

        val oldAndroid = profile.sdkInt <= 25
        val chipsetLooksLegacySoc = identity.contains("allwinner") ||
            identity.contains("sun8i") ||
            identity.contains("h3") ||
            identity.contains("rockchip") ||
            identity.contains("rk312") ||
            identity.contains("rk322") ||
            identity.contains("rk328") ||
            identity.contains("rk336") ||
            identity.contains("rk33")

        return oldAndroid && chipsetLooksLegacySoc
    }

    fun isKnownTclG05SurfaceReattachUnsafe(profile: AndroidDeviceProfile): Boolean {
        if (!profile.manufacturer.normForSurfaceCompat().contains("tcl")) return false
        if (profile.sdkInt != 30) return false

        val identity = listOf(
            profile.model,
            profile.device,
            profile.product,
            profile.hardware,
            profile.board
        )
            .joinToString(" ")
            .normForSurfaceCompat()

        // For example, manufacturer "TCL" on SDK 30 with a model containing "G05" returns true
        // after lower-casing.
        return identity.contains("g05") ||
            identity.contains("g05_4k_gb") ||
            identity.contains("c825")
    }
}

internal fun String.normForSurfaceCompat(): String = trim().lowercase(Locale.US)

internal fun String.safeLogValue(): String {
    // A blank value becomes "unknown", and any other value is cut to at most 40 characters without
    // trimming.
    return ifBlank { "unknown" }.take(40)
}
