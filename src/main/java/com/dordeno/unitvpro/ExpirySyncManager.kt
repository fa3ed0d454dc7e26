/*
 * Runs a single background expiry sync for the account stored in the XTREAM_PREFS preferences. A
 * caller first hands in a ticket with offer, then calls start from an activity. The sync runs in
 * that activity's lifecycleScope, and it is cancelled if the ticket is replaced or cleared. It is
 * also cancelled if any stored credential key changes. The shared pending and running fields tie
 * the calls together, and each is cleared only by the ticket or job it still refers to.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal object ExpirySyncManager {
    /**
     * Tickets are compared by reference (===), so two offers with equal values still count as
     * different tickets.
     */
    private data class Pending(val identity: ExpirySyncIdentity, val panelExpiry: String?)

    private var pending: Pending? = null
    private var running: Job? = null

    /**
     * A new offer cancels any sync still running for an older ticket before replacing it.
     */
    fun offer(identity: ExpirySyncIdentity, panelExpiry: String?) {
        clear()
        pending = Pending(identity, panelExpiry)
    }

    fun clear() {
        pending = null
        running?.cancel()
    }

    fun start(activity: AppCompatActivity, updated: () -> Unit = {}) {
        // No expiry sync while a playlist is active; drop any pending ticket.
        if (PlaylistStore.activeId(activity) != null) {
            clear()
            return
        }

        val ticket = pending ?: return
        // Only one job runs at a time; clear cancels the job, which ends isActive, so a later
        // start after offer can launch again.
        if (running?.isActive == true) return

        val preferences = activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        if (!isCurrent(ticket, activity, preferences)) return

        // Lazy start makes sure running is assigned before the body can reach its finally block,
        // so the running === selfJob check there can succeed.
        val job = activity.lifecycleScope.launch(start = CoroutineStart.LAZY) {
            val selfJob = coroutineContext[Job]!!
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key == null || key in setOf("DNS", "USER", "PASS", "AUTHORIZATION_MAC")) {
                    // The reference check keeps a newer ticket from offer from being dropped.
                    if (pending === ticket) pending = null
                    selfJob.cancel()
                }
            }
            preferences.registerOnSharedPreferenceChangeListener(listener)
            try {
                val repository = UnitVApp.instance.repository
                val result = ExpirySyncFlow.run(
                    panelExpiry = ticket.panelExpiry,
                    current = { isCurrent(ticket, activity, preferences) },
                    authenticate = { repository.authenticateExpiry(ticket.identity) },
                    send = {
                        repository.syncXtreamExpiry(
                            identity = ticket.identity,
                            panelExpiry = it,
                            fillProfileGap = true
                        )
                    },
                    save = {
                        MainActivity.saveConfirmedSubscriptionExpiry(
                            activity = activity,
                            dnsArg = ticket.identity.dns,
                            userArg = ticket.identity.user,
                            passArg = ticket.identity.pass,
                            macArg = ticket.identity.mac,
                            newExpiryValue = it
                        )
                        updated()
                    },
                    reportAuthenticated = true
                )
                MacSessionGuard.log("EXPIRY_REPORT_RESULT result=$result")
                if (pending === ticket) pending = null
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it propagates, instead of being logged as a retry.
                throw e
            } catch (_: Exception) {
                // Any failure drops the ticket; the sync is retried on a later opening.
                MacSessionGuard.log("EXPIRY_REPORT_RESULT result=retry_on_next_opening")
                if (pending === ticket) pending = null
            } finally {
                preferences.unregisterOnSharedPreferenceChangeListener(listener)
                // A newer job may already own running, so only this job's own reference is
                // cleared.
                if (running === selfJob) running = null
            }
        }
        running = job
        job.start()
    }

    private fun isCurrent(
        ticket: Pending,
        activity: AppCompatActivity,
        preferences: SharedPreferences
    ): Boolean {
        // Missing preference values read as empty strings before they are compared with the
        // ticket's identity.
        return pending === ticket &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            ticket.identity.matches(
                ExpirySyncIdentity(
                    dns = preferences.getString("DNS", "") ?: "",
                    user = preferences.getString("USER", "") ?: "",
                    pass = preferences.getString("PASS", "") ?: "",
                    mac = preferences.getString("AUTHORIZATION_MAC", "") ?: ""
                )
            )
    }
}
