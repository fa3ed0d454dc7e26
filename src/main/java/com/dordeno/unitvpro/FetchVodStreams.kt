/*
 * Thin suspend wrapper that returns the VOD stream list for the given credentials.
 */
package com.dordeno.unitvpro

suspend fun fetchVodStreams(api: XtreamApiService, user: String, pass: String) =
    api.getVodStreamsSuspend(user, pass)
