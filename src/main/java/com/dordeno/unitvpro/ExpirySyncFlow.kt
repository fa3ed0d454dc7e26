/*
 * Reconciles a stored expiry with the provider's and returns a status string. When a panel expiry
 * already parses and no authenticated report forces a refresh, it stops early; otherwise it
 * authenticates, sends the provider expiry, then saves the server's value.
 */
package com.dordeno.unitvpro

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal object ExpirySyncFlow {
    suspend fun run(
        panelExpiry: String?,
        current: () -> Boolean,
        authenticate: suspend () -> LoginResponse,
        send: suspend (String) -> ExpirySyncResponse?,
        save: (String) -> Unit,
        reportAuthenticated: Boolean = false
    ): String {
        if (!reportAuthenticated && ExpirySyncPolicy.seconds(panelExpiry) != null) {
            return "fast_path"
        }
        // Cancellation and identity are rechecked after each suspending call, so a changed
        // identity stops the flow before anything is saved.
        currentCoroutineContext().ensureActive()
        if (!current()) return "stale_identity"
        val providerExpiry = ExpirySyncPolicy.providerExpiry(authenticate()) ?: return "provider_invalid"
        currentCoroutineContext().ensureActive()
        if (!current()) return "stale_identity"
        val response = send(providerExpiry) ?: return "sync_failed"
        currentCoroutineContext().ensureActive()
        if (!current()) return "stale_identity"
        val acceptedExpiry = ExpirySyncPolicy.seconds(response.expiryDate)
        // Saving requires acceptance, a matching identity and a parsable returned expiry.
        if (response.accepted && response.identityMatch && acceptedExpiry != null) {
            save(acceptedExpiry)
            return "updated"
        }
        return "rejected"
    }
}
