/*
 * Returns whatever the API's suspending live-categories call yields for these credentials.
 */
package com.dordeno.unitvpro

internal suspend fun loadLiveCategories(
    api: XtreamApiService,
    user: String,
    pass: String
) = api.getLiveCategoriesSuspend(user, pass)
