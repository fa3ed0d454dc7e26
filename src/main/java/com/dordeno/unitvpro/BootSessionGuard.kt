/*
 * Decides when the catalog needs a full refresh or a channel-only refresh. Per-account sync
 * timestamps live in one preferences file, and the boot on which the last full sync finished lives
 * in another. A full refresh is required after a reboot, after an explicit complete exit, when no
 * sync is recorded, when the clock went backwards, or after 24 hours. Channels alone refresh 12
 * hours after the later of the full and channel syncs. Timestamps must be read through
 * syncPreferences, which first migrates old keys once. markFullCatalogSynced commits the boot
 * marker and clears the exit flag before it writes the timestamp.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import java.io.IOException

object BootSessionGuard {
    private const val TAG = "BootSessionGuard"
    private const val PREFS = "APP_BOOT_SESSION"
    const val SYNC_PREFS = "catalog_sync_times"
    private const val KEY_LAST_FULL_SYNC_BOOT = "LAST_FULL_SYNC_BOOT_COUNT"
    private const val KEY_LAST_FULL_SYNC_BOOT_MARKER = "LAST_FULL_SYNC_BOOT_MARKER"
    private const val KEY_EXPLICIT_COMPLETE_EXIT = "EXPLICIT_COMPLETE_EXIT"
    private const val UNKNOWN_BOOT_COUNT = Int.MIN_VALUE
    const val CHANNEL_REFRESH_INTERVAL_MS = 12L * 60L * 60L * 1000L
    const val FULL_REFRESH_INTERVAL_MS = 24L * 60L * 60L * 1000L

    /**
     * Accounts whose full sync finished in this process; it is accessed under its own lock and
     * emptied on explicit exit.
     */
    private val syncedInThisProcess = mutableSetOf<String>()

    internal fun syncPreferences(context: Context): SharedPreferences {
        val preferences = context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
        // The flag is read without a lock and checked again inside synchronized(this), so only one
        // thread performs the copy.
        if (!preferences.getBoolean("migrated", false)) synchronized(this) {
            if (!preferences.getBoolean("migrated", false)) {
                val cache = context.getSharedPreferences("app_cache_unitv", Context.MODE_PRIVATE)
                preferences.edit().apply {
                    // Only Long values under the two sync-key prefixes are copied from the old
                    // cache file.
                    cache.all.forEach { (key, value) ->
                        if ((key.startsWith("full_sync_completed_ms:") ||
                                key.startsWith("channel_sync_completed_ms:")) &&
                            value is Long
                        ) {
                            putLong(key, value)
                        }
                    }
                    // The flag is committed together with the copied values; a failed commit
                    // throws IllegalStateException and leaves the flag unset, so the next call
                    // tries again.
                    check(putBoolean("migrated", true).commit())
                }
            }
        }
        return preferences
    }

    /**
     * Keeps migrated set to true, so the next syncPreferences does not copy the old cache values
     * back.
     */
    internal fun clearSyncTimes(context: Context) {
        check(
            context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE).edit().clear()
                .putBoolean("migrated", true).commit()
        )
    }

    fun fullSyncKey(account: String): String = "full_sync_completed_ms:$account"

    fun channelSyncKey(account: String): String = "channel_sync_completed_ms:$account"

    fun requiresChannelRefresh(context: Context, dns: String, user: String): Boolean {
        val accountKey = AccountSession.key(dns, user)
        val preferences = syncPreferences(context)
        // Example: a full sync 5 h ago and a channel sync 13 h ago give a lastSync of 5 h ago,
        // under 12 h, so no refresh. A future timestamp gives a negative age and forces a refresh.
        val lastSync = maxOf(
            preferences.getLong(fullSyncKey(accountKey), 0L),
            preferences.getLong(channelSyncKey(accountKey), 0L)
        )
        val age = System.currentTimeMillis() - lastSync
        return lastSync <= 0L || age < 0L || age >= CHANNEL_REFRESH_INTERVAL_MS
    }

    fun markChannelsSynced(context: Context, account: String) {
        val preferences = syncPreferences(context)
        val key = channelSyncKey(account)
        val previous = preferences.getLong(key, 0L)
        // If the commit fails, the previous value is written back as well as possible before the
        // IOException.
        if (!preferences.edit().putLong(key, System.currentTimeMillis()).commit()) {
            preferences.edit().putLong(key, previous).commit()
            throw IOException("channel_sync_marker_commit_failed")
        }
    }

    fun requiresFullRefresh(context: Context, dns: String, user: String): Boolean {
        val accountKey = AccountSession.key(dns, user)
        val lastSync = syncPreferences(context).getLong(fullSyncKey(accountKey), 0L)
        val age = System.currentTimeMillis() - lastSync
        // sameBoot is checked first. Example: a sync 2 h ago followed by a device reboot still
        // returns true.
        return !sameBoot(context) || lastSync <= 0L || age < 0L || age >= FULL_REFRESH_INTERVAL_MS
    }

    fun nextRefreshCheckDelay(context: Context, dns: String, user: String): Long {
        // A failure reading the key counts as never synced.
        val lastSync = runCatching {
            syncPreferences(context).getLong(
                fullSyncKey(AccountSession.key(dns, user)), 0L
            )
        }.getOrDefault(0L)
        val delay = FULL_REFRESH_INTERVAL_MS - (System.currentTimeMillis() - lastSync)
        // Example: a sync 23 h ago leaves 1 h, which is capped to 30 min. A sync 25 h ago, or none
        // at all, gives a negative delay, so the check is retried after 60 s.
        return if (delay > 0L) delay.coerceAtMost(30L * 60L * 1000L) else 60_000L
    }

    fun markFullCatalogSynced(context: Context, account: String) {
        val bootCount = currentBootCount(context)
        // If this boot commit fails, the function throws before the timestamp is touched.
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_LAST_FULL_SYNC_BOOT, bootCount)
            .putString(KEY_LAST_FULL_SYNC_BOOT_MARKER, currentBootMarker(context))
            .putBoolean(KEY_EXPLICIT_COMPLETE_EXIT, false).commit()
        if (!saved) throw IOException("full_sync_marker_commit_failed")
        val preferences = syncPreferences(context)
        val key = fullSyncKey(account)
        val previous = preferences.getLong(key, 0L)
        if (!preferences.edit().putLong(key, System.currentTimeMillis()).commit()) {
            preferences.edit().putLong(key, previous).commit()
            throw IOException("full_sync_marker_commit_failed")
        }
        synchronized(syncedInThisProcess) { syncedInThisProcess.add(account) }
    }

    /**
     * Runs under the AccountSession lock and returns the commit result. The stored flag makes
     * sameBoot false, forcing a full refresh, until markFullCatalogSynced resets it.
     */
    fun markExplicitCompleteExit(context: Context): Boolean = synchronized(AccountSession) {
        AccountSession.cancelInFlight()
        synchronized(syncedInThisProcess) { syncedInThisProcess.clear() }
        OpeningSession.invalidate()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_EXPLICIT_COMPLETE_EXIT, true)
            .commit()
    }

    fun wasExplicitCompleteExit(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_EXPLICIT_COMPLETE_EXIT, false)
    }

    fun canUseCatalogSessionCache(context: Context): Boolean {
        val activeSession = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        // PENDING values win when present, even if blank; otherwise DNS and USER are used.
        val dns = activeSession.getString("PENDING_DNS", activeSession.getString("DNS", "")).orEmpty()
        val user = activeSession.getString("PENDING_USER", activeSession.getString("USER", "")).orEmpty()
        // Any exception counts as the cache being unusable.
        return runCatching { !requiresFullRefresh(context, dns, user) }.getOrDefault(false)
    }

    private fun sameBoot(context: Context): Boolean {
        if (wasExplicitCompleteExit(context)) return false
        val currentBoot = currentBootCount(context)
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // With no readable boot count, the stored marker string is compared; a missing marker
        // means a different boot.
        if (currentBoot == UNKNOWN_BOOT_COUNT) {
            val lastBootMarker = preferences.getString(KEY_LAST_FULL_SYNC_BOOT_MARKER, null)
            return lastBootMarker != null && lastBootMarker == currentBootMarker(context)
        }

        // A stored count that is missing or unknown does not match a known current count, so the
        // boot counts as different.
        val lastBoot = preferences.getInt(KEY_LAST_FULL_SYNC_BOOT, UNKNOWN_BOOT_COUNT)
        return lastBoot == currentBoot
    }

    private fun currentBootMarker(context: Context): String {
        val currentBootCount = currentBootCount(context)
        if (currentBootCount != UNKNOWN_BOOT_COUNT) return "count:$currentBootCount"

        // Without a boot counter, the boot start time (to the minute) identifies the boot.
        val bootStartedAtMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        // Example: a boot that started at 120000 ms gives "time:2". Truncating to whole minutes
        // keeps small differences between the two clock reads from changing the marker.
        return "time:${bootStartedAtMs / 60000L}"
    }

    private fun currentBootCount(context: Context): Int {
        return try {
            // A missing setting yields the default, and any exception is logged and mapped to the
            // same UNKNOWN_BOOT_COUNT.
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, UNKNOWN_BOOT_COUNT)
        } catch (e: Exception) {
            Log.w(TAG, "Nao foi possivel ler BOOT_COUNT: ${e.message}")
            UNKNOWN_BOOT_COUNT
        }
    }
}
