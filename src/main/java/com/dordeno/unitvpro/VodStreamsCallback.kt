/*
 * Retrofit callback that passes fetched movie streams straight to the caller without caching them.
 * A null body or a failure becomes an empty list.
 */
package com.dordeno.unitvpro

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Escape object to handle movie streams
 */
class VodStreamsCallback(
    private val callback: (List<VodStream>) -> Unit,
) : Callback<List<VodStream>> {
    private val accountGeneration = AccountSession.currentGeneration()

    override fun onResponse(
        call: Call<List<VodStream>>,
        response: Response<List<VodStream>>,
    ) {
        // A result that arrives after the session generation has changed is ignored, and the
        // caller is never called.
        if (accountGeneration != AccountSession.currentGeneration()) return
        callback(response.body() ?: emptyList())
    }

    override fun onFailure(
        call: Call<List<VodStream>>,
        t: Throwable,
    ) {
        if (accountGeneration != AccountSession.currentGeneration()) return
        callback(emptyList())
    }
}
