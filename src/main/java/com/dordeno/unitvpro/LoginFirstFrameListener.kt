/*
 * Runs a callback after the login root's first pre-draw and records startup marks, but only while
 * that login entry is still current and the activity is alive. The work is posted to the view's
 * queue, so it runs after the frame instead of inside the draw pass.
 */
package com.dordeno.unitvpro

import android.view.View
import android.view.ViewTreeObserver

class LoginFirstFrameListener(
    private val root: View,
    private val activity: LoginActivity,
    private val block: () -> Unit
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (root.viewTreeObserver.isAlive) {
            // Unregistering first keeps later frames from repeating the marks and the block.
            root.viewTreeObserver.removeOnPreDrawListener(this)
        }
        StartupPerf.mark("login_first_pre_draw")
        root.post {
            if (activity.isLoginEntryCurrent() && !activity.isFinishing && !activity.isDestroyed) {
                StartupPerf.mark("login_first_frame_released")
                StartupPerf.mark1C7("login_first_frame")
                StartupPerf.mark1C8("login_first_frame")
                StartupPerf.mark1C9("login_first_frame")
                StartupPerf.mark1C10("login_content_first_draw")
                block()
            }
        }
        return true
    }
}
