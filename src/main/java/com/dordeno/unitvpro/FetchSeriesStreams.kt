/*
 * Thin suspend wrapper that returns the direct series list for the given credentials.
 */
package com.dordeno.unitvpro

suspend fun fetchSeriesStreams(api: XtreamApiService, user: String, pass: String) =
    api.getSeriesSuspend(user, pass)
