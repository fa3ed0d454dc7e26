/*
 * Keeps saved playlists as one Gson JSON array in private preferences and stores the active
 * playlist id in a separate preferences file.
 */
package com.dordeno.unitvpro

import android.content.Context

import com.google.gson.Gson

object PlaylistStore {
    const val EXTRA_ADD = "playlist_add"
    const val EXTRA_CONNECT = "playlist_connect"
    private const val PREFS = "DEVICE_PLAYLISTS"
    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun activeId(c: Context) = c.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).getString("ACTIVE_PLAYLIST_ID", null)
    /**
     * A missing key reads as an empty array, and any parse failure also yields an empty list.
     */
    fun all(c: Context): List<SavedPlaylist> = runCatching {
        Gson().fromJson(prefs(c).getString("items", "[]"), Array<SavedPlaylist>::class.java).toList()
    }.getOrDefault(emptyList())
    fun find(c: Context, id: String?) = all(c).find { it.id == id }
    /**
     * Overwrites the whole list; commit writes synchronously, and a false result throws
     * IllegalStateException.
     */
    fun replace(c: Context, items: List<SavedPlaylist>) { check(prefs(c).edit().putString("items", Gson().toJson(items)).commit()) { "playlist_persistence_failed" } }
    /**
     * Throws unless the id is among the saved playlists.
     */
    fun activate(c: Context, id: String) { check(find(c, id) != null); check(c.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit().putString("ACTIVE_PLAYLIST_ID", id).commit()) { "playlist_persistence_failed" } }
    /**
     * Ignores the commit result.
     */
    fun disconnect(c: Context) { c.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit().remove("ACTIVE_PLAYLIST_ID").commit() }
}
