/*
 * Builds a step that sets the phase to confirmation and then makes sure the latest authorized
 * candidate is confirmed, reporting it with the given token if it is not yet confirmed.
 */
package com.dordeno.unitvpro

import android.content.Context
import kotlin.jvm.internal.Ref

internal inline fun confirmCandidate(
    phase: Ref.ObjectRef<String>,
    context: Context,
    candidate: DeviceCandidate,
    crossinline report: suspend (DeviceCandidate, String, String, String) -> CandidateResult
): suspend (String) -> Unit = { token ->
    phase.element = "confirmation"
    val latest = DeviceCandidateSession.latestAuthorized(context, candidate)
    if (latest.state != "confirmed") {
        val reported = report(latest, "confirmed", token, "")
        // A rejected report or a state other than confirmed throws, so the step only returns
        // normally once the candidate is confirmed.
        if (!reported.accepted || reported.state != "confirmed") {
            throw AccountChangedException()
        }
    }
}
