package com.dordeno.unitvpro

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Both lists are stored as Gson JSON strings in one private SharedPreferences file, and every
 * change rewrites the whole list.
 */
object HistoryManager {

    private const val PREFS_NAME = "APP_HISTORY_PREFS"
    private const val KEY_HISTORY = "history_list"
    private const val KEY_FAVORITES = "favorites_list"
    private const val MAX_HISTORY = 50

    // ==========================================
    // HISTORY
    // ==========================================
    
    fun addToHistory(context: Context, item: HistoryItem) {
        val currentList = getHistory(context).toMutableList()
        
        // Remove duplicate if exists (so we can move it to top)
        currentList.removeAll { it.id == item.id && it.type == item.type }
        
        // Add to top
        currentList.add(0, item)
        
        // Trim if too large
        if (currentList.size > MAX_HISTORY) {
            // Removing one entry is enough because the list grows by at most one per call: 51
            // entries become 50.
            currentList.removeAt(currentList.size - 1)
        }
        
        saveList(context, KEY_HISTORY, currentList)
    }

    fun getHistory(context: Context): List<HistoryItem> {
        return getList(context, KEY_HISTORY)
    }
    
    // History entries of a single content type
    fun getRecent(context: Context, type: ContentType): List<HistoryItem> {
        // Keeps the stored newest-first order.
        return getHistory(context).filter { it.type == type }
    }

    /** Latest [HistoryItem] for this content, or null if it was never watched. */
    fun getResume(context: Context, id: Int, type: ContentType): HistoryItem? {
        // History is newest-first, so the first match is the most recent entry.
        return getHistory(context).firstOrNull { it.id == id && it.type == type }
    }

    // ==========================================
    // FAVORITES
    // ==========================================

    fun toggleFavorite(context: Context, item: HistoryItem) {
        val currentList = getFavorites(context).toMutableList()
        
        // Check if already favorite
        val existingIndex = currentList.indexOfFirst { it.id == item.id && it.type == item.type }
        
        // Favorites are newest-first and, unlike history, have no size cap.
        if (existingIndex != -1) {
            // Remove (Unfavorite)
            currentList.removeAt(existingIndex)
        } else {
            // Add (Favorite)
            // Add to top
            currentList.add(0, item)
        }
        
        saveList(context, KEY_FAVORITES, currentList)
    }

    fun isFavorite(context: Context, id: Int, type: ContentType): Boolean {
        return getFavorites(context).any { it.id == id && it.type == type }
    }

    fun getFavorites(context: Context): List<HistoryItem> {
        return getList(context, KEY_FAVORITES)
    }

    // ==========================================
    // UTILS
    // ==========================================

    fun clearHistory(context: Context) {
        saveList(context, KEY_HISTORY, emptyList())
    }

    /** Strip live watch history entries whose category is in [adultCategoryIds]. */
    fun removeLiveHistoryByCategoryIds(context: Context, adultCategoryIds: Set<String>) {
        // An empty set would keep every entry, so the rewrite is skipped.
        if (adultCategoryIds.isEmpty()) return
        val filtered = getHistory(context).filter { item ->
            if (item.type != ContentType.LIVE) return@filter true
            // Stored ids are trimmed before lookup, but ids in the set are compared as given.
            val cat = item.categoryId?.trim().orEmpty()
            cat !in adultCategoryIds
        }
        saveList(context, KEY_HISTORY, filtered)
    }

    /**
     * Drop all watch history and the VOD movie favorites ([ContentType.VOD]);
     * all other favorites are kept.
     */
    fun clearMediaCacheKeepingChannelAndSeriesFavorites(context: Context) {
        saveList(context, KEY_HISTORY, emptyList())
        // This reads favorites only, so it works the same whether it runs before or after clearing
        // history.
        val keep = getFavorites(context).filter {
            it.type != ContentType.VOD
        }
        saveList(context, KEY_FAVORITES, keep)
    }

    /**
     * Full wipe of the history SharedPreferences used by this app.
     */
    fun clearAllSessionData(context: Context) {
        // This also removes favorites, because both lists share this file.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    private fun saveList(context: Context, key: String, list: List<HistoryItem>) {
        val json = Gson().toJson(list)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() writes to disk in the background, but the in-memory value changes at once, so an
        // immediate getList sees the new list.
        prefs.edit().putString(key, json).apply()
    }

    private fun getList(context: Context, key: String): List<HistoryItem> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If nothing is stored under the key, the result is an empty list.
        val json = prefs.getString(key, null) ?: return emptyList()
        // The TypeToken keeps the element type, so Gson builds HistoryItem objects.
        val type = object : TypeToken<List<HistoryItem>>() {}.type
        return Gson().fromJson(json, type)
    }
}
