package com.dordeno.unitvpro

/**
 * Surface handling strategies chosen per device by
 * SystemPlayerSurfaceCompatibility.surfaceStrategy.
 */
enum class SystemPlayerSurfaceStrategy {
    LEGACY_EXPAND_IN_PLACE,
    USE_PERMANENT_SURFACE_HOST,
    REPARENT_WITH_SAFE_FALLBACK
}
