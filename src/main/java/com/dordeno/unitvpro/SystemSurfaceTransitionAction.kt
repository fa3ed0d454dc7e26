package com.dordeno.unitvpro

/**
 * Concrete fullscreen steps returned by SystemPlayerSurfaceCompatibility.transitionAction.
 */
enum class SystemSurfaceTransitionAction {
    REUSE_WITHOUT_RESTART,
    APPLY_PERMANENT_GEOMETRY,
    FALLBACK_RESTART_AFTER_REPARENT
}
