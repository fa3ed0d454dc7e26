/*
 * Keeps the app's logo and background URLs in a private SharedPreferences store and copies them
 * into DataHolder. load reads and sanitizes the cached values. updateFromConfig sanitizes a
 * ConfigResponse, merges it into the cached snapshot and writes only when the result differs. In
 * both cases it refreshes PanelLogoCache and updates DataHolder. Every URL passes through
 * sanitizeUrl on read and on update, so DataHolder only gets http(s) strings or null.
 */
package com.dordeno.unitvpro

import android.content.Context

internal object BrandingRepository {
    private const val PREFS = "unitv_branding_cache"
    private const val KEY_LOGO_URL = "logo_url"
    private const val KEY_BACKGROUND_URL = "background_url"
    private const val KEY_UPDATED_AT = "updated_at"

    /** Accepts only trimmed http(s) URLs without whitespace; anything else yields null. */
    fun sanitizeUrl(value: String?): String? {
        val url = value?.trim().orEmpty()
        if (url.isEmpty() ||
            url.any { it == ' ' || it == '\n' || it == '\r' } ||
            !(url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true))
        ) return null
        return url
    }

    fun merge(current: BrandingSnapshot, remote: BrandingSnapshot): BrandingSnapshot {
        // A missing remote logo clears the logo; a missing remote background keeps the current one.
        return BrandingSnapshot(
            logoUrl = remote.logoUrl,
            backgroundUrl = remote.backgroundUrl ?: current.backgroundUrl
        )
    }

    fun load(context: Context): BrandingSnapshot {
        StartupPerf.mark("branding_cache_read_start")
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val snapshot = BrandingSnapshot(
            logoUrl = sanitizeUrl(prefs.getString(KEY_LOGO_URL, null)),
            backgroundUrl = sanitizeUrl(prefs.getString(KEY_BACKGROUND_URL, null))
        )
        // Only whether each URL is present is logged, not the URLs themselves.
        StartupPerf.mark("branding_cache_read_end hasLogo=${snapshot.logoUrl != null} hasBg=${snapshot.backgroundUrl != null}")
        return snapshot
    }

    /**
     * Publishes the cached branding without any network config, so DataHolder has values before
     * updateFromConfig runs.
     */
    fun loadIntoDataHolder(context: Context): BrandingSnapshot {
        val snapshot = load(context)
        applyToDataHolder(snapshot)
        return snapshot
    }

    /**
     * Returns true only when the stored values change. A null config returns false and leaves
     * DataHolder and the logo cache untouched.
     */
    fun updateFromConfig(context: Context, config: ConfigResponse?): Boolean {
        if (config == null) return false
        val remote = BrandingSnapshot(
            logoUrl = sanitizeUrl(config.app_logo),
            backgroundUrl = sanitizeUrl(config.app_background)
        )
        val current = load(context)
        val next = merge(current, remote)
        // When nothing changed, nothing is written, so KEY_UPDATED_AT keeps the time of the last
        // real change.
        if (next == current) {
            // The logo cache is still refreshed when the stored snapshot is unchanged.
            PanelLogoCache.refreshAsync(context, next.logoUrl)
            applyToDataHolder(next)
            return false
        }

        // A null logoUrl is written as a null string, so the next load sees no logo. apply()
        // updates the preferences in memory at once and persists them in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LOGO_URL, next.logoUrl)
            .putString(KEY_BACKGROUND_URL, next.backgroundUrl)
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
        PanelLogoCache.refreshAsync(context, next.logoUrl)
        applyToDataHolder(next)
        return true
    }

    private fun applyToDataHolder(snapshot: BrandingSnapshot) {
        DataHolder.appLogoUrl = snapshot.logoUrl
        DataHolder.appBackgroundUrl = snapshot.backgroundUrl
    }
}
