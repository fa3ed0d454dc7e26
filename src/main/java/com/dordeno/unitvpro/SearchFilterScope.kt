/*
 * Maps a search filter key to the content types it lets through; a null key and any unknown key
 * both fall to the media default.
 */
package com.dordeno.unitvpro

object SearchFilterScope {
    const val FILTER_MEDIA = "media"
    const val FILTER_MOVIES = "movies"
    const val FILTER_SERIES = "series"
    const val FILTER_CHANNELS = "channels"
    const val FILTER_KIDS = "kids"

    fun includesContentType(filter: String?, type: ContentType): Boolean = when (filter ?: FILTER_MEDIA) {
        FILTER_MOVIES -> type == ContentType.VOD
        FILTER_SERIES -> type == ContentType.SERIES
        FILTER_CHANNELS -> type == ContentType.LIVE
        // Kids admits the same VOD type as movies.
        FILTER_KIDS -> type == ContentType.VOD
        else -> type == ContentType.VOD || type == ContentType.SERIES
    }
}
