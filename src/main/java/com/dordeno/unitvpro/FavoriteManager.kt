/*
 * Live-channel favourites, kept per account in the FAVORITES_PREFS store of AccountPreferences as
 * a comma-separated id list in the order they were added. Movie and series favourites live in
 * HistoryManager.
 */
package com.dordeno.unitvpro

import android.content.Context

object FavoriteManager {
    private const val PREFS = "FAVORITES_PREFS"
    private const val KEY_CHANNELS = "favorite_channel_ids"

    fun getFavoriteIds(context: Context): List<Int> =
        AccountPreferences.get(context, PREFS).getString(KEY_CHANNELS, "").orEmpty()
            .split(',')
            .mapNotNull { it.trim().toIntOrNull() }

    fun isFavorite(context: Context, streamId: Int): Boolean = streamId in getFavoriteIds(context)

    /** Adds the channel at the end, or removes it when it is already a favourite. */
    fun toggleFavorite(context: Context, streamId: Int) {
        val ids = getFavoriteIds(context).toMutableList()
        if (!ids.remove(streamId)) ids.add(streamId)
        AccountPreferences.get(context, PREFS).edit().putString(KEY_CHANNELS, ids.joinToString(",")).apply()
    }

    fun clearAll(context: Context) {
        AccountPreferences.clear(context, PREFS)
    }
}
