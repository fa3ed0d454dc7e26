/*
 * Runs the series-categories fetch through loadStage under the ticket, labelled series_categories.
 */
package com.dordeno.unitvpro

internal suspend fun seriesCategoriesLoad(ticket: AccountSession.Ticket, api: XtreamApiService, user: String, pass: String): List<Category> =
    loadStage(ticket, "series_categories") { seriesCategoriesFetch(api, user, pass) }
