/*
 * Retrofit callback that stores fetched series categories in DataHolder and passes them on. A null
 * body or a failed call hands back the cached list instead.
 */
package com.dordeno.unitvpro

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Escape object to handle series categories
 */
class SeriesCategoriesCallback(
    private val callback: (List<Category>) -> Unit,
) : Callback<List<Category>> {
    /**
     * Captured when the callback is built; if the session generation differs later, the result is
     * dropped and callback is never called.
     */
    private val accountGeneration = AccountSession.currentGeneration()

    override fun onResponse(
        call: Call<List<Category>>,
        response: Response<List<Category>>,
    ) {
        if (accountGeneration != AccountSession.currentGeneration()) return
        val cats = response.body() ?: return callback(DataHolder.seriesCategories)
        DataHolder.seriesCategories = cats
        callback(cats)
    }

    override fun onFailure(
        call: Call<List<Category>>,
        t: Throwable,
    ) {
        if (accountGeneration != AccountSession.currentGeneration()) return
        callback(DataHolder.seriesCategories)
    }
}
