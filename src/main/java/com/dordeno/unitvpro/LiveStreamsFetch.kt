/*
 * Performs the raw request for live streams with the given credentials.
 */
package com.dordeno.unitvpro

internal suspend fun liveStreamsFetch(api: XtreamApiService, user: String, pass: String) =
    api.getLiveStreamsSuspend(user, pass)
