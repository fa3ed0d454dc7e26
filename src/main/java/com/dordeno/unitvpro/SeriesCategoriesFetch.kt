/*
 * Performs the raw request for series categories with the given credentials.
 */
package com.dordeno.unitvpro

internal suspend fun seriesCategoriesFetch(api: XtreamApiService, u: String, p: String) =
    api.getSeriesCategoriesSuspend(u, p)
