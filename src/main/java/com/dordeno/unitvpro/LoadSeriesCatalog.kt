/*
 * Fetches series categories and the direct series list through loadStage. If the direct list
 * is empty, the repository's aggregated list takes its place, and both results are then published
 * into the caller's refs.
 */
package com.dordeno.unitvpro

import kotlin.jvm.internal.Ref

suspend fun loadSeriesCatalog(
    sc: Ref.ObjectRef<List<Category>>,
    ss: Ref.ObjectRef<List<SeriesStream>>,
    api: XtreamApiService,
    user: String,
    pass: String,
    ticket: AccountSession.Ticket,
    repository: DataRepository,
) {
    val categories = loadStage(ticket, "series_categories") { fetchSeriesCategories(api, user, pass) }
    val directSeries = loadStage(ticket, "series_streams") { fetchSeriesStreams(api, user, pass) }
    // Fall back to the aggregated series when the direct list is empty.
    val streams = if (directSeries.isEmpty()) {
        // The aggregation receives the categories fetched above, so the categories call must run
        // before this point.
        repository.aggregateSeriesForRefresh(api, user, pass, categories)
    } else directSeries
    sc.element = categories
    ss.element = streams
}
