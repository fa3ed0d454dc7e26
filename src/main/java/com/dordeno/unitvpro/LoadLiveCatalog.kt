/*
 * Fetches live categories, then live streams, each through loadStage with its own label under one
 * ticket, and writes both into the caller's refs.
 */
package com.dordeno.unitvpro

import kotlin.jvm.internal.Ref

internal suspend fun loadLiveCatalog(
    ticket: AccountSession.Ticket,
    api: XtreamApiService,
    user: String,
    pass: String,
    lc: Ref.ObjectRef<List<Category>?>,
    ls: Ref.ObjectRef<List<LiveStream>?>
) {
    val categories = loadStage(ticket, "live_categories") {
        loadLiveCategories(api, user, pass)
    }
    // Sequential, not concurrent: the streams request starts only after categories returned.
    val streams = loadStage(ticket, "live_streams") {
        loadLiveStreams(api, user, pass)
    }
    // Both results are published only after both loads succeeded
    lc.element = categories
    ls.element = streams
}
