/*
 * Builds media3 MediaItems from stream URLs and uses them in a mini player toggle. fromUrl sets
 * the URI, a media id when one is given, and a MIME type inferred from the path extension, which
 * gives the player an explicit format.
 */
package com.dordeno.unitvpro

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import java.util.Locale

/**
 * Pontos centrais de composição de MediaItem.
 */
object PlayerMediaItemFactory {
    fun fromUrl(url: String, mediaId: String? = null): MediaItem {
        val builder = MediaItem.Builder()
            .setUri(url)

        if (!mediaId.isNullOrBlank()) {
            builder.setMediaId(mediaId)
        }

        inferMimeType(url)?.let(builder::setMimeType)

        return builder.build()
    }

    /** The details screens' mini player: pauses while playing, else plays [url], loaded first when another item is in. */
    fun togglePlayback(player: Player, url: String) {
        if (player.isPlaying) return player.pause()
        // The URL also serves as the media id, so this check detects a stream that is already
        // loaded. A paused player on the same URL resumes without being prepared again.
        if (player.currentMediaItem?.mediaId != url) {
            player.setMediaItem(fromUrl(url, url))
            player.prepare()
        }
        player.play()
    }

    private fun inferMimeType(url: String): String? {
        val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
        return when {
            path.endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
            path.endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
            path.endsWith(".ts") -> MimeTypes.VIDEO_MP2T
            path.endsWith(".mp4") || path.endsWith(".m4v") -> MimeTypes.VIDEO_MP4
            path.endsWith(".mkv") -> MimeTypes.VIDEO_MATROSKA
            path.endsWith(".webm") -> MimeTypes.VIDEO_WEBM
            else -> null
        }
    }
}
