/*
 * Holds the values for laying out a focus border: parent and target ids, outset, transform, focus
 * and click flags, and the coordinate mode.
 */
package com.dordeno.unitvpro

data class MiniFocusBorderLayoutSpec(
    val parentId: String,
    val targetId: String,
    val outsetDp: Int,
    val translationX: Float,
    val translationY: Float,
    val scaleX: Float,
    val scaleY: Float,
    val focusable: Boolean,
    val clickable: Boolean,
    val usesAbsoluteCoordinates: Boolean
)
