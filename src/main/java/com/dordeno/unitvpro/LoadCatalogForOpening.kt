/*
 * Prepares the catalog for opening an account in one of three ways: a full sequential preload,
 * reusing the cached library, or refreshing only the live channels. A ticket captured at the start
 * is rechecked under the AccountSession lock before shared DataHolder state is read or published,
 * so a switched account aborts with AccountChangedException. The channel refresh copies the
 * current catalog into a snapshot and fetches live categories and streams through
 * CatalogRequestRetry with a ticket check. It then rebuilds the live startup snapshot and prepared
 * tabs, and publishes them and marks channels synced in one locked step.
 */
package com.dordeno.unitvpro

import com.dordeno.unitvpro.DataRepository.CatalogRefreshSnapshot
import kotlinx.coroutines.withTimeout

suspend fun DataRepository.loadCatalogForOpening(dns: String, user: String, pass: String) {
    val app = UnitVApp.instance
    val appContext = app.applicationContext
    val ticket = AccountSession.capture(appContext, dns, user, pass)
    // A full refresh discards progress reports and skips every check below.
    if (BootSessionGuard.requiresFullRefresh(appContext, dns, user)) {
        preloadAllDataSequentially(dns, user, pass, { _, _ -> })
        return
    }

    synchronized(AccountSession) {
        if (!AccountSession.current(ticket)) {
            throw AccountChangedException()
        }
        // Without a full refresh, the catalog must already be loaded and owned by this dns and
        // user, including a live startup snapshot.
        if (!AccountSession.ownsCatalog(dns, user) ||
            !DataHolder.isDataLoaded ||
            DataHolder.liveStartupSnapshot == null
        ) {
            throw AccountLoadException(AccountFailure.INCOMPLETE_LIBRARY)
        }
    }

    if (!BootSessionGuard.requiresChannelRefresh(appContext, dns, user)) {
        StartupPerf.libraryRefresh("opening_cache_reused networkRequests=0")
        return
    }

    AccountSession.trackPreparation(ticket)
    val current = synchronized(AccountSession) {
        if (!AccountSession.current(ticket)) {
            throw AccountChangedException()
        }
        CatalogRefreshSnapshot(
            liveCategories = DataHolder.liveCategories,
            vodCategories = DataHolder.vodCategories,
            seriesCategories = DataHolder.seriesCategories,
            liveStreams = DataHolder.liveStreams,
            vodStreams = DataHolder.allMovies,
            seriesStreams = DataHolder.allSeries,
            liveStartupSnapshot = checkNotNull(DataHolder.liveStartupSnapshot),
            ticket = ticket,
            null,
            false,
        )
    }
    StartupPerf.libraryRefresh("opening_channels_refresh reason=12h")
    val xtream = networkManager.getXtreamApi(dns)
    // The fetches, preparation and publish together get 240 seconds; exceeding that throws
    // TimeoutCancellationException.
    withTimeout(240_000L) {
        // Categories first, then streams; only the live part of the snapshot is replaced.
        val liveCategories = CatalogRequestRetry.load("live_categories", { AccountSession.current(ticket) }) {
            xtream.getLiveCategoriesSuspend(user, pass)
        }
        val liveStreams = CatalogRequestRetry.load("live_streams", { AccountSession.current(ticket) }) {
            xtream.getLiveStreamsSuspend(user, pass)
        }
        val merged = current.copy(
            liveCategories = liveCategories,
            liveStreams = liveStreams,
            liveStartupSnapshot = LiveStartupSnapshotBuilder.build(liveCategories, liveStreams),
        )
        val prepared = TabShowcasePreparer.prepareForChannelRefresh(merged)
        synchronized(AccountSession) {
            publishCatalogRefreshSnapshot(merged.copy(prepared = prepared))
            BootSessionGuard.markChannelsSynced(appContext, ticket.identity)
        }
    }
}
