/*
 * Holds sixteen Int values for a view's width, height, margins and start/end/top/bottom anchor
 * ids; as a data class it gets value equality and copy.
 */
package com.dordeno.unitvpro

data class FullscreenConstraintState(
    val width: Int,
    val height: Int,
    val leftMargin: Int,
    val topMargin: Int,
    val rightMargin: Int,
    val bottomMargin: Int,
    val marginStart: Int,
    val marginEnd: Int,
    val goneStartMargin: Int,
    val goneEndMargin: Int,
    val startToStart: Int,
    val startToEnd: Int,
    val endToStart: Int,
    val endToEnd: Int,
    val topToTop: Int,
    val bottomToBottom: Int
)
