/*
 * Forwards activity lifecycle events into AppUpdateManager's shared state. Resume passes
 * AppCompatActivity instances to the manager. Pause and destroy act only when the activity is the
 * exact instance the manager currently references.
 */
package com.dordeno.unitvpro

import android.app.Activity
import android.app.Application
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

internal class AppUpdateActivityCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    /**
     * Activities that are not AppCompatActivity are ignored.
     */
    override fun onActivityResumed(activity: Activity) {
        (activity as? AppCompatActivity)?.let { AppUpdateManager.onActivityResumed(it) }
    }

    /**
     * Leaving the foreground blocks auto-install, records that an open installer or permission
     * screen was left, and stops progress monitoring for the active download.
     */
    override fun onActivityPaused(activity: Activity) {
        if (AppUpdateManager.currentActivityRef?.get() === activity) {
            AppUpdateManager.downloadMayAutoInstall = false
            if (AppUpdateManager.installerOpened) AppUpdateManager.installerActivityPaused = true
            if (AppUpdateManager.waitingForUnknownSourcesPermission) AppUpdateManager.permissionActivityPaused = true
            AppUpdateManager.activeDownloadId?.let {
                AppUpdateManager.stopDownloadProgressMonitoring(it, "app fora do primeiro plano")
            }
        }
    }

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    /**
     * Drops the manager's references to this activity and its views, and resets updateDialogShown
     * so the update dialog can be shown again later.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (AppUpdateManager.currentActivityRef?.get() === activity) {
            AppUpdateManager.currentActivityRef = null
            AppUpdateManager.currentUpdateDialog = null
            AppUpdateManager.updateMessageView = null
            AppUpdateManager.updateMessageScroll = null
            AppUpdateManager.activeDownloadDialog = null
            AppUpdateManager.downloadProgressUi = null
            AppUpdateManager.updateDialogShown = false
        }
    }
}
