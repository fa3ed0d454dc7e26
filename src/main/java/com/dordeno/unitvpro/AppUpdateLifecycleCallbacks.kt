/*
 * Keeps AppUpdateManager's shared UI state tied to the single Activity it tracks in
 * currentActivityRef. Resume hands the activity to the manager. Pause and destroy act only when
 * the callback's activity is that same tracked instance.
 */
package com.dordeno.unitvpro

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Repassa o resume ao AppUpdateManager e limpa o estado de UI quando a Activity atual pausa ou e destruida. */
class AppUpdateLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) {
        // Only AppCompatActivity instances are forwarded; any other Activity resuming leaves the
        // manager untouched.
        if (activity is AppCompatActivity) AppUpdateManager.onActivityResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // Identity comparison, so pausing an activity that is not the tracked one changes nothing.
        if (AppUpdateManager.currentActivityRef?.get() === activity) {
            AppUpdateManager.downloadMayAutoInstall = false
            // These flags are only set here, never cleared, and only when the matching flow was
            // already open at pause time.
            if (AppUpdateManager.installerOpened) AppUpdateManager.installerActivityPaused = true
            if (AppUpdateManager.waitingForUnknownSourcesPermission) AppUpdateManager.permissionActivityPaused = true
            // Progress monitoring stops whenever the tracked activity leaves the foreground, with
            // the reason passed along.
            AppUpdateManager.activeDownloadId?.let {
                AppUpdateManager.stopDownloadProgressMonitoring(it, "app fora do primeiro plano")
            }
        }
    }

    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) {
        if (AppUpdateManager.currentActivityRef?.get() === activity) {
            // Drops the destroyed activity and every dialog or progress UI tied to it, and resets
            // updateDialogShown with them.
            AppUpdateManager.currentActivityRef = null
            AppUpdateManager.currentUpdateDialog = null
            AppUpdateManager.activeDownloadDialog = null
            AppUpdateManager.downloadProgressUi = null
            AppUpdateManager.updateDialogShown = false
        }
    }
}
