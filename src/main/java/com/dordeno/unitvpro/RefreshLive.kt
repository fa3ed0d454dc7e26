/*
 * Runs the live load inside loadSection under the "live" key only when missing contains it; failed,
 * the lock, the counter and the callback pass through to loadSection unchanged.
 */
package com.dordeno.unitvpro

import kotlin.jvm.internal.Ref

/**
 * Loads the live categories and streams when the "live" section is missing.
 */
internal suspend fun refreshLive(
    failed: MutableSet<String>,
    lc: Ref.ObjectRef<List<Category>?>,
    ls: Ref.ObjectRef<List<LiveStream>?>,
    api: XtreamApiService,
    user: String,
    pass: String,
    ticket: AccountSession.Ticket,
    missing: Set<String>,
    progressLock: Any,
    completed: Ref.IntRef,
    onProgress: (Int, Int) -> Unit
) {
    // When "live" is absent, nothing runs and both refs and the counter keep their values.
    if ("live" in missing) loadSection(failed, ticket, progressLock, completed, onProgress, missing, "live") {
        loadLiveCatalog(ticket, api, user, pass, lc, ls)
    }
}
