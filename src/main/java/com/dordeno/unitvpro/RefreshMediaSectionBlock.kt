/*
 * Exactly one of the movie or series branches runs, chosen by seriesOnly. The other branch's
 * values stay null and are filled from DataHolder when the snapshot is built. Every response is
 * checked against the captured ticket, so an account switch aborts the run at the next fetch.
 */
package com.dordeno.unitvpro

import retrofit2.Response

/**
 * Fetches either the movie or the series section (falling back to
 * [DataRepository.aggregateSeriesForRefresh] when the series list comes back
 * empty) and publishes it as a catalog refresh snapshot that keeps the other
 * sections from [DataHolder].
 */
internal class RefreshMediaSectionBlock(
    private val dns: String,
    private val user: String,
    private val pass: String,
    private val repository: DataRepository,
    private val seriesOnly: Boolean
) {
    suspend fun run() {
        val app = UnitVApp.instance
        val ticket = AccountSession.capture(app, dns, user, pass)
        val api = repository.networkManager.getXtreamApi(dns)
        // Turns a response into its list. An account change throws AccountChangedException, a
        // non-2xx status throws INCOMPLETE_LIBRARY, and a missing body throws INVALID_RESPONSE.
        fun <T> body(response: Response<List<T>>): List<T> {
            if (!AccountSession.current(ticket)) throw AccountChangedException()
            if (!response.isSuccessful) {
                throw AccountLoadException(AccountFailure.INCOMPLETE_LIBRARY)
            }
            return response.body() ?: throw AccountLoadException(
                AccountFailure.INVALID_RESPONSE
            )
        }
        StartupPerf.libraryRefresh(
            "section_start section=${if (seriesOnly) "series" else "movies"}"
        )
        val movieCategories = if (!seriesOnly) body(api.getVodCategoriesSuspend(user, pass)) else null
        val movies = if (!seriesOnly) body(api.getVodStreamsSuspend(user, pass)) else null
        val seriesCategories = if (seriesOnly) body(api.getSeriesCategoriesSuspend(user, pass)) else null
        val series = if (seriesOnly) {
            val base = body(api.getSeriesSuspend(user, pass))
            if (base.isEmpty()) {
                // seriesCategories is non-null here because it was fetched under the same
                // seriesOnly condition.
                repository.aggregateSeriesForRefresh(api, user, pass, seriesCategories!!)
            } else {
                base
            }
        } else {
            null
        }
        // The ticket and ownership checks share the lock with the publish, so no other account can
        // take over between them.
        synchronized(AccountSession) {
            if (!AccountSession.current(ticket) || !AccountSession.ownsCatalog(dns, user)) {
                throw AccountChangedException()
            }
            // checkNotNull throws IllegalStateException when no live startup snapshot exists. The
            // refreshed section leaves the unavailable set, so {"live","series"} becomes {"live"}
            // after a series refresh.
            val snapshot = DataRepository.CatalogRefreshSnapshot(
                liveCategories = DataHolder.liveCategories,
                vodCategories = movieCategories ?: DataHolder.vodCategories,
                seriesCategories = seriesCategories ?: DataHolder.seriesCategories,
                liveStreams = DataHolder.liveStreams,
                vodStreams = movies ?: DataHolder.allMovies,
                seriesStreams = series ?: DataHolder.allSeries,
                liveStartupSnapshot = checkNotNull(DataHolder.liveStartupSnapshot),
                ticket = ticket,
                fromCache = false,
                unavailableSections = DataHolder.unavailableSections.minus(
                    if (seriesOnly) "series" else "movies"
                )
            )
            // The showcase manifest is built from the finished snapshot and attached with copy.
            repository.publishCatalogRefreshSnapshot(
                snapshot.copy(
                    prepared = TabShowcasePreparer.prepareForSectionRefresh(
                        snapshot,
                        seriesOnly
                    )
                )
            )
        }
        StartupPerf.libraryRefresh(
            "section_complete section=${if (seriesOnly) "series" else "movies"}"
        )
    }
}
