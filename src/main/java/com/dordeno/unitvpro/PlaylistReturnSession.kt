/*
 * Keeps one in-memory copy of the loaded catalog and prepared showcases, tied to a random token
 * that callers pass under EXTRA. capture builds it only while the account is confirmed, owns the
 * catalog and all data is loaded. take consumes it once and returns it only within five minutes,
 * while the same playlist and credentials are still active and the device is neither revoked nor
 * pending.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.os.SystemClock
import java.util.UUID

object PlaylistReturnSession {
    const val EXTRA = "playlist_return_ticket"
    private const val MAX_AGE_MS = 300_000L
    /**
     * One slot only, so a new capture replaces any earlier one.
     */
    private var state: State? = null

    data class State(
        val token: String,
        val created: Long,
        val id: String,
        val dns: String,
        val user: String,
        val pass: String,
        val snapshot: DataRepository.CatalogRefreshSnapshot,
        val showcases: TabShowcasePreparer.Prepared,
    )

    @Synchronized
    fun clear() { state = null }

    @Synchronized
    fun capture(context: Context, dns: String, user: String, pass: String): String? = synchronized(AccountSession) {
        // Cleared first so that any failed check below leaves no stale state.
        state = null
        val id = PlaylistStore.activeId(context) ?: return null
        if (!AccountSession.confirmed(context, dns, user, pass) || !AccountSession.ownsCatalog(dns, user) || !DataHolder.isDataLoaded || !TabShowcasePreparer.isReady) return null
        val liveSeed = DataHolder.liveStartupSnapshot ?: return null
        val snapshot = DataRepository.CatalogRefreshSnapshot(
            DataHolder.liveCategories,
            DataHolder.vodCategories,
            DataHolder.seriesCategories,
            DataHolder.liveStreams,
            DataHolder.allMovies,
            DataHolder.allSeries,
            liveSeed,
            AccountSession.ticket(dns, user, pass),
            fromCache = false,
            unavailableSections = DataHolder.unavailableSections,
        )
        val showcases = TabShowcasePreparer.prepareForChannelRefresh(snapshot)
        val token = UUID.randomUUID().toString()
        state = State(token, SystemClock.elapsedRealtime(), id, dns, user, pass, snapshot, showcases)
        return token
    }

    @Synchronized
    fun take(context: Context, token: String?): State? {
        val value = state ?: return null
        // Cleared before validation, so a wrong token or expired state is also thrown away. Each
        // capture can be taken at most once.
        state = null
        // elapsedRealtime is monotonic and ignores wall clock changes. The 0..300,000 range
        // rejects ages over five minutes.
        val age = SystemClock.elapsedRealtime() - value.created
        return value.takeIf {
            token == it.token && age in 0..MAX_AGE_MS &&
                PlaylistStore.activeId(context) == it.id &&
                AccountSession.confirmed(context, it.dns, it.user, it.pass) &&
                !DeviceCandidateSession.revoked(context) && !DeviceCandidateSession.pending(context)
        }
    }
}
