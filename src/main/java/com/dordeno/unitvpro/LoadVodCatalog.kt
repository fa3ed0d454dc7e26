/*
 * Fetches VOD categories and then VOD streams, each through loadStage under the same ticket,
 * and publishes both into the caller's refs.
 */
package com.dordeno.unitvpro

import kotlin.jvm.internal.Ref

suspend fun loadVodCatalog(
    vc: Ref.ObjectRef<List<Category>>,
    vs: Ref.ObjectRef<List<VodStream>>,
    api: XtreamApiService,
    user: String,
    pass: String,
    ticket: AccountSession.Ticket,
) {
    val categories = loadStage(ticket, "vod_categories") { loadVodCategories(api, user, pass) }
    val streams = loadStage(ticket, "vod_streams") { fetchVodStreams(api, user, pass) }
    // Neither ref is written until both fetches have returned.
    vc.element = categories
    vs.element = streams
}
