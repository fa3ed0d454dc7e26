/*
 * Collects the series for one category as a single step of a walk over all categories. Each reply
 * keeps entries with a positive seriesId and a non-blank name, gives them a fallback category id,
 * and appends them to merged unless seen already holds that seriesId. After success or failure,
 * the walk moves on to index + 1, so merged and seen accumulate across every step.
 */
package com.dordeno.unitvpro

import android.os.Handler
import android.util.Log

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class SeriesCategoryCallback(
    private val seen: MutableSet<Int>,
    private val merged: MutableList<SeriesStream>,
    private val repository: DataRepository,
    private val catId: String,
    private val index: Int,
    private val categories: List<Category>,
    private val dns: String,
    private val user: String,
    private val pass: String,
    private val main: Handler,
    private val onDone: () -> Unit,
    private val api: XtreamApiService
) : Callback<List<SeriesStream>> {
    /**
     * This is captured at construction, so a reply counts as stale when the account changed after
     * this request was set up.
     */
    private val accountGeneration = AccountSession.currentGeneration()
    override fun onResponse(
        call: Call<List<SeriesStream>>,
        response: Response<List<SeriesStream>>
    ) {
        // Drop responses that arrive after the account changed.
        if (accountGeneration != AccountSession.currentGeneration()) return
        try {
            (response.body() ?: emptyList<SeriesStream>())
                .filter { it.seriesId > 0 && !it.name.isNullOrBlank() }
                .map { repository.withFallbackCategoryId(it, catId) }
                .forEach { s: SeriesStream -> if (seen.add(s.seriesId)) merged.add(s) }
        } catch (e: Exception) {
            // A throw skips only the rest of this category, and series already added to merged
            // stay there.
            Log.w(repository.TAG, "Ignorando erro na categoria $catId: ${e.message}")
        }
        DataRepository.aggregateSeriesPerCategorySafeStep(categories, merged, repository, dns, user, pass, main, onDone, api, seen, index + 1)
    }

    override fun onFailure(
        call: Call<List<SeriesStream>>,
        t: Throwable
    ) {
        if (accountGeneration != AccountSession.currentGeneration()) return
        DataRepository.aggregateSeriesPerCategorySafeStep(categories, merged, repository, dns, user, pass, main, onDone, api, seen, index + 1)
    }
}
