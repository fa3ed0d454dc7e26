/*
 * Refreshes the series catalog only when "series" is still pending, running loadSeriesCatalog
 * inside loadSection with the shared progress lock, counter and callback.
 */
package com.dordeno.unitvpro

import kotlin.jvm.internal.Ref

suspend fun refreshSeries(
    missing: Set<String>,
    failed: MutableSet<String>,
    ticket: AccountSession.Ticket,
    progressLock: Any,
    completed: Ref.IntRef,
    onProgress: (completed: Int, total: Int) -> Unit,
    sc: Ref.ObjectRef<List<Category>>,
    ss: Ref.ObjectRef<List<SeriesStream>>,
    api: XtreamApiService,
    user: String,
    pass: String,
    repository: DataRepository,
) {
    // If "series" is absent, sc and ss are left untouched and this function never calls
    // onProgress.
    if ("series" in missing) {
        loadSection(failed, ticket, progressLock, completed, onProgress, missing, "series") {
            loadSeriesCatalog(sc, ss, api, user, pass, ticket, repository)
        }
    }
}
