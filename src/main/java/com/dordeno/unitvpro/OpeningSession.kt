/*
 * Keeps a process-wide record of which account's catalog has been prepared, and sends activities
 * back to LoginActivity once that record, the loaded data or the showcase readiness no longer
 * holds. As activity lifecycle callbacks it tracks started activities and drops the record when
 * none remain started, except across configuration changes or while an external launch is pending.
 */
package com.dordeno.unitvpro

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

internal object OpeningSession : Application.ActivityLifecycleCallbacks {
    private val started = mutableSetOf<Activity>()
    private var readyAccount: String? = null
    private var externalOwner: Activity? = null
    private var externalDeparted = false

    fun invalidate() {
        readyAccount = null
    }

    fun prepared(account: String) {
        readyAccount = account
    }

    fun isPrepared(account: String?): Boolean {
        return account != null &&
            readyAccount == account &&
            DataHolder.isDataLoaded &&
            TabShowcasePreparer.isReady
    }

    /**
     * Returns true only for a running activity whose session matches DataHolder.catalogAccount;
     * otherwise it clears the record, opens LoginActivity in a fresh task without animation and
     * finishes the caller, so callers should abandon their setup on false.
     */
    fun requirePrepared(activity: Activity): Boolean {
        if (activity.isFinishing) return false
        if (isPrepared(DataHolder.catalogAccount)) return true
        invalidate()
        activity.startActivity(
            Intent(activity, LoginActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        )
        activity.overridePendingTransition(0, 0)
        activity.finish()
        return false
    }

    /**
     * Sets the owner before launch runs, so the stop caused by leaving the app keeps the session;
     * if launch throws, ownership is dropped and the error rethrown.
     */
    fun launchExternal(activity: Activity, launch: () -> Unit) {
        externalOwner = activity
        externalDeparted = false
        try {
            launch()
        } catch (error: Exception) {
            externalOwner = null
            throw error
        }
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        started += activity
        // Once the owner has paused, any activity starting again ends the protection, so it covers
        // a single trip out.
        if (externalOwner != null && externalDeparted) externalOwner = null
    }

    override fun onActivityResumed(activity: Activity) {
        if (externalOwner === activity && externalDeparted) externalOwner = null
    }

    override fun onActivityPaused(activity: Activity) {
        if (externalOwner === activity) externalDeparted = true
    }

    override fun onActivityStopped(activity: Activity) {
        started -= activity
        // Invalidating only when the last started activity stops, and not during rotation or an
        // external trip, means moving between screens never logs the user out.
        if (started.isEmpty() && !activity.isChangingConfigurations && externalOwner == null) {
            invalidate()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        started -= activity
        if (externalOwner === activity && !activity.isChangingConfigurations) {
            externalOwner = null
        }
    }
}
