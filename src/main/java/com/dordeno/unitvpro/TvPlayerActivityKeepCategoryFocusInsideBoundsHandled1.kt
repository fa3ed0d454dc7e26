package com.dordeno.unitvpro

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound canFocusCategories reference; invoke throws ClassCastException unless receiver is a
 * TvPlayerActivity.
 */
internal class TvPlayerActivityKeepCategoryFocusInsideBoundsHandled1(
    receiver: Any?
) : FunctionReferenceImpl(
    0,
    receiver,
    TvPlayerActivity::class.java,
    "canFocusCategories",
    "canFocusCategories()Z",
    0
), Function0<Any?> {
    override fun invoke(): Any? = (receiver as TvPlayerActivity).canFocusCategories()
}
