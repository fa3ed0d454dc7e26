/*
 * Chooses between rebuilding the playlist catalog and reusing cached data, then checks the reused
 * catalog against the current account. A ticket captured at the start ties every later write to
 * the account that began the work. If another account takes over, AccountChangedException stops
 * the run, so stale results never land. DataHolder writes happen under a lock on AccountSession,
 * so the ticket check and the write cannot be separated.
 */
package com.dordeno.unitvpro

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.coroutineContext

/**
 * Prepares the catalog for opening a playlist.
 *
 * Fresh sessions, or cached data that is missing or incomplete, go through
 * a full catalog preparation. Otherwise the cached catalog is reused: the
 * opening check runs within 60 seconds (a failure marks the live section
 * unavailable, except for authentication or expiry errors), tab showcases
 * are prepared, and `playlist_opening` is logged.
 */
internal class PreparePlaylistForOpeningBlock(
    private val dns: String,
    private val user: String,
    private val pass: String,
    private val repository: DataRepository
) {
    suspend fun run() {
        val app = UnitVApp.instance
        val ticket = AccountSession.capture(app, dns, user, pass)
        AccountSession.trackPreparation(ticket)
        val fresh = BootSessionGuard.requiresFullRefresh(app, dns, user)
        val ready = AccountSession.ownsCatalog(dns, user) &&
            DataHolder.isDataLoaded &&
            DataHolder.unavailableSections.isEmpty() &&
            DataHolder.liveStartupSnapshot != null
        // The session cache is tried only when the in-memory catalog is not already ready, because
        // || short-circuits.
        val cacheReady = !fresh && (ready ||
            repository.restoreFromSessionCache(app, dns, user, pass))
        if (!cacheReady || DataHolder.unavailableSections.isNotEmpty() ||
            (DataHolder.liveStreams.isEmpty() && DataHolder.allMovies.isEmpty() && DataHolder.allSeries.isEmpty())
        ) {
            repository.preparePlaylistCatalog(dns, user, pass)
            return
        }
        try {
            withTimeout(60_000L) {
                repository.ensureCatalogForOpening(dns, user, pass)
            }
        } catch (e: Exception) {
            // A timeout counts as an ordinary failure, but any other cancellation is rethrown so
            // the coroutine stops.
            if (e is CancellationException && e !is TimeoutCancellationException) {
                throw e
            }
            // Rethrows if the caller itself was cancelled, so a cancelled run never marks sections
            // unavailable.
            coroutineContext.ensureActive()
            if (e is AccountLoadException &&
                e.failure in setOf(AccountFailure.AUTHENTICATION, AccountFailure.EXPIRED)
            ) {
                throw e
            }
            synchronized(AccountSession) {
                if (!AccountSession.current(ticket)) throw AccountChangedException()
                DataHolder.unavailableSections = setOf("live")
            }
            StartupPerf.failure("playlist_cached_channels", e)
        }
        TabShowcasePreparer.prepareForCurrentCatalog(app)
        if (!AccountSession.current(ticket)) {
            throw AccountChangedException()
        }
        // Throws IllegalStateException if the showcases were not built, rather than logging a
        // reused catalog that is not ready.
        check(TabShowcasePreparer.isReady)
        StartupPerf.libraryRefresh(
            "playlist_opening cache_reused=true showcases_ready=true"
        )
    }
}
