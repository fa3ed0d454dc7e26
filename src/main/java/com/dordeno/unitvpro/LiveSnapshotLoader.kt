/*
 * Builds a loader that fetches live categories, then live streams, checks each response against
 * the session ticket, and returns the previous catalog snapshot with the live fields and a derived
 * startup snapshot replaced. Each stage is timed and logged, and a failing stage ends the load by
 * rethrowing.
 */
package com.dordeno.unitvpro

import kotlinx.coroutines.CoroutineScope

internal fun liveSnapshotLoader(
    api: XtreamApiService,
    user: String,
    pass: String,
    ticket: AccountSession.Ticket,
    previous: DataRepository.CatalogRefreshSnapshot
): suspend CoroutineScope.() -> DataRepository.CatalogRefreshSnapshot = {
    val source = "opening_channels"
    // Logs start/end (with success flag and elapsed time) around one startup stage.
    suspend fun <T : Any> timed(stage: String, body: suspend () -> T): T {
        val started = StartupPerf.elapsedRealtimeSafe()
        StartupPerf.libraryRefresh("stage_start source=$source stage=$stage")
        // Set only after body returns, so the end log reports false when it threw.
        var success = false
        try {
            return body().also { success = true }
        } catch (error: Exception) {
            StartupPerf.failure("$source.$stage", error)
            throw error
        } finally {
            StartupPerf.libraryRefresh("stage_end source=$source stage=$stage success=$success elapsedMs=${StartupPerf.elapsedRealtimeSafe() - started}")
        }
    }
    val categories = timed("live_categories_request_decode") {
        checkedBody(
            ticket,
            "live_categories",
            api.getLiveCategoriesSuspend(user, pass)
        )
    }
    val streams = timed("live_streams_request_decode") {
        checkedBody(
            ticket,
            "live_streams",
            api.getLiveStreamsSuspend(user, pass)
        )
    }
    timed("live_snapshot") {
        // copy keeps every other field of the previous snapshot unchanged.
        previous.copy(
            liveCategories = categories,
            liveStreams = streams,
            liveStartupSnapshot = LiveStartupSnapshotBuilder.build(
                categories,
                streams
            )
        )
    }
}
