/*
 * Returns whatever the API's suspending VOD-categories call yields for these credentials.
 */
package com.dordeno.unitvpro

internal suspend fun loadVodCategories(
    api: XtreamApiService,
    user: String,
    pass: String
) = api.getVodCategoriesSuspend(user, pass)
