/*
 * Performs the raw request for series categories with the given credentials.
 */
package com.dordeno.unitvpro

internal suspend fun seriesCategoriesFetch(api: XtreamApiService, user: String, pass: String) =
    api.getSeriesCategoriesSuspend(user, pass)
