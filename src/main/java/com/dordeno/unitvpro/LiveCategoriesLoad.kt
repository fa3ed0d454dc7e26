/*
 * Runs the live-categories fetch through loadStage under the ticket, labelled live_categories.
 */
package com.dordeno.unitvpro

internal suspend fun liveCategoriesLoad(ticket: AccountSession.Ticket, api: XtreamApiService, user: String, pass: String): List<Category> =
    loadStage(ticket, "live_categories") { liveCategoriesFetch(api, user, pass) }
