/*
 * Works out the current account's identity from the stored server and user values and pins an
 * identity to each playlist the first time the playlist is seen. It then hands out
 * SharedPreferences files scoped to that identity. On the first call for a store, get copies
 * legacy unscoped data into the scoped store of the first account to claim it. An owner key in the
 * global file and an import flag in the scoped file make this copy run once. While no identity
 * resolves, a separate signed-out file is used. bindPlaylist and get are synchronized on the
 * object, so first-time claims within the process do not race.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.SharedPreferences

import java.io.IOException

object AccountPreferences {
    private const val OWNER = "__legacy_account_owner"
    private val stores = listOf("FAVORITES_PREFS", "APP_HISTORY_PREFS", "playback_progress_v1")

    /**
     * Returns null when DNS or USER is blank or key throws, and the plain account key when no
     * playlist is active. Otherwise it returns whatever identity is already bound to the active
     * playlist, which can differ from the current account key because binding is first-write-wins.
     */
    fun identity(context: Context): String? {
        val globalPrefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        val dns = globalPrefs.getString("DNS", "").orEmpty()
        val user = globalPrefs.getString("USER", "").orEmpty()
        val accountKey = if (dns.isNotBlank() && user.isNotBlank()) {
            // runCatching turns any exception from key into null, and the elvis after the if then
            // makes identity return null.
            runCatching { AccountSession.key(dns, user) }.getOrNull()
        } else {
            null
        } ?: return null
        val activePlaylistId = PlaylistStore.activeId(context) ?: return accountKey
        return bindPlaylist(context, activePlaylistId, accountKey)
    }

    @Synchronized
    private fun bindPlaylist(context: Context, id: String, fallback: String): String {
        val owners = context.getSharedPreferences("PLAYLIST_DATA_OWNERS", Context.MODE_PRIVATE)
        owners.getString(id, null)?.let { return it }
        check(owners.edit().putString(id, fallback).commit()) { "playlist_owner_persistence_failed" }
        return fallback
    }

    /**
     * If this playlist is already active, identity binds it first, and the second bind just
     * returns that value. Otherwise the playlist gets the key for the given dns and user, unless
     * it was bound earlier.
     */
    fun preparePlaylist(context: Context, id: String, dns: String, user: String) {
        val activeIdentity = if (PlaylistStore.activeId(context) == id) identity(context) else null
        bindPlaylist(context, id, activeIdentity ?: AccountSession.key(dns, user))
    }

    /**
     * Calling get on each store triggers its one-time legacy import; while signed out nothing is
     * imported.
     */
    fun migrateCurrent(context: Context) {
        if (identity(context) != null) {
            stores.forEach { name -> get(context, name) }
        }
    }

    @Synchronized
    fun get(context: Context, name: String): SharedPreferences {
        val global = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        val owner = identity(context) ?: return context.getSharedPreferences("${name}_signed_out", Context.MODE_PRIVATE)
        val scoped = context.getSharedPreferences("${name}_account_$owner", Context.MODE_PRIVATE)
        val storedOwner = global.getString(OWNER, null)
        // The first account to call get claims the global file, and a failed claim throws before
        // anything is copied.
        if (storedOwner == null && !global.edit().putString(OWNER, owner).commit()) {
            throw IOException("personal_data_migration_failed")
        }
        // Legacy unscoped data is copied once into the store of the account that first claimed it.
        if ((storedOwner == null || storedOwner == owner) &&
            !scoped.getBoolean("__legacy_imported", false)
        ) {
            val editor = scoped.edit()
            // Keys already present in the scoped store are kept, OWNER is skipped, values of other
            // types are dropped, and sets keep only their String elements.
            global.all.filterKeys { key ->
                key != OWNER && !scoped.contains(key)
            }.forEach { (key, value) ->
                when (value) {
                    is String -> editor.putString(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                    is Int -> editor.putInt(key, value)
                    is Long -> editor.putLong(key, value)
                    is Float -> editor.putFloat(key, value)
                    is Set<*> -> editor.putStringSet(
                        key,
                        value.filterIsInstance<String>().toSet()
                    )
                }
            }
            // The import flag is committed in the same edit as the copied values, so a failed
            // commit stores neither and throws.
            if (!editor.putBoolean("__legacy_imported", true).commit()) {
                throw IOException("personal_data_migration_failed")
            }
        }
        return scoped
    }

    /**
     * The import flag is set again after clearing, so a later get does not pull the legacy global
     * data back in; apply writes asynchronously, unlike the commits above.
     */
    fun clear(context: Context, name: String) {
        get(context, name).edit().clear().putBoolean("__legacy_imported", true).apply()
    }
}
