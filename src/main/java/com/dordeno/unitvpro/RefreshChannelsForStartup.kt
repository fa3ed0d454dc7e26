/*
 * Refreshes the channel catalog at startup, either by falling back to a full sequential preload or
 * by using the already loaded catalog as the baseline for a fresh fetch. The incremental path
 * captures an account ticket and snapshots the in-memory catalog under a lock on AccountSession.
 * It then fetches under a time limit, prepares showcases and commits, logging the start and end of
 * each stage. checkedBody validates each fetched list response against the same ticket.
 */
package com.dordeno.unitvpro

import kotlinx.coroutines.withTimeout
import retrofit2.Response

suspend fun DataRepository.refreshChannelsForStartup(dns: String, user: String, pass: String) {
    val context = UnitVApp.instance.applicationContext
    // The full preload path ignores progress through an empty callback and skips everything below.
    if (BootSessionGuard.requiresFullRefresh(context, dns, user)) {
        preloadAllDataSequentially(dns, user, pass) { _, _ -> }
        return
    }
    StartupPerf.libraryRefresh("start source=opening_channels")
    val ticket = AccountSession.capture(context, dns, user, pass)
    AccountSession.trackPreparation(ticket)
    // Locking on AccountSession keeps the ownership check and the DataHolder reads consistent with
    // each other. checkNotNull throws IllegalStateException if no live startup snapshot exists.
    val current = synchronized(AccountSession) {
        if (!AccountSession.ownsCatalog(dns, user) || !DataHolder.isDataLoaded) {
            throw AccountLoadException(AccountFailure.INCOMPLETE_LIBRARY)
        }
        DataRepository.CatalogRefreshSnapshot(
            DataHolder.liveCategories,
            DataHolder.vodCategories,
            DataHolder.seriesCategories,
            DataHolder.liveStreams,
            DataHolder.allMovies,
            DataHolder.allSeries,
            checkNotNull(DataHolder.liveStartupSnapshot),
            ticket,
            null,
            false
        )
    }
    val api = networkManager.getXtreamApi(dns)
    // The catalog fetch gets at most four minutes.
    val outcome = withTimeout(240000L) {
        fetchCatalogSnapshot(api, user, pass, ticket, current)
    }
    val showcaseStart = StartupPerf.elapsedRealtimeSafe()
    StartupPerf.libraryRefresh("stage_start source=opening_channels stage=showcases")
    var showcaseSucceeded = false
    val prepared = try {
        TabShowcasePreparer.prepareForChannelRefresh(outcome).also {
            showcaseSucceeded = true
        }
    } catch (e: Exception) {
        StartupPerf.failure("opening_channels.showcases", e)
        throw e
    } finally {
        StartupPerf.libraryRefresh("stage_end source=opening_channels stage=showcases success=$showcaseSucceeded elapsedMs=${StartupPerf.elapsedRealtimeSafe() - showcaseStart}")
    }
    val commitStart = StartupPerf.elapsedRealtimeSafe()
    StartupPerf.libraryRefresh("stage_start source=opening_channels stage=commit_and_publish")
    var commitSucceeded = false
    try {
        commitPreparedCatalog(outcome.copy(prepared = prepared))
        commitSucceeded = true
    } catch (e: Exception) {
        StartupPerf.failure("opening_channels.commit_and_publish", e)
        throw e
    } finally {
        StartupPerf.libraryRefresh("stage_end source=opening_channels stage=commit_and_publish success=$commitSucceeded elapsedMs=${StartupPerf.elapsedRealtimeSafe() - commitStart}")
    }
    StartupPerf.libraryRefresh("complete source=opening_channels")
}

internal fun <T> checkedBody(ticket: AccountSession.Ticket, stage: String, response: Response<List<T>>): List<T> {
    // A stale ticket is rejected before the response is logged or inspected.
    if (!AccountSession.current(ticket)) throw AccountChangedException()
    StartupPerf.libraryRefresh("response source=opening_channels stage=$stage http=${response.code()} bodyPresent=${response.body() != null}")
    if (!response.isSuccessful) {
        throw AccountLoadException(
            if (response.code() in listOf(401, 403)) AccountFailure.AUTHENTICATION
            else AccountFailure.INCOMPLETE_LIBRARY
        )
    }
    return response.body() ?: throw AccountLoadException(AccountFailure.INVALID_RESPONSE)
}
