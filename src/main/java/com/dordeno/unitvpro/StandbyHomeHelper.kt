/*
 * Moves an activity's whole task to the background when the screen is not interactive, ignoring
 * activities that are finishing or being recreated.
 */
package com.dordeno.unitvpro

import android.app.Activity
import android.content.Context
import android.os.PowerManager

object StandbyHomeHelper {

    fun sendTaskHomeIfScreenOff(activity: Activity) {
        if (activity.isFinishing || activity.isChangingConfigurations) return
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Returns early when the screen is interactive and also when PowerManager is unavailable,
        // because null is not false.
        if (powerManager?.isInteractive != false) return
        activity.moveTaskToBack(true)
    }
}
