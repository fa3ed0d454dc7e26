/*
 * Performs the raw bulk request for all series with the given credentials.
 */
package com.dordeno.unitvpro

internal suspend fun seriesStreamsFetch(api: XtreamApiService, user: String, pass: String) =
    api.getSeriesSuspend(user, pass)
