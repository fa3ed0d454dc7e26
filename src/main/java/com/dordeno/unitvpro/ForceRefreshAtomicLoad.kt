/*
 * Refreshes one account's whole catalog as a strict sequence of timed stages. It loads live, VOD
 * and series categories, then live, VOD and series streams, and reports each finished stage to
 * onProgress. Series streams are loaded with the series categories, so that stage must come after
 * them. If the library has at least some streams, it builds the live startup snapshot and
 * assembles a refresh snapshot bound to the session ticket. It then prepares showcases from that
 * snapshot, and the top-level loadStage ties retries to whether the ticket's session is still
 * current.
 */
package com.dordeno.unitvpro

import android.os.SystemClock
import retrofit2.Response

internal class ForceRefreshAtomicLoad(
    private val dns: String,
    private val user: String,
    private val pass: String,
    private val repository: DataRepository,
    private val onProgress: (Int, Int) -> Unit
) {
    private val totalStages = 6

    suspend operator fun invoke(): DataRepository.CatalogRefreshSnapshot {
        // The ticket captured here goes to every loader and is stored in the snapshot, so all
        // stages belong to the same session.
        val ticket = AccountSession.capture(UnitVApp.instance, dns, user, pass)
        AccountSession.trackPreparation(ticket)
        val api = repository.networkManager.getXtreamApi(dns)
        var completed = 0
        // Counts finished stages against totalStages: after the series streams stage it reports
        // (6, 6), and the showcase stage reports nothing.
        fun progress() { completed++; onProgress(completed, totalStages) }

        val liveCats = stage("live_categories") { liveCategoriesLoad(ticket, api, user, pass) }
        progress()
        val vodCats = stage("vod_categories") { VodCategoriesLoader(api, user, pass, ticket)() }
        progress()
        val seriesCats = stage("series_categories") { seriesCategoriesLoad(ticket, api, user, pass) }
        progress()
        val liveStreams = stage("live_streams") { liveStreamsLoad(ticket, api, user, pass) }
        progress()
        val vodStreams = stage("vod_streams") { VodStreamsLoader(api, user, pass, ticket)() }
        progress()
        val seriesStreams = stage("series_streams") {
            seriesStreamsLoad(repository, ticket, api, user, pass, seriesCats)
        }
        progress()

        // The load fails only when all three stream lists are empty; for example, no live or VOD
        // streams but some series still passes, and categories are not checked.
        if (liveStreams.isEmpty() && vodStreams.isEmpty() && seriesStreams.isEmpty()) {
            throw AccountLoadException(AccountFailure.INCOMPLETE_LIBRARY)
        }
        val finalizeStart = SystemClock.elapsedRealtime()
        StartupPerf.libraryRefresh("finalize_start thread=io")
        val liveStartupSnapshot = LiveStartupSnapshotBuilder.build(liveCats, liveStreams)
        StartupPerf.libraryRefresh("finalize_end elapsedMs=${SystemClock.elapsedRealtime() - finalizeStart} thread=io")
        val snapshotWithoutShowcases = DataRepository.CatalogRefreshSnapshot(
            liveCats, vodCats, seriesCats, liveStreams, vodStreams, seriesStreams, liveStartupSnapshot, ticket
        )

        val showcases = stage("prepare_all_showcases") {
            TabShowcasePreparer.prepare(snapshotWithoutShowcases)
        }
        return snapshotWithoutShowcases.copy(prepared = showcases)
    }

    // Runs one load step, logging its start and its duration even when it fails.
    private suspend fun <T> stage(name: String, block: suspend () -> T): T {
        val started = SystemClock.elapsedRealtime()
        StartupPerf.libraryRefresh("stage_start stage=$name thread=io")
        try {
            return block()
        } finally {
            StartupPerf.libraryRefresh("stage_end stage=$name elapsedMs=${SystemClock.elapsedRealtime() - started} thread=io")
        }
    }
}

// Loads a catalog list with retries for as long as the ticket's session is still current.
internal suspend fun <T> loadStage(
    ticket: AccountSession.Ticket,
    label: String,
    block: suspend () -> Response<List<T>>
): List<T> {
    return CatalogRequestRetry.load(label, { AccountSession.current(ticket) }, request = block)
}
