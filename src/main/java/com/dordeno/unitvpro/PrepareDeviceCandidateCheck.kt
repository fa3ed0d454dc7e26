/*
 * Marks the shared phase as "showcases" and runs the supplied preparation. It then fails with
 * INCOMPLETE_LIBRARY unless data is loaded and the catalog belongs to this dns and user.
 */
package com.dordeno.unitvpro

import kotlin.jvm.internal.Ref

internal class PrepareDeviceCandidateCheck(
    private val phase: Ref.ObjectRef<String>,
    private val prepare: suspend () -> Unit,
    private val dns: String,
    private val user: String
) {
    suspend operator fun invoke() {
        phase.element = "showcases"
        prepare()
        if (!DataHolder.isDataLoaded || !AccountSession.ownsCatalog(dns, user)) {
            throw AccountLoadException(AccountFailure.INCOMPLETE_LIBRARY)
        }
    }
}
