/*
 * Holds back drawing of the reveal frame until the opening logo is ready, then detaches itself.
 * Returning false cancels the current draw pass. While the flag is false and the activity is
 * alive, every frame is skipped. A finishing or destroyed activity is let through so that drawing
 * is never blocked forever.
 */
package com.dordeno.unitvpro

import android.view.ViewTreeObserver
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

                        class OpeningFramePreDrawListener internal constructor(
                            private val openingLogoReady: Ref.BooleanRef,
                            private val activity: LoginActivity,
                            private val revealFrame: FrameLayout,
                        ) : ViewTreeObserver.OnPreDrawListener {
                            override fun onPreDraw(): Boolean {
                                if (!openingLogoReady.element && !activity.isFinishing && !activity.isDestroyed) return false
                                // removeOnPreDrawListener is only valid on a live observer, so
                                // removal is skipped once the observer has died.
                                if (revealFrame.viewTreeObserver.isAlive) {
                                    revealFrame.viewTreeObserver.removeOnPreDrawListener(this)
                                }
                                return true
                            }
                        }
