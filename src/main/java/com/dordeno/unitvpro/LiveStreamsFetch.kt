/*
 * Performs the raw request for live streams with the given credentials.
 */
package com.dordeno.unitvpro

internal suspend fun liveStreamsFetch(api: XtreamApiService, u: String, p: String) =
    api.getLiveStreamsSuspend(u, p)
