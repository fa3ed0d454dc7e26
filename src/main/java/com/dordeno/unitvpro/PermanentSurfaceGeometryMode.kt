/*
 * Picks mini-rect or full-root placement in the geometry rules and transforms.
 */
package com.dordeno.unitvpro

internal enum class PermanentSurfaceGeometryMode {
    MINI,
    FULLSCREEN
}
