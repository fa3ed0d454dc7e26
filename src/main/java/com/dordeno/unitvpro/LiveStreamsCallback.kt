/*
 * Retrofit callback that stores fetched live streams in DataHolder.liveStreams and passes them on.
 * Unlike the category callbacks, a null body or a failure yields an empty list rather than the
 * cached one.
 */
package com.dordeno.unitvpro

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Escape object to handle live streams */
class LiveStreamsCallback(
    private val callback: (List<LiveStream>) -> Unit,
) : Callback<List<LiveStream>> {
    private val accountGeneration = AccountSession.currentGeneration()

    override fun onResponse(
        call: Call<List<LiveStream>>,
        response: Response<List<LiveStream>>,
    ) {
        // A response that arrives after the session generation has changed is discarded, and
        // callback is never called.
        if (accountGeneration != AccountSession.currentGeneration()) return
        // A null body, like a failure, leaves the cache untouched.
        val streams = response.body() ?: return callback(emptyList())
        DataHolder.liveStreams = streams
        callback(streams)
    }

    override fun onFailure(
        call: Call<List<LiveStream>>,
        t: Throwable,
    ) {
        if (accountGeneration != AccountSession.currentGeneration()) return
        callback(emptyList())
    }
}
