/*
 * Sets the phase label to "catalog", then runs the repository's sequential preload with a no-op
 * two-argument listener.
 */
package com.dordeno.unitvpro

import kotlin.jvm.internal.Ref

internal suspend fun prepareCatalogPhase(
    phase: Ref.ObjectRef<String>,
    repository: DataRepository,
    dns: String,
    user: String,
    pass: String,
) {
    phase.element = "catalog"
    repository.preloadAllDataSequentially(dns, user, pass) { _, _ -> }
}
