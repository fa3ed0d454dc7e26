package com.dordeno.unitvpro

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to canFocusCategories; receiver must be a TvPlayerActivity.
 */
internal class TvPlayerActivityFocusCurrentCategory1(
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
