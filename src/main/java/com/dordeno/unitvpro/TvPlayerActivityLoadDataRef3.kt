package com.dordeno.unitvpro

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One-argument reference to keepCategoryFocusInsideBounds; the Int is passed through unchanged.
 */
internal class TvPlayerActivityLoadDataRef3(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    TvPlayerActivity::class.java,
    "keepCategoryFocusInsideBounds",
    "keepCategoryFocusInsideBounds(I)Z",
    0
), Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = (receiver as TvPlayerActivity).keepCategoryFocusInsideBounds(p1)
}
