/*
 * Runs one login preparation for a ticket and, on success, hands off from the login screen to
 * MainActivity. Unless a device candidate is already pending, it authenticates and then fetches
 * the playlist catalog, which reports progress through a callback. After every suspension it
 * checks again whether the activity is alive, the login entry is current and the main screen is
 * still unopened. Failures send the screen back to a reset login state. The finally block clears
 * the preload flag, may queue a new preload for a pending candidate, and hides the progress view.
 */
package com.dordeno.unitvpro

import android.content.Intent
import android.os.SystemClock
import android.view.View

internal class PreloadEverythingJob(
    private val ticket: AccountSession.Ticket,
    private val activity: LoginActivity,
    private val dns: String,
    private val user: String,
    private val pass: String
) {
    suspend fun run() {
        try {
            AccountSession.trackPreparation(ticket)
            val candidateLoaded = DeviceCandidateSession.pending(activity)
            // A pending device candidate skips both the network authentication and the catalog fetch.
            if (!candidateLoaded) {
                activity.repository.authenticate(dns, user, pass)

                StartupPerf.mark("catalog_prepare_start source=network")
                StartupPerf.trace("catalog_path source=network reason=manual_login") {}
                val fetchStartedAt = SystemClock.elapsedRealtime()

                // The callback receives (current, total) stage counts and posts its work to the UI
                // thread because it touches views.
                activity.repository.preparePlaylistCatalog(dns, user, pass) { current, total ->
                    activity.runOnUiThread {
                        // Updates are dropped once the screen is stale, the activity is going
                        // away, main has opened or a newer ticket has replaced this one.
                        if (!activity.isLoginEntryCurrent() || activity.isFinishing || activity.isDestroyed || activity.hasOpenedMainActivity) return@runOnUiThread
                        if (!AccountSession.current(ticket)) return@runOnUiThread
                        activity.showLibraryProgressIfDownloading(current, total)
                        val elapsed = SystemClock.elapsedRealtime() - fetchStartedAt
                        StartupPerf.mark("catalog_stage_complete stage=$current/$total elapsedMs=$elapsed")
                        // For example, 3/3 switches the label. 0/0 never does, because the total >
                        // 0 guard keeps an empty total from counting as complete.
                        if (current >= total && total > 0) {
                            activity.tvLoadingInfo.text = "Preparando biblioteca..."
                        }
                    }
                }
            }

            // These checks repeat after the suspending fetch because the activity, the login entry
            // or the ticket may have changed while it ran.
            if (!activity.isLoginEntryCurrent() || activity.isFinishing || activity.isDestroyed || !AccountSession.current(ticket)) return

            if (activity.hasOpenedMainActivity) {
                return
            }

            if (DataHolder.isDataLoaded || DeviceCandidateSession.pending(activity)) {
                // A false result ends the job without launching and without resetting the login
                // state.
                val prepared = activity.prepareStartupTabsIfCurrent(activity.startupEpoch, dns, user, pass)
                if (!prepared) return
                StartupPerf.mark("primary_data_ready")
                StartupPerf.trace("main_launch_requested") {}
                if (activity.pendingMacRecoveryMainLog) {
                    MacSessionGuard.log("MAC_RECOVERY_MAIN_REQUESTED")
                    activity.pendingMacRecoveryMainLog = false
                }
                StartupPerf.mark("main_launch_requested")
                activity.confirmPreparedAccount()
                MacSessionGuard.log("LOGIN_PREPARATION_COMPLETED")
                // The flag is set before startActivity so that the catch and finally blocks and
                // any late progress callbacks treat the handoff as done.
                activity.hasOpenedMainActivity = true
                MainWindowHandoff.retainLogin(activity)
                val intent = Intent(activity, MainActivity::class.java)
                activity.startActivity(intent)
                activity.overridePendingTransition(0, 0)
            } else {
                if (!activity.hasOpenedMainActivity) {
                    activity.resetLoginState("Falha ao carregar bibliotecas. Verifique sua conexão!")
                }
            }
        } catch (e: Exception) {
            // Errors are ignored after main has opened or while the activity is closing.
            if (!activity.hasOpenedMainActivity && !activity.isFinishing && !activity.isDestroyed) {
                activity.resetLoginState(accountFailureMessage(e), e)
            }
        } finally {
            // The flag is cleared on every exit path so that a later preload is not blocked.
            activity.isPreloadingCatalog = false
            val pending = DeviceCandidateSession.current(activity)
            // If a candidate is pending and this ticket is no longer current, a new preload starts
            // with the candidate's credentials. Posting it to the handler runs it after this
            // finally block has finished.
            if (pending != null && !AccountSession.current(ticket) && !activity.hasOpenedMainActivity && !activity.isFinishing && !activity.isDestroyed) {
                activity.handler.post {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        activity.preloadEverything(pending.dns, pending.username, pending.password)
                    }
                }
            }
            if (!activity.hasOpenedMainActivity && !activity.isFinishing && !activity.isDestroyed) activity.progress.visibility = View.GONE
        }
    }
}
