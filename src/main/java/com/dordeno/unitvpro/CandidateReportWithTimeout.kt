/*
 * Builds a coroutine block that reports an unconfirmed candidate as pending or failed within five
 * seconds, returning any error, including a timeout, as a failed Result.
 */
package com.dordeno.unitvpro

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

internal inline fun candidateReportWithTimeout(
    context: Context,
    candidate: DeviceCandidate,
    crossinline report: suspend (DeviceCandidate, String, String, String) -> CandidateResult,
    category: String
): suspend CoroutineScope.() -> Result<Unit> = {
    runCatching {
        withTimeout(5_000) { pendingOrFailedCandidate(context, candidate, report, category)() }
    }
}
