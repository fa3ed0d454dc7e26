/*
 * Adapts a Retrofit callback into a plain function that receives the normalized table-EPG response
 * or null.
 */
package com.dordeno.unitvpro

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Delivers the normalized Xtream table-EPG response, or null on failure. */
class TableEpgCallback(
    private val callback: (ShortEpgResponse?) -> Unit,
) : Callback<ShortEpgResponse> {
    /**
     * Error statuses are not rejected here; the possibly null body still goes through
     * normalization.
     */
    override fun onResponse(
        call: Call<ShortEpgResponse>,
        response: Response<ShortEpgResponse>,
    ) = callback(normalizeXtreamShortEpgResponse(response.body()))

    /**
     * Network or parsing failures report null without passing on the throwable.
     */
    override fun onFailure(call: Call<ShortEpgResponse>, t: Throwable) = callback(null)
}
