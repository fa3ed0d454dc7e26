/*
 * Integer placement of a host area, usable only when both dimensions are positive.
 */
package com.dordeno.unitvpro

data class SurfaceHostRect(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int
) {
    fun isValid(): Boolean = width > 0 && height > 0
}
