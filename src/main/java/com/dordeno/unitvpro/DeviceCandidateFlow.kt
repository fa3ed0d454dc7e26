/*
 * Runs the login sequence for one device candidate: authenticate, validate the returned user info,
 * then run catalog, prepare, an optional confirm and finish. `current` is checked before and after
 * each suspending step, so a switched account stops the flow with AccountChangedException. Each
 * rejected field throws AccountLoadException with its own AccountFailure. The expiry value
 * computed by ExpirySyncPolicy is handed to both confirm and finish.
 */
package com.dordeno.unitvpro

object DeviceCandidateFlow {

    suspend fun run(
        candidate: DeviceCandidate,
        current: () -> Boolean,
        authenticate: suspend () -> LoginResponse,
        catalog: suspend () -> Unit,
        prepare: suspend () -> Unit,
        confirm: suspend (String) -> Unit,
        finish: (String) -> Unit
    ) {
        // Aborts the flow once the active account has changed.
        fun require() {
            if (!current()) {
                throw AccountChangedException()
            }
        }

        require()

        // A response without userInfo counts as INVALID_RESPONSE, not as an authentication
        // failure.
        val info = authenticate().userInfo
            ?: throw AccountLoadException(
                AccountFailure.INVALID_RESPONSE
            )

        require()

        if (info.auth != "1") {
            throw AccountLoadException(
                AccountFailure.AUTHENTICATION
            )
        }

        // An absent or blank username is accepted; only a non-empty one that differs from the
        // candidate's username is rejected.
        val username = info.username.orEmpty()

        if (
            username.isNotEmpty() &&
            username != candidate.username
        ) {
            throw AccountLoadException(
                AccountFailure.AUTHENTICATION
            )
        }

        // Expiry is tested before status, so an "Expired" status or a past date yields EXPIRED
        // rather than the generic AUTHENTICATION thrown below.
        if (
            isPanelExpiryInPast(
                info.expDate
            ) || info.status.equals(
                "Expired",
                true
            )
        ) {
            throw AccountLoadException(
                AccountFailure.EXPIRED
            )
        }

        if (
            !info.status.equals(
                "Active",
                true
            )
        ) {
            throw AccountLoadException(
                AccountFailure.AUTHENTICATION
            )
        }

        val expiry =
            ExpirySyncPolicy.seconds(
                info.expDate
            )

        // A null, blank or "0" expDate is allowed; any other value that ExpirySyncPolicy cannot
        // turn into a non-empty result is INVALID_RESPONSE.
        if (
            !info.expDate.isNullOrBlank() &&
            info.expDate != "0" &&
            expiry.isNullOrEmpty()
        ) {
            throw AccountLoadException(
                AccountFailure.INVALID_RESPONSE
            )
        }

        catalog()

        require()

        prepare()

        require()

        // An already confirmed candidate skips confirm but still reaches finish.
        if (
            candidate.state != "confirmed"
        ) {
            confirm(expiry.orEmpty())
        }

        require()

        finish(expiry.orEmpty())
    }
}
