/*
 * Builds a step that reports the latest authorized candidate unless it is already confirmed. It
 * sends an empty token, with the state pending for network, timeout or cancelled categories and
 * failed for any other.
 */
package com.dordeno.unitvpro

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal inline fun pendingOrFailedCandidate(
    context: Context,
    candidate: DeviceCandidate,
    crossinline report: suspend (DeviceCandidate, String, String, String) -> CandidateResult,
    category: String
): suspend CoroutineScope.() -> Unit = {
    val latest = DeviceCandidateSession.latestAuthorized(context, candidate)
    if (latest.state != "confirmed") {
        report(
            latest,
            if (category in listOf("network", "timeout", "cancelled")) "pending" else "failed",
            "",
            category
        )
    }
}
