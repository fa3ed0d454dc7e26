/*
 * Runs the supplied preparation step under the "showcases" phase label, then throws unless data is
 * loaded and the session owns this catalog.
 */
package com.dordeno.unitvpro

import kotlin.jvm.internal.Ref

internal suspend fun awaitShowcasesPhase(
    phase: Ref.ObjectRef<String>,
    prepare: suspend () -> Unit,
    dns: String,
    user: String,
) {
    phase.element = "showcases"
    prepare()
    if (!DataHolder.isDataLoaded || !AccountSession.ownsCatalog(dns, user)) {
        throw AccountLoadException(AccountFailure.INCOMPLETE_LIBRARY)
    }
}
