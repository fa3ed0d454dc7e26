/*
 * Detects old low-end TV boxes from build fields and adapts search poster URLs for them. The
 * legacy flag from usesLegacyImagePath is passed into the other public functions.
 * normalizeMediaImageUrl rewrites one URL and hasUsableMediaImageUrl screens one.
 * mediaImageFallbackUrls builds an ordered list of alternates by normalizing, swapping scheme and
 * swapping TMDB size segments, then screens each with that same check.
 */
package com.dordeno.unitvpro

import android.os.Build
import java.util.Locale

/** Normalização de capas de busca para TV Boxes antigas (API ≤25). */
object SearchImageCompat {

    /**
     * Size segments tried when expanding TMDB URLs; the list order sets the order in which
     * variants are added.
     */
    private val tmdbSizes = listOf("w342", "w500", "w780", "w1280", "original")

    fun isLegacyLowEndDevice(
        sdkInt: Int,
        manufacturer: String?,
        model: String?,
        hardware: String?,
        board: String?
    ): Boolean {
        // Null fields become empty text so that one lowercase string can be searched for chip and
        // board markers.
        val fingerprint = listOf(manufacturer, model, hardware, board)
            .joinToString(" ") { it ?: "" }
            .lowercase(Locale.US)
        val lowApi = sdkInt <= Build.VERSION_CODES.N_MR1
        val genericTvBox = fingerprint.contains("allwinner") ||
            fingerprint.contains("sun8i") ||
            fingerprint.contains("h3") ||
            fingerprint.contains("rockchip") ||
            fingerprint.contains("rk312") ||
            fingerprint.contains("rk322") ||
            fingerprint.contains("rk328") ||
            fingerprint.contains("rk336") ||
            fingerprint.contains("rk33")
        // Both must hold, so an API 25 box on another chip, or an Allwinner box on a newer API, is
        // not legacy.
        return lowApi && genericTvBox
    }

    fun usesLegacyImagePath(
        sdkInt: Int,
        manufacturer: String?,
        model: String?,
        hardware: String?,
        board: String?
    ): Boolean = isLegacyLowEndDevice(sdkInt, manufacturer, model, hardware, board)

    fun normalizeMediaImageUrl(url: String?, legacy: Boolean): String? {
        if (url.isNullOrBlank()) return null
        var out = url.trim()
        if (legacy && isTmdbImageUrl(out)) {
            out = out
                .replace("https://", "http://", ignoreCase = true)
                .replace("/w500/", "/w342/", ignoreCase = true)
                .replace("/w342/", "/w500/", ignoreCase = true)
                .replace("/w780/", "/w500/", ignoreCase = true)
                .replace("/w1280/", "/w500/", ignoreCase = true)
                .replace("/original/", "/w500/", ignoreCase = true)
        }
        if (legacy && out.startsWith("https://", ignoreCase = true)) {
            out = out.replace("https://", "http://", ignoreCase = true)
        }
        return out
    }

    fun hasUsableMediaImageUrl(url: String?, legacy: Boolean): Boolean {
        val trimmed = url?.trim() ?: return false
        if (!legacy) return trimmed.isNotBlank()
        if (trimmed.length < 8) return false
        val lower = trimmed.lowercase(Locale.US)
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false
        val invalidMarkers = listOf("no_image", "noimage", "no-img", "nopic", "no-pic", "placeholder", "default_poster", "defaultposter", "sem-capa", "sem_capa", "null.", "/null", "undefined")
        return invalidMarkers.none { lower.contains(it) }
    }

    /**
     * URLs alternativas: tamanhos TMDB,
     * HTTP e HTTPS.
     */
    fun mediaImageFallbackUrls(url: String?, legacy: Boolean): List<String> {
        val raw = url?.trim() ?: return emptyList()
        // Insertion-ordered set: duplicates are dropped and the earliest, most preferred forms
        // stay first.
        val out = LinkedHashSet<String>()
        fun add(value: String?) {
            val v = value?.trim()
            if (!v.isNullOrBlank()) out += v
        }

        add(normalizeMediaImageUrl(raw, legacy))
        add(raw)

        // Iterates a snapshot so the set is not mutated while it is being iterated.
        val variants = out.toList()
        for (variant in variants) {
            when {
                variant.startsWith("https://", ignoreCase = true) ->
                    add(variant.replace("https://", "http://", ignoreCase = true))
                variant.startsWith("http://", ignoreCase = true) ->
                    add(variant.replace("http://", "https://", ignoreCase = true))
            }
        }

        for (variant in out.toList()) {
            if (!isTmdbImageUrl(variant)) continue
            for (size in tmdbSizes) {
                if (!variant.contains("/$size/", ignoreCase = true)) continue
                for (target in tmdbSizes) {
                    add(variant.replace("/$size/", "/$target/", ignoreCase = true))
                }
            }
        }

        // In a legacy example, https .../w780/x.jpg yields http w500, https w780, https w500, http
        // w780, http w342 and http w1280; the cap of 6 drops the rest.
        return out
            .filter { hasUsableMediaImageUrl(it, legacy) }
            .distinct()
            .take(if (legacy) 6 else 12)
    }

    private fun isTmdbImageUrl(url: String): Boolean {
        val lower = url.lowercase(Locale.US)
        return (lower.startsWith("http://") || lower.startsWith("https://")) &&
            lower.contains("image.tmdb.org/t/p/")
    }
}
