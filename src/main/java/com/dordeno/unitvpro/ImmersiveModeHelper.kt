/*
 * Hides the status and navigation bars on touch devices that are not TVs, and hides them again
 * when they come back. enableForTouchDevices sets fullscreen and cutout layout, schedules a
 * delayed hide, then re-schedules it whenever the visibility callback reports the bars shown. hide
 * uses the insets controller on API 30+ and legacy flags below.
 */
package com.dordeno.unitvpro

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

object ImmersiveModeHelper {
    /**
     * Wait before hiding, used both at setup and after each reappearance.
     */
    private const val HIDE_DELAY_MS = 2600L

    fun enableForTouchDevices(activity: Activity) {
        // On TV or non-touch devices the window is left untouched.
        if (!shouldUseImmersiveMode(activity)) return

        val window = activity.window
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        if (Build.VERSION.SDK_INT >= 28) {
            val attributes = window.attributes
            // Lets content draw into the short-edge cutout; the attributes must be reassigned to
            // the window to take effect.
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attributes
        }

        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
        }

        scheduleHide(window)
        // A cleared fullscreen bit means the bars were revealed, so another delayed hide is
        // queued.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                scheduleHide(window)
            }
        }
    }

    private fun scheduleHide(window: Window) {
        window.decorView.postDelayed({ hide(window) }, HIDE_DELAY_MS)
    }

    private fun hide(window: Window) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.let { controller ->
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            }
        } else {
            // Below API 30, IMMERSIVE_STICKY makes swiped-in bars transient, and the LAYOUT flags
            // keep the layout sized as if the bars were hidden.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * A TV UI mode, the leanback feature or the television feature each disables immersive mode;
     * otherwise a touchscreen is required.
     */
    internal fun shouldUseImmersiveMode(context: Context): Boolean {
        val uiModeType = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) return false
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return false
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) return false
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }
}
