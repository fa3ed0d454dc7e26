/*
 * Drives one login attempt, guarded by an account-session ticket, from authentication to opening
 * MainActivity. Unless a device candidate is pending, run authenticates and downloads the catalog,
 * showing staged progress on the UI thread. If the ticket is still current, it then prepares
 * startup tabs and launches the main screen, or resets the login with an error. Exceptions also
 * reset the login. Cleanup clears the preloading flag and may restart the preload for a queued
 * device candidate once this ticket is no longer current.
 */
package com.dordeno.unitvpro

import android.content.Intent
import android.os.SystemClock
import android.view.View

internal class LoginPreloadTask(
    private val ticket: AccountSession.Ticket,
    private val activity: LoginActivity,
    private val dns: String,
    private val user: String,
    private val pass: String
) {
    suspend fun run() {
        try {
            AccountSession.trackPreparation(ticket)
            // A pending device candidate skips authentication and the catalog download.
            if (!DeviceCandidateSession.pending(activity)) {
                activity.repository.authenticate(dns, user, pass)
                StartupPerf.mark1C8("catalog_prepare_start source=network")
                StartupPerf.mark1C9("catalog_path source=network reason=manual_login")
                val catalogStartedAt = SystemClock.elapsedRealtime()
                activity.repository.preloadAllDataSequentially(dns, user, pass) { current, total ->
                    activity.runOnUiThread {
                        // Progress callbacks can arrive after the user leaves or a newer ticket
                        // takes over, and a stale run must not touch the views.
                        if (
                            activity.isLoginEntryCurrent() &&
                            !activity.isFinishing &&
                            !activity.isDestroyed &&
                            !activity.hasOpenedMainActivity &&
                            AccountSession.current(ticket)
                        ) {
                            activity.showLibraryProgressIfDownloading(current, total)
                            StartupPerf.mark1C8(
                                "catalog_stage_complete stage=$current/$total elapsedMs=${SystemClock.elapsedRealtime() - catalogStartedAt}"
                            )
                            // For example, stage 3/3 switches the label to the final preparation
                            // text, while a total of 0 never does.
                            if (current >= total && total > 0) {
                                activity.tvLoadingInfo.text = "Preparando biblioteca..."
                            }
                        }
                    }
                }
            }
            // A run superseded by a newer ticket leaves the screen to that ticket's preload.
            if (activity.isLoginEntryCurrent() && !activity.isFinishing && !activity.isDestroyed && AccountSession.current(ticket)) {
                // Proceeds when the catalog has loaded, or when a pending device candidate skipped
                // the download.
                if (!activity.hasOpenedMainActivity && (DataHolder.isDataLoaded || DeviceCandidateSession.pending(activity))) {
                    val startupReady = activity.prepareStartupTabsIfCurrent(
                        activity.startupEpoch,
                        dns,
                        user,
                        pass
                    )
                    // A false result leaves navigation alone here, and the finally block still
                    // clears the preloading flag.
                    if (!startupReady) return
                    StartupPerf.mark1C8("primary_data_ready")
                    StartupPerf.mark1C9("main_launch_requested")
                    if (activity.pendingMacRecoveryMainLog) {
                        MacSessionGuard.log("MAC_RECOVERY_MAIN_REQUESTED")
                        activity.pendingMacRecoveryMainLog = false
                    }
                    StartupPerf.mark1C8("main_launch_requested")

                    activity.confirmPreparedAccount()
                    MacSessionGuard.log("LOGIN_PREPARATION_COMPLETED")
                    // Set before startActivity so later callbacks and the finally block treat the
                    // main screen as opened and leave the views alone.
                    activity.hasOpenedMainActivity = true
                    activity.startActivity(Intent(activity, MainActivity::class.java))
                    // Zero animations make the switch to MainActivity immediate.
                    activity.overridePendingTransition(0, 0)
                    activity.finish()
                } else if (!activity.hasOpenedMainActivity) {
                    activity.resetLoginState("Falha ao carregar bibliotecas. Verifique sua conexão!")
                }
            }
        } catch (e: Exception) {
            // Errors after MainActivity was opened are ignored rather than resetting a screen that
            // is already finishing.
            if (!activity.hasOpenedMainActivity && !activity.isFinishing && !activity.isDestroyed) {
                activity.resetLoginState(accountFailureMessage(e), e)
            }
        } finally {
            activity.isPreloadingCatalog = false
            // A candidate queued while this run was superseded is started fresh. It is posted to
            // the handler so it begins only after this run has fully unwound.
            val queued = DeviceCandidateSession.current(activity)
            if (
                queued != null &&
                !AccountSession.current(ticket) &&
                !activity.hasOpenedMainActivity &&
                !activity.isFinishing &&
                !activity.isDestroyed
            ) {
                activity.handler.post {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        activity.preloadEverything(queued.dns, queued.username, queued.password)
                    }
                }
            }
            // Hides the spinner on every outcome that does not launch, including superseded and
            // failed runs.
            if (!activity.hasOpenedMainActivity && !activity.isFinishing && !activity.isDestroyed) {
                activity.progress.visibility = View.GONE
            }
        }
    }
}
