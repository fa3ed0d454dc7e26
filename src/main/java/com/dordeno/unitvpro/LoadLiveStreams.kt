/*
 * Returns whatever the API's suspending live-streams call yields for these credentials.
 */
package com.dordeno.unitvpro

internal suspend fun loadLiveStreams(
    api: XtreamApiService,
    user: String,
    pass: String
) = api.getLiveStreamsSuspend(user, pass)
