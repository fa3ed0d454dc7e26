/*
 * Handles the series-info reply for one detail screen. It writes rating, year, genre, synopsis,
 * backdrop and the episode map into the activity, then refreshes its adapters and buttons. Replies
 * for a series other than the one now shown are dropped. HTTP errors fall back to locally known
 * data. Every path that is not dropped ends by fetching suggested series.
 */
package com.dordeno.unitvpro

import androidx.core.view.isVisible

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class FetchSeriesInfoCallback(
    private val requestedSeriesId: Int,
    private val activity: SeriesDetailsActivity
) : Callback<SeriesInfoResponse> {
    override fun onResponse(
        call: Call<SeriesInfoResponse>,
        response: Response<SeriesInfoResponse>
    ) {
        // A slower reply for a series opened earlier must not overwrite the one now displayed.
        if (requestedSeriesId != activity.currentSeriesId) return
        if (!response.isSuccessful || activity.isFinishing || activity.isDestroyed) {
            activity.applyLocalSeriesInfoFallback(force = true)
            activity.fetchSuggestedSeries()
            return
        }

        val info = response.body()?.info
        // A blank or missing rating leaves an empty label, while "7.5" shows as "★ 7.5"; the
        // subtitle keeps the first four characters of the release date, so "2019-05-01" gives
        // "2019".
        activity.tvRating.text = info?.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" } ?: ""
        activity.tvRating.isVisible = true
        activity.tvSubtitle.text = info?.releaseDate?.take(4).orEmpty()
        activity.tvSubtitle.isVisible = true
        activity.currentGenre = info?.genre.orEmpty()
        activity.tvGenresList.text = activity.currentGenre.ifBlank { "N/A" }
        activity.fullSynopsis = info?.plot ?: "Sem sinopse disponível."
        activity.tvSynopsis.text = activity.fullSynopsis
        info?.backdropPath?.takeIf { it.isNotEmpty() }?.let {
            val stream = activity.findCurrentSeries()
            // Up to 12 distinct image candidates are tried in turn, each loaded at 960x540 and
            // center-cropped.
            activity.buildImageFallbackRequest(
                activity.seriesDetailImageCandidates(activity.currentCover, stream, info?.backdropPath).distinct().take(12)
            ) { url -> Glide.with(activity).load(url).override(960, 540).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop() }
                .into(activity.ivBg)
        }

        // Seasons are derived from this map, so it must be set before sorting keys and refreshing
        // the adapters.
        activity.episodesMap = response.body()?.episodes ?: emptyMap()
        activity.seasons = activity.sortedSeasonKeys().toMutableList()
        activity.updateWatchButton()
        activity.updateSeasonsAdapter()
        if (activity.seasons.isNotEmpty()) {
            // Opens the season holding the resume episode, otherwise the first sorted season.
            val initialSeason = activity.resumeEpisode?.let { activity.seasonKeyForEpisode(it) } ?: activity.seasons[0]
            activity.updateEpisodesAdapter(initialSeason, focusFirst = false)
            activity.rvSeasons.scrollToPosition(activity.seasons.indexOf(initialSeason))
            activity.btnWatch.post { activity.btnWatch.requestFocusFromTouch() }
        }

        activity.updateNextEpisodeButtonVisibility()
        // The showcase extra is removed before playback so it fires once per intent, and only when
        // some season has episodes.
        if (activity.intent.getBooleanExtra("PLAY_FROM_SHOWCASE", false) && activity.episodesMap.values.any { it.isNotEmpty() }) {
            activity.intent.removeExtra("PLAY_FROM_SHOWCASE")
            activity.continueOrOpenFullScreen()
        }
        activity.fetchSuggestedSeries()
    }

    override fun onFailure(call: Call<SeriesInfoResponse>, t: Throwable) {
        // Unlike onResponse, a closing screen skips the local fallback here.
        if (requestedSeriesId != activity.currentSeriesId || activity.isFinishing || activity.isDestroyed) return
        activity.applyLocalSeriesInfoFallback(force = true)
        activity.fetchSuggestedSeries()
    }
}
