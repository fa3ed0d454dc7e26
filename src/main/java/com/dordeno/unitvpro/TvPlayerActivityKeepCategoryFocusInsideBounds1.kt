package com.dordeno.unitvpro

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same zero-argument canFocusCategories reference, bound to the activity passed as receiver.
 */
internal class TvPlayerActivityKeepCategoryFocusInsideBounds1(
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
