/*
 * Binds one account's credentials to the VOD categories request, so callers can run it as fetch().
 */
package com.dordeno.unitvpro

import retrofit2.Response

/**
 * Single network call for the VOD categories list.
 */
class VodCategoriesFetch(
    private val api: XtreamApiService,
    private val user: String,
    private val pass: String
) {
    /**
     * Returns the raw Response without checking its status, so success and error handling fall to
     * the caller.
     */
    suspend operator fun invoke(): Response<List<Category>> =
        api.getVodCategoriesSuspend(user, pass)
}
