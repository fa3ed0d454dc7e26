/*
 * Keeps resume positions and watched flags for movies and series episodes in one preferences store
 * opened through AccountPreferences. The key helpers build the keys that getMs, saveMs and clear
 * take. A watched flag is stored under the same key plus a suffix, so clear removes the position
 * but keeps the flag. saveMs ignores very early positions, marks an item watched once half of it
 * has played, and drops the position near the end so nothing is offered for resume.
 */
package com.dordeno.unitvpro

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

object PlaybackProgressStore {
    private const val PREFS = "playback_progress_v1"
    private const val MIN_PROGRESS_TO_SAVE_MS = 5_000L
    private const val END_MARGIN_MS = 45_000L

    fun vodKey(streamId: Int): String = "vod_$streamId"

    fun seriesEpisodeKey(seriesId: Int, episodeId: String): String =
        "series_${seriesId}_${episodeId.trim()}"

    fun lastSeriesEpisodeKey(seriesId: Int): String = "series_${seriesId}_last_episode"

    private fun watchedKey(stateKey: String): String = "${stateKey}_watched"

    fun getMs(context: Context, key: String): Long =
        AccountPreferences.get(context, PREFS).getLong(key, 0L)

    // -9223372036854775807L marks an unknown duration (Long.MIN_VALUE + 1).
    fun saveMs(context: Context, key: String, positionMs: Long, durationMs: Long = -9223372036854775807L) {
        // Positions under 5 s return without writing, so any position saved earlier is kept.
        if (positionMs < MIN_PROGRESS_TO_SAVE_MS) return
        if (durationMs > 0L && durationMs != -9223372036854775807L) {
            // For a 3,600,000 ms duration, any position from 1,800,000 sets the watched flag but
            // still saves the position.
            if (positionMs >= durationMs / 2L) {
                markWatched(context, key)
            }
            // For 3,600,000 ms the limit is 3,555,000, so 3,560,000 marks the item watched and
            // removes its position. For durations under 45 s the limit is negative, so any
            // position that passed the 5 s check clears the position.
            if (positionMs >= durationMs - END_MARGIN_MS) {
                markWatched(context, key)
                clear(context, key)
                return
            }
        }
        AccountPreferences.get(context, PREFS).edit().putLong(key, positionMs).apply()
    }

    fun clear(context: Context, key: String) {
        AccountPreferences.get(context, PREFS).edit().remove(key).apply()
    }

    fun clearAll(context: Context) {
        AccountPreferences.clear(context, PREFS)
    }

    fun getLastSeriesEpisodeId(context: Context, seriesId: Int): String? =
        AccountPreferences.get(context, PREFS)
            .getString(lastSeriesEpisodeKey(seriesId), null)
            ?.takeIf { it.isNotBlank() }

    fun saveLastSeriesEpisodeId(context: Context, seriesId: Int, episodeId: String) {
        if (seriesId <= 0 || episodeId.isBlank()) return
        AccountPreferences.get(context, PREFS)
            .edit()
            .putString(lastSeriesEpisodeKey(seriesId), episodeId.trim())
            .apply()
    }

    fun isWatched(context: Context, key: String): Boolean =
        AccountPreferences.get(context, PREFS).getBoolean(watchedKey(key), false)

    fun markWatched(context: Context, key: String) {
        AccountPreferences.get(context, PREFS)
            .edit()
            .putBoolean(watchedKey(key), true)
            .apply()
    }

    /**
     * Minutes are not wrapped into hours: 125,000 gives "2:05" and 3,725,000 gives "62:05".
     */
    fun formatResumeLabel(ms: Long): String {
        val totalSeconds = ms / 1_000L
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return "%d:%02d".format(minutes, seconds)
    }

    /**
     * Public alias so callers use the same 5 s threshold that saveMs applies.
     */
    const val MIN_RESUME_MS = MIN_PROGRESS_TO_SAVE_MS
}

/**
 * Back or an outside tap counts as "Não", so cancelling the dialog still restarts playback from
 * the beginning.
 */
fun AppCompatActivity.showResumePlaybackDialog(
    positionMs: Long,
    onContinue: () -> Unit,
    onFromStart: () -> Unit
) {
    val label = PlaybackProgressStore.formatResumeLabel(positionMs)
    AlertDialog.Builder(this)
        .setTitle("Continuar de onde parou?")
        .setMessage("Há uma reprodução salva aos $label.\n\nDeseja continuar de onde parou?")
        .setPositiveButton("Sim") { _, _ -> onContinue() }
        .setNegativeButton("Não") { _, _ -> onFromStart() }
        .setOnCancelListener { onFromStart() }
        .setCancelable(true)
        .show()
}
