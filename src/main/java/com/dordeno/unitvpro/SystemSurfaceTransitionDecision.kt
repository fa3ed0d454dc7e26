package com.dordeno.unitvpro

/**
 * Intermediate decisions that SystemPlayerSurfaceCompatibility.transitionAction maps to actions.
 */
enum class SystemSurfaceTransitionDecision {
    REUSE_CURRENT_PLAYER,
    USE_PERMANENT_SURFACE_HOST,
    RESTART_AFTER_REPARENT
}
