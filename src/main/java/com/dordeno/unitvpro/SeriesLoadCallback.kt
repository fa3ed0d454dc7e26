/*
 * Resolves the series list for one requested category id, want, through three stages: the direct
 * response, the cached DataHolder.allSeries, then a fresh global get_series request. Each network
 * stage keeps only entries with a positive seriesId and a non-blank name. Along any path, callback
 * is called at most once, and possibly with an empty list. The outer and nested callbacks each
 * capture the session generation and stay silent if it changes. A non-empty global fetch also
 * replaces DataHolder.allSeries for later lookups.
 */
package com.dordeno.unitvpro

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class SeriesLoadCallback(
        private val want: String,
        private val callback: (List<SeriesStream>) -> Unit,
        private val repository: DataRepository,
        private val dns: String,
        private val user: String,
        private val pass: String,
) : Callback<List<SeriesStream>> {
        private val accountGeneration = AccountSession.currentGeneration()

        override fun onResponse(
                call: Call<List<SeriesStream>>,
                response: Response<List<SeriesStream>>,
        ) {
                if (accountGeneration != AccountSession.currentGeneration()) return
                val specific =
                        try {
                                // Any exception raised while reading or filtering the body counts
                                // as an empty result, so control falls through to the cache stage.
                                response.body()?.filter { it.seriesId > 0 && !it.name.isNullOrBlank() }
                                        ?: emptyList()
                        } catch (e: Exception) {
                                emptyList()
                        }
                // A non-empty direct result ends the chain here. The cache and global stages run
                // only when nothing usable came back.
                if (specific.isNotEmpty()) {
                        // Give specific results the requested category id where they lack one
                        val enriched =
                                if (want != "0") {
                                        // When want is not "0", items get want as a fallback id
                                        // and only those whose normalized id equals want are kept.
                                        // With want "0", the list passes through unchanged. For
                                        // example, with want "12", items normalizing to "12" and
                                        // "7" keep only the "12" one.
                                        val specificEnriched = specific.map { repository.withFallbackCategoryId(it, want) }
                                        // Strict filter: we only want items that belong to THIS category
                                        val filtered = specificEnriched.filter { repository.normalizedCategoryId(it) == want }
                                        // If strict filtering removes everything, the enriched but
                                        // unfiltered list is returned, so a non-empty response
                                        // never turns empty at this step.
                                        filtered.ifEmpty {
                                                // If filtering removed all items, trust the API response with the fallback category id
                                                specific.map { repository.withFallbackCategoryId(it, want) }
                                        }
                                } else specific

                        callback(enriched)
                        return
                }

                // Fallback: Check if global cached list has items for this category
                val globalFiltered = repository.filterSeriesByCategory(DataHolder.allSeries, want)
                // A cache match skips the network entirely. An empty cache or no match falls
                // through to the global request, which uses the stored dns, user and pass.
                if (globalFiltered.isNotEmpty()) {
                        callback(globalFiltered)
                        return
                }

                // If both are empty, fetch the global series list
                repository.networkManager
                        .getXtreamApi(dns)
                        .getSeries(user, pass, "get_series", null)
                        .enqueue(
                                object : Callback<List<SeriesStream>> {
                                        // The nested callback captures its own generation when the
                                        // second request is made, so a change during that call is
                                        // detected too.
                                        private val accountGeneration =
                                                AccountSession.currentGeneration()

                                        override fun onResponse(
                                                globalCall: Call<List<SeriesStream>>,
                                                globalResponse: Response<List<SeriesStream>>,
                                        ) {
                                                if (accountGeneration !=
                                                                AccountSession.currentGeneration()
                                                ) return
                                                // Applies the same validity filter as the direct
                                                // response, but without a try/catch around it.
                                                val all =
                                                        globalResponse
                                                                .body()
                                                                ?.filter {
                                                                        it.seriesId > 0 &&
                                                                                !it.name
                                                                                        .isNullOrBlank()
                                                                }
                                                                ?: emptyList()
                                                // The cache is replaced only by a non-empty result,
                                                // so an empty fetch keeps the previous allSeries.
                                                if (all.isNotEmpty()) DataHolder.allSeries = all

                                                // Looks up the wanted category's name by trimmed id.
                                                // An unknown id gives an empty name, which disables
                                                // the name match below.
                                                val catDisplayName =
                                                        DataHolder.seriesCategories
                                                                .find {
                                                                        it.categoryId.trim() == want
                                                                }
                                                                ?.categoryName ?: ""
                                                // Lowercased with the default locale to match the
                                                // equally lowercased series category names.
                                                val cleanName =
                                                        CategoryNameUtils.displayCategoryLabel(
                                                                        catDisplayName
                                                                )
                                                                .lowercase(Locale.getDefault())
                                                var filtered =
                                                        repository.filterSeriesByCategory(all, want)
                                                // Name matching is used only when id filtering found
                                                // nothing and a label exists. For example, a
                                                // cleanName of "drama" keeps a series whose
                                                // categoryName is "Korean Drama".
                                                if (filtered.isEmpty() &&
                                                                cleanName.isNotEmpty()
                                                ) {
                                                        filtered =
                                                                all.filter {
                                                                        (it.categoryName
                                                                                        ?.lowercase(Locale.getDefault())
                                                                                        ?: "")
                                                                                .contains(cleanName)
                                                                }
                                                }
                                                // This list may be empty when neither ids nor names
                                                // match.
                                                callback(filtered)
                                        }

                                        override fun onFailure(
                                                globalCall: Call<List<SeriesStream>>,
                                                t: Throwable,
                                        ) {
                                                if (accountGeneration !=
                                                                AccountSession.currentGeneration()
                                                ) return
                                                // A failed global request reports an empty list and
                                                // leaves allSeries unchanged.
                                                callback(emptyList())
                                        }
                                }
                        )
        }

        override fun onFailure(
                call: Call<List<SeriesStream>>,
                t: Throwable,
        ) {
                if (accountGeneration != AccountSession.currentGeneration()) return
                // A failed direct request reports an empty list at once, without trying the cache
                // or the global request.
                callback(emptyList())
        }
}
