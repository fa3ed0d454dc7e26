/*
 * The output of visualTransform: a root-sized layout, plus the translation and scale onto the
 * target rect.
 */
package com.dordeno.unitvpro

internal data class PermanentSurfaceVisualTransform(
    val layoutWidth: Int,
    val layoutHeight: Int,
    val translationX: Float,
    val translationY: Float,
    val scaleX: Float,
    val scaleY: Float
)
