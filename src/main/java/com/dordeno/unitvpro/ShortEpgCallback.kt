/*
 * Adapts a Retrofit callback into a plain function that receives the normalized short-EPG response
 * or null.
 */
package com.dordeno.unitvpro

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Delivers the normalized Xtream short-EPG response, or null on failure. */
class ShortEpgCallback(
    private val callback: (ShortEpgResponse?) -> Unit,
) : Callback<ShortEpgResponse> {
    /**
     * Every HTTP response, error statuses included, sends its possibly null body through
     * normalization.
     */
    override fun onResponse(
        call: Call<ShortEpgResponse>,
        response: Response<ShortEpgResponse>,
    ) = callback(normalizeXtreamShortEpgResponse(response.body()))

    /**
     * Transport failures report null, and the throwable is dropped.
     */
    override fun onFailure(call: Call<ShortEpgResponse>, t: Throwable) = callback(null)
}
