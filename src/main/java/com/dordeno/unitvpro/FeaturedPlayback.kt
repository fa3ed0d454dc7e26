/*
 * Starts a movie picked on a home showcase straight in the player, with the same URL, extras and
 * history entry the movie details screen uses.
 */
package com.dordeno.unitvpro

import android.app.Activity
import android.content.Context
import android.content.Intent

object FeaturedPlayback {
    /**
     * The saved position is handed over as START_POSITION; PlayerActivity offers to resume from
     * 5 s on. A blank or "null" container falls back to mp4.
     */
    fun watchMovie(activity: Activity, movie: VodStream) {
        val prefs = activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        val dns = prefs.getString("DNS", "").orEmpty()
        val user = prefs.getString("USER", "").orEmpty()
        val pass = prefs.getString("PASS", "").orEmpty()
        val container = movie.containerExtension?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
            ?: "mp4"
        val startPosition = PlaybackProgressStore.getMs(activity, PlaybackProgressStore.vodKey(movie.streamId))
        val intent = Intent(activity, PlayerActivity::class.java)
        intent.putExtra(PlayerActivity.EXTRA_VIDEO_URL, "$dns/movie/$user/$pass/${movie.streamId}.$container")
        intent.putExtra(PlayerActivity.EXTRA_START_POSITION, startPosition)
        intent.putExtra(PlayerActivity.EXTRA_VOD_STREAM_ID, movie.streamId)
        intent.putExtra(PlayerActivity.EXTRA_CONTENT_TITLE, movie.name.orEmpty())
        activity.startActivity(intent)
        HistoryManager.addToHistory(
            activity,
            HistoryItem(
                id = movie.streamId,
                name = movie.name.orEmpty(),
                icon = movie.streamIcon,
                type = ContentType.VOD,
                container = container,
                categoryId = movie.categoryId,
                positionMs = startPosition
            )
        )
    }
}
