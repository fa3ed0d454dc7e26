/*
 * Waits until the root view is attached to a window and then finishes the opening sequence by
 * passing every captured value to LoginActivity.completeOpening.
 */
package com.dordeno.unitvpro

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.jvm.internal.Ref

internal class OpeningCompletionAttachListener(
    private val root: FrameLayout,
    private val activity: LoginActivity,
    private val reason: String,
    private val source: String,
    private val openingFinished: Ref.BooleanRef,
    private val openingGeneration: Int,
    private val openingLogo: ImageView,
    private val onFirstFrame: () -> Unit
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        // The listener unregisters itself and clears the activity's reference before completing,
        // so one attach runs completion once and the activity holds no spent listener.
        root.removeOnAttachStateChangeListener(this)
        activity.openingAttachListener = null
        LoginActivity.completeOpening(
            openingFinished,
            openingGeneration,
            activity,
            root,
            openingLogo,
            onFirstFrame,
            reason,
            source
        )
    }

    override fun onViewDetachedFromWindow(view: View) = Unit
}
