/*
 * Pairs a credential-bound categories fetch with the account's ticket and hands both to loadStage
 * under the vod_categories stage name.
 */
package com.dordeno.unitvpro

/**
 * Loads the VOD (movie) category list for one account through the
 * `vod_categories` stage.
 */
class VodCategoriesLoader(
    private val api: XtreamApiService,
    private val user: String,
    private val pass: String,
    private val ticket: AccountSession.Ticket
) {
    suspend operator fun invoke(): List<Category> {
        val fetch = VodCategoriesFetch(api, user, pass)
        // The request runs only when loadStage calls this lambda.
        return loadStage(ticket, "vod_categories") { fetch() }
    }
}
