/*
 * Handles the Retrofit reply for one movie's VOD info and fills in the details screen. Replies are
 * dropped when they belong to a stream other than the activity's current one. On success it loads
 * the background and poster images from the same candidate list and fills the rating, year and
 * duration, genre and synopsis, then requests suggested movies. On an HTTP error or a network
 * failure it falls back to the activity's local movie info instead.
 */
package com.dordeno.unitvpro

import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class MovieBasicInfoCallback(
    private val requestedStreamId: Int,
    private val activity: MovieDetailsActivity
): Callback<VodInfoResponse> {
    override fun onResponse(
        call: Call<VodInfoResponse>,
        response: Response<VodInfoResponse>
    ) {
        with(activity) {
                // Ignora respostas de um filme que já não é o atual ou de uma tela encerrada
                if (requestedStreamId != activity.currentStreamId || activity.isFinishing || activity.isDestroyed) return@with
                if (response.isSuccessful) {
                    val vodInfo = response.body()?.info
                    val currentMovie = findCurrentMovie()
                    // Poster precedence is movieImage, then cover, then the activity's
                    // currentIcon, so a reply without images still yields a candidate.
                    val posterImage = vodInfo?.movieImage ?: vodInfo?.cover ?: activity.currentIcon
                    val imageCandidates = activity.movieDetailImageCandidates(posterImage, currentMovie, vodInfo?.backdropPath)
                    // Both requests share the same candidate list: this one is a 960x540
                    // center-cropped background, and the next is a 500x750 poster with 12dp
                    // rounded corners.
                    buildImageFallbackRequest(imageCandidates) { url ->
                        Glide.with(activity)
                            .load(url)
                            .override(960, 540)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                    }.into(ivBg)
                    buildImageFallbackRequest(imageCandidates) { url ->
                        Glide.with(activity)
                            .load(url)
                            .override(500, 750)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .transform(CenterCrop(), RoundedCorners(activity.dp(12)))
                    }.into(ivPlaceholder)
                    // A blank or missing rating clears the text, and "8.1" becomes "★ 8.1".
                    tvRating.text = vodInfo?.rating?.takeIf { it.isNotBlank() }?.let { "★ " + it }.orEmpty()
                    // The first four characters are taken as the year, so "2019-05-01" gives
                    // "2019".
                    val year = vodInfo?.releaseDate?.take(4)?.takeIf { it.isNotBlank() }
                    val duration = vodInfo?.duration?.takeIf { it.isNotBlank() }
                    // Only present parts are joined, so both missing leaves the subtitle empty.
                    tvSubtitle.text = listOfNotNull(year, duration).joinToString("  •  ")
                    currentGenre = vodInfo?.genre.orEmpty()
                    tvGenresList.text = currentGenre.ifBlank { "N/A" }
                    // The default text replaces only a null plot; an empty plot stays empty.
                    fullSynopsis = vodInfo?.plot ?: "Sem sinopse disponível."
                    tvSynopsis.text = fullSynopsis
                    tvDirector.visibility = View.GONE
                    tvCast.visibility = View.GONE
                    // Suggestions are requested only on this success path.
                    fetchSuggestedMovies()
                } else {
                    // A non-2xx reply uses the same local fallback as a network failure.
                    applyLocalMovieInfoFallback(true)
                }
        }
    }

    override fun onFailure(
        call: Call<VodInfoResponse>,
        t: Throwable
    ) {
        // Failures for a stream that is no longer current are ignored, so they cannot overwrite a
        // newer movie's details.
        if (requestedStreamId != activity.currentStreamId) return
        activity.applyLocalMovieInfoFallback(true)
    }
}
