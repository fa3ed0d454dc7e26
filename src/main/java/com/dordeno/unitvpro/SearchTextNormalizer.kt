/*
 * Folds text to a lowercase letters-and-digits key and tests a query against such a key; only the
 * query is folded, so candidateKey must already be normalized.
 */
package com.dordeno.unitvpro

import java.text.Normalizer
import java.util.Locale

object SearchTextNormalizer {

    private val combiningMarks = "\\p{Mn}+".toRegex()

    fun normalizeSearchText(value: String?): String {
        if (value.isNullOrBlank()) return ""
        // For example, "São Paulo-2" becomes "saopaulo2".
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(combiningMarks, "")
            .lowercase(Locale.ROOT)
            .filter { ch -> ch.isLetterOrDigit() }
    }

    fun matchesSearch(candidateKey: String, query: String): Boolean {
        val needle = normalizeSearchText(query)
        if (needle.isEmpty()) return true
        return candidateKey.contains(needle)
    }
}
