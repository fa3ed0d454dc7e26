/*
 * Bounds one section refresh, so a stalled fetch ends with TimeoutCancellationException.
 */
package com.dordeno.unitvpro

import kotlinx.coroutines.withTimeout

/** Refreshes one media section within a 240-second timeout. */
internal suspend fun DataRepository.refreshMediaSection(
    dns: String,
    user: String,
    pass: String,
    seriesOnly: Boolean
) {
    // this@refreshMediaSection names the receiving repository, not the timeout scope.
    withTimeout(240_000L) {
        RefreshMediaSectionBlock(dns, user, pass, this@refreshMediaSection, seriesOnly).run()
    }
}
