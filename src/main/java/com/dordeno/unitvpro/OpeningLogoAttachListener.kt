/*
 * Defers applying a resolved opening logo until the reveal frame is attached to a window. The
 * listener is single-use. Both callbacks unregister it from the frame and clear the activity's
 * openingAttachListener field. Only attachment forwards the captured state to
 * applyResolvedLogoWithSnapshot, so a detach first drops the pending logo without applying it.
 * The Ref.BooleanRef flags are shared mutable objects, so the apply step reads the caller's
 * current values rather than copies.
 */
package com.dordeno.unitvpro

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.jvm.internal.Ref

                class OpeningLogoAttachListener internal constructor(
                    private val revealFrame: FrameLayout,
                    private val activity: LoginActivity,
                    private val source: String,
                    private val reason: String,
                    private val drawable: Drawable,
                    private val snapshot: LoginVisualSnapshot,
                    private val openingFinished: Ref.BooleanRef,
                    private val openingGeneration: Int,
                    private val openingLogo: ImageView,
                    private val openingLogoReady: Ref.BooleanRef,
                    private val onFirstFrame: () -> Unit,
                ) : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(view: View) {
                        // The listener removes itself before applying, so a later reattach cannot
                        // apply the same logo a second time.
                        revealFrame.removeOnAttachStateChangeListener(this)
                        // The activity's reference is cleared so that it no longer points to a
                        // listener that has already fired.
                        activity.openingAttachListener = null
                        applyResolvedLogoWithSnapshot(
                            openingFinished = openingFinished,
                            openingGeneration = openingGeneration,
                            activity = activity,
                            revealFrame = revealFrame,
                            openingLogo = openingLogo,
                            openingLogoReady = openingLogoReady,
                            onFirstFrame = onFirstFrame,
                            source = source,
                            reason = reason,
                            drawable = drawable,
                            snapshot = snapshot,
                        )
                    }

                    override fun onViewDetachedFromWindow(view: View) {
                        // A detach before any attach discards the deferred apply, and a new
                        // listener must be registered to show a logo.
                        revealFrame.removeOnAttachStateChangeListener(this)
                        activity.openingAttachListener = null
                    }
                }
