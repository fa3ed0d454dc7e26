/*
 * Integer position and size of a focus border, compared by value.
 */
package com.dordeno.unitvpro

data class MiniFocusBorderRect(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int
)
