/*
 * Pairs a credential-bound VOD listing fetch with the account's ticket and hands both to loadStage
 * under the vod_streams stage name.
 */
package com.dordeno.unitvpro

/**
 * Loads the VOD (movie) listing for one account through the
 * `vod_streams` stage.
 */
class VodStreamsLoader(
    private val api: XtreamApiService,
    private val user: String,
    private val pass: String,
    private val ticket: AccountSession.Ticket
) {
    suspend operator fun invoke(): List<VodStream> {
        // A new fetch is built on every call and carries only the api and credentials.
        val fetch = VodStreamsFetch(api, user, pass)
        return loadStage(ticket, "vod_streams") { fetch() }
    }
}
