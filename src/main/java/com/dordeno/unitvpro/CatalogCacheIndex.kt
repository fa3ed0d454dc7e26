/*
 * Keeps a small marker in private shared preferences that records a fully written catalog cache
 * for one account hash and schema. writeComplete sets all four flags to true, read rebuilds a
 * snapshot from the stored values, and isValid accepts that snapshot only when the version,
 * schema, hash and every flag match. clear removes the whole marker.
 */
package com.dordeno.unitvpro

import android.content.Context

object CatalogCacheIndex {
    private const val PREFS = "catalog_cache_index"
    private const val KEY_VERSION = "version"
    private const val KEY_SCHEMA = "schema"
    private const val KEY_ACCOUNT_HASH = "account_hash"
    private const val KEY_COMPLETE = "complete"
    private const val KEY_HAS_LIVE = "has_live"
    private const val KEY_HAS_VOD = "has_vod"
    private const val KEY_HAS_SERIES = "has_series"
    private const val KEY_UPDATED_AT = "updated_at"
    private const val INDEX_VERSION = 1

    /**
     * Returns false for null or for any single mismatch. For example, a snapshot written with
     * schema 3 fails when expectedSchema is 4, so the marker stops counting until writeComplete
     * runs again.
     */
    fun isValid(snapshot: CatalogCacheIndexSnapshot?, expectedAccountHash: String, expectedSchema: Int): Boolean {
        if (snapshot == null) return false
        return snapshot.version == INDEX_VERSION &&
            snapshot.schema == expectedSchema &&
            snapshot.accountHash == expectedAccountHash &&
            snapshot.complete &&
            snapshot.hasLive &&
            snapshot.hasVod &&
            snapshot.hasSeries
    }

    fun read(context: Context): CatalogCacheIndexSnapshot? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing version key means nothing was written or clear has run, so null is returned
        // instead of a snapshot built from default values.
        if (!prefs.contains(KEY_VERSION)) return null
        return CatalogCacheIndexSnapshot(
            version = prefs.getInt(KEY_VERSION, 0),
            schema = prefs.getInt(KEY_SCHEMA, 0),
            accountHash = prefs.getString(KEY_ACCOUNT_HASH, null),
            complete = prefs.getBoolean(KEY_COMPLETE, false),
            hasLive = prefs.getBoolean(KEY_HAS_LIVE, false),
            hasVod = prefs.getBoolean(KEY_HAS_VOD, false),
            hasSeries = prefs.getBoolean(KEY_HAS_SERIES, false),
            updatedAt = prefs.getLong(KEY_UPDATED_AT, 0L)
        )
    }

    fun writeComplete(context: Context, accountHash: String, schema: Int) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this call already sees the new values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_VERSION, INDEX_VERSION)
            .putInt(KEY_SCHEMA, schema)
            .putString(KEY_ACCOUNT_HASH, accountHash)
            .putBoolean(KEY_COMPLETE, true)
            .putBoolean(KEY_HAS_LIVE, true)
            .putBoolean(KEY_HAS_VOD, true)
            .putBoolean(KEY_HAS_SERIES, true)
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
