/*
 * Performs the raw request for live categories with the given credentials.
 */
package com.dordeno.unitvpro

internal suspend fun liveCategoriesFetch(api: XtreamApiService, u: String, p: String) =
    api.getLiveCategoriesSuspend(u, p)
