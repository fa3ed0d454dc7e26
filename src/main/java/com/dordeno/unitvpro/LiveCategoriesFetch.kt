/*
 * Performs the raw request for live categories with the given credentials.
 */
package com.dordeno.unitvpro

internal suspend fun liveCategoriesFetch(api: XtreamApiService, user: String, pass: String) =
    api.getLiveCategoriesSuspend(user, pass)
