/*
 * Loads series by trying one bulk request first; seriesCategories is used only by the repository
 * fallback.
 */
package com.dordeno.unitvpro

internal suspend fun seriesStreamsLoad(
    repository: DataRepository,
    ticket: AccountSession.Ticket,
    api: XtreamApiService,
    user: String,
    pass: String,
    seriesCategories: List<Category>
): List<SeriesStream> {
    val bulkSeries = loadStage(ticket, "series_streams") { seriesStreamsFetch(api, user, pass) }
    // Any non-empty bulk list is returned unchanged, so the repository is never called.
    if (bulkSeries.isNotEmpty()) return bulkSeries

    // Bulk request gave nothing: collect the series category by category instead
    return repository.aggregateSeriesForRefresh(api, user, pass, seriesCategories)
}
