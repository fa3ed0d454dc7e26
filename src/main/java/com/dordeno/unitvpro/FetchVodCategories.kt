/*
 * Requests VOD categories with the given credentials, then hands the response, tagged
 * "vod_categories", to checkedBody with the session ticket.
 */
package com.dordeno.unitvpro

suspend fun fetchVodCategories(
    api: XtreamApiService,
    user: String,
    pass: String,
    ticket: AccountSession.Ticket,
): List<Category> =
    checkedBody(ticket, "vod_categories", api.getVodCategoriesSuspend(user, pass))
