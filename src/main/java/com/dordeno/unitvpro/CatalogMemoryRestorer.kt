/*
 * Rebuilds the in-memory catalog in DataHolder from the session cache when its loaded flags are
 * not all set, or when AccountSession does not own the catalog for the saved DNS and user. Each
 * entry point reads DNS, USER and PASS from XTREAM_PREFS and then calls the repository's
 * restoreFromSessionCache. It reports success only if the DataHolder flags it needs are all set
 * afterward. restoreIfMissingOnIo runs the same steps on the IO dispatcher.
 */
package com.dordeno.unitvpro

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CatalogMemoryRestorer {
    fun restoreIfMissing(context: Context): Boolean {
        // Fast path: nothing is reloaded when every flag is set and the catalog belongs to the
        // saved DNS and user.
        if (hasUsableCatalogInMemory() && ownsSaved(context)) return true

        val prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        // If a PENDING_DNS key exists and the ownership check fails, the attempt ends without
        // touching DataHolder.
        if (prefs.contains("PENDING_DNS") && !ownsSaved(context)) return false

        val dns = prefs.getString("DNS", "") ?: ""
        val user = prefs.getString("USER", "") ?: ""
        val pass = prefs.getString("PASS", "") ?: ""
        // Absent keys are read as empty strings, so any missing credential means there is no saved
        // account to restore from.
        if (dns.isBlank() || user.isBlank() || pass.isBlank()) return false

        val repository = UnitVApp.instance.repository
        val restored = repository.restoreFromSessionCache(context, dns, user, pass)
        // isDataLoaded is set only after a successful restore. The return value still checks that
        // the live, VOD and series flags all became true.
        if (restored) DataHolder.isDataLoaded = true
        return restored && hasUsableCatalogInMemory()
    }

    fun restoreIfVodMissing(context: Context): Boolean {
        if (hasUsableVodCatalogInMemory() && ownsSaved(context)) return true

        val prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        if (prefs.contains("PENDING_DNS") && !ownsSaved(context)) return false

        val dns = prefs.getString("DNS", "") ?: ""
        val user = prefs.getString("USER", "") ?: ""
        val pass = prefs.getString("PASS", "") ?: ""
        if (dns.isBlank() || user.isBlank() || pass.isBlank()) return false

        UnitVApp.instance.repository.restoreFromSessionCache(context, dns, user, pass)
        // The restore result is ignored here, so success depends only on the VOD and series flags.
        // isDataLoaded is set only when live data is also loaded.
        if (DataHolder.isLiveLoaded && hasUsableVodCatalogInMemory()) DataHolder.isDataLoaded = true
        return hasUsableVodCatalogInMemory()
    }

    /** Restores RAM from disk off the main thread. */
    suspend fun restoreIfMissingOnIo(context: Context): Boolean {
        return withContext(Dispatchers.IO) {
            if (hasUsableCatalogInMemory() && ownsSaved(context)) return@withContext true

            val prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
            if (prefs.contains("PENDING_DNS") && !ownsSaved(context)) return@withContext false

            val dns = prefs.getString("DNS", "") ?: ""
            val user = prefs.getString("USER", "") ?: ""
            val pass = prefs.getString("PASS", "") ?: ""
            if (dns.isBlank() || user.isBlank() || pass.isBlank()) return@withContext false

            val repository = UnitVApp.instance.repository
            val restored = repository.restoreFromSessionCache(context, dns, user, pass)
            if (restored) DataHolder.isDataLoaded = true
            restored && hasUsableCatalogInMemory()
        }
    }

    /**
     * Ownership is checked against DNS and USER only; the password is not compared.
     */
    private fun ownsSaved(context: Context): Boolean {
        val prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        return AccountSession.ownsCatalog(
            prefs.getString("DNS", "") ?: "",
            prefs.getString("USER", "") ?: ""
        )
    }

    private fun hasUsableCatalogInMemory(): Boolean =
        DataHolder.isDataLoaded &&
            DataHolder.isLiveLoaded &&
            hasUsableVodCatalogInMemory()

    private fun hasUsableVodCatalogInMemory(): Boolean =
        DataHolder.isVodLoaded &&
            DataHolder.isVodCategoriesLoaded &&
            DataHolder.isSeriesLoaded &&
            DataHolder.isSeriesCategoriesLoaded
}
