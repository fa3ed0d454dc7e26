/*
 * Binds one account's credentials to the VOD listing request, so callers can run it as fetch().
 */
package com.dordeno.unitvpro

import retrofit2.Response

/**
 * Single network call for the VOD listing.
 */
class VodStreamsFetch(
    private val api: XtreamApiService,
    private val user: String,
    private val pass: String
) {
    /**
     * Returns the raw Response without checking its status.
     */
    suspend operator fun invoke(): Response<List<VodStream>> =
        api.getVodStreamsSuspend(user, pass)
}
