/*
 * Adapts a Retrofit login call to one lambda that receives the parsed body, or null on failure.
 */
package com.dordeno.unitvpro

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Escape object to handle Login response
 */
class LoginCallback(
    private val callback: (LoginResponse?) -> Unit,
) : Callback<LoginResponse> {
    override fun onResponse(
        call: Call<LoginResponse>,
        response: Response<LoginResponse>,
    ) {
        // An unsuccessful HTTP response also yields a null body here.
        callback(response.body())
    }

    override fun onFailure(
        call: Call<LoginResponse>,
        t: Throwable,
    ) {
        callback(null)
    }
}
