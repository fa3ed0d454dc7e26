/*
 * Refreshes the movie catalog only when "movies" is still pending. loadSection receives the shared
 * lock, counter and progress callback, and loadVodCatalog does the fetching.
 */
package com.dordeno.unitvpro

import kotlin.jvm.internal.Ref

suspend fun refreshMovies(
    missing: Set<String>,
    failed: MutableSet<String>,
    ticket: AccountSession.Ticket,
    progressLock: Any,
    completed: Ref.IntRef,
    onProgress: (completed: Int, total: Int) -> Unit,
    vc: Ref.ObjectRef<List<Category>>,
    vs: Ref.ObjectRef<List<VodStream>>,
    api: XtreamApiService,
    user: String,
    pass: String,
) {
    // If "movies" is not in missing, nothing runs, and vc and vs keep whatever values they already
    // hold.
    if ("movies" in missing) {
        loadSection(failed, ticket, progressLock, completed, onProgress, missing, "movies") {
            loadVodCatalog(vc, vs, api, user, pass, ticket)
        }
    }
}
