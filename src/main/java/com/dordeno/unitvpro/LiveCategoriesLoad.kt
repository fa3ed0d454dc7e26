/*
 * Runs the live-categories fetch through loadStage under the ticket, labelled live_categories.
 */
package com.dordeno.unitvpro

internal suspend fun liveCategoriesLoad(ticket: AccountSession.Ticket, api: XtreamApiService, u: String, p: String): List<Category> =
    loadStage(ticket, "live_categories") { liveCategoriesFetch(api, u, p) }
