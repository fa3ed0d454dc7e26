/*
 * Runs the live-streams fetch through loadStage under the ticket, labelled live_streams.
 */
package com.dordeno.unitvpro

internal suspend fun liveStreamsLoad(ticket: AccountSession.Ticket, api: XtreamApiService, user: String, pass: String): List<LiveStream> =
    loadStage(ticket, "live_streams") { liveStreamsFetch(api, user, pass) }
