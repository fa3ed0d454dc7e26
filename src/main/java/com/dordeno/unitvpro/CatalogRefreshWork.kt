/*
 * Fetches the six Xtream catalog sections one after another through a single API client. After
 * each response it checks that the account captured at the start is still current and that the
 * call succeeded with a body. Each fetch is wrapped in start and end timing logs, and progress is
 * reported after each one, from 1 of 6 up to 6 of 6. Once all six lists are in, it builds a live
 * startup snapshot from the live categories and streams, then attaches the showcase preparer's
 * result to the assembled snapshot. Any failed check throws, so no partial snapshot is ever
 * returned.
 */
package com.dordeno.unitvpro

import android.os.SystemClock
import retrofit2.Response

/** Loads the six Xtream catalog sections in order, reporting progress and stage timings. */
class CatalogRefreshWork(
    private val dns: String,
    private val user: String,
    private val pass: String,
    private val repository: DataRepository,
    private val onProgress: (completed: Int, total: Int) -> Unit,
) {
    /**
     * Total passed to onProgress; it must match the number of stageComplete calls in load.
     */
    private val orderedStages = 6

    suspend fun load(): DataRepository.CatalogRefreshSnapshot {
        // The ticket ties this refresh to one account; every response is checked against it, so
        // switching accounts mid-refresh aborts the load.
        val ticket = AccountSession.capture(UnitVApp.instance, dns, user, pass)
        AccountSession.trackPreparation(ticket)

        val api = repository.networkManager.getXtreamApi(dns)
        var completed = 0
        // Pre-increment reports the new count, so the first call sends 1 of 6 and the sixth sends
        // 6 of 6.
        fun stageComplete() { onProgress(++completed, orderedStages) }

        // Stages run strictly in sequence; if one throws, its stageComplete is skipped, so
        // progress stops at the last finished stage.
        val liveCategories = runStage("live_categories") {
            api.getLiveCategoriesSuspend(user, pass).requireBody(ticket, "live_categories")
        }
        stageComplete()
        val vodCategories = runStage("vod_categories") {
            api.getVodCategoriesSuspend(user, pass).requireBody(ticket, "vod_categories")
        }
        stageComplete()
        val seriesCategories = runStage("series_categories") {
            api.getSeriesCategoriesSuspend(user, pass).requireBody(ticket, "series_categories")
        }
        stageComplete()
        val liveStreams = runStage("live_streams") {
            api.getLiveStreamsSuspend(user, pass).requireBody(ticket, "live_streams")
        }
        stageComplete()
        val vodStreams = runStage("vod_streams") {
            api.getVodStreamsSuspend(user, pass).requireBody(ticket, "vod_streams")
        }
        stageComplete()
        val seriesStreams = runStage("series_streams") {
            api.getSeriesSuspend(user, pass).requireBody(ticket, "series_streams")
        }
        stageComplete()

        val finalizeStart = SystemClock.elapsedRealtime()
        StartupPerf.libraryRefresh("finalize_start thread=io")
        val startupSnapshot = LiveStartupSnapshotBuilder.build(liveCategories, liveStreams)
        StartupPerf.libraryRefresh("finalize_end elapsedMs=${SystemClock.elapsedRealtime() - finalizeStart} thread=io")

        val withoutShowcase = DataRepository.CatalogRefreshSnapshot(
            liveCategories = liveCategories,
            vodCategories = vodCategories,
            seriesCategories = seriesCategories,
            liveStreams = liveStreams,
            vodStreams = vodStreams,
            seriesStreams = seriesStreams,
            liveStartupSnapshot = startupSnapshot,
            ticket = ticket,
        )
        // The preparer receives the snapshot before prepared is set; copy then adds its result and
        // leaves every other field unchanged.
        return withoutShowcase.copy(prepared = TabShowcasePreparer.prepare(withoutShowcase))
    }

    private suspend fun <T> runStage(name: String, block: suspend () -> T): T {
        val start = SystemClock.elapsedRealtime()
        StartupPerf.libraryRefresh("stage_start stage=$name thread=io")
        // The finally block logs the stage end with its elapsed time even when the block throws,
        // including on timeout cancellation.
        return try {
            block()
        } finally {
            StartupPerf.libraryRefresh("stage_end stage=$name elapsedMs=${SystemClock.elapsedRealtime() - start} thread=io")
        }
    }

    private fun <T> Response<List<T>>.requireBody(ticket: AccountSession.Ticket, section: String): List<T> {
        // The account check comes first, so a switched account raises AccountChangedException even
        // when the response itself succeeded.
        if (!AccountSession.current(ticket)) throw AccountChangedException()
        if (!isSuccessful) {
            // 401 and 403 mean rejected credentials; any other failure leaves the library incomplete.
            throw AccountLoadException(
                if (code() != 401 && code() != 403) AccountFailure.INCOMPLETE_LIBRARY else AccountFailure.AUTHENTICATION
            )
        }
        // A successful response with a null body counts as invalid, not as an empty list.
        return body() ?: throw AccountLoadException(AccountFailure.INVALID_RESPONSE)
    }

}
