/*
 * Thin suspend wrapper that returns the series categories for the given credentials.
 */
package com.dordeno.unitvpro

suspend fun fetchSeriesCategories(api: XtreamApiService, user: String, pass: String) =
    api.getSeriesCategoriesSuspend(user, pass)
