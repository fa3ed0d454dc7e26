package com.dordeno.unitvpro

internal suspend fun DataRepository.authenticateWithPanel(
    dns: String,
    user: String,
    pass: String
): LoginResponse {
    val ticket = com.dordeno.unitvpro.AccountSession.capture(
        com.dordeno.unitvpro.UnitVApp.instance,
        dns,
        user,
        pass
    )
    com.dordeno.unitvpro.AccountSession.trackPreparation(ticket)
    val response = requestXtreamAuthentication(dns, user, pass) {
        com.dordeno.unitvpro.AccountSession.current(ticket)
    }
    val userInfo = response.userInfo!!
    // A blank username from the panel is accepted. Otherwise it must match the user that was sent.
    if (userInfo.auth == "1" &&
        (userInfo.username.isNullOrBlank() || userInfo.username == user)
    ) {
        // Expiry is checked before status, so an expired account reports EXPIRED rather than
        // AUTHENTICATION.
        if (isPanelExpiryInPast(userInfo.expDate) ||
            userInfo.status.equals("Expired", ignoreCase = true)
        ) {
            throw AccountLoadException(AccountFailure.EXPIRED)
        }
        if (!userInfo.status.equals("Active", ignoreCase = true)) {
            throw AccountLoadException(AccountFailure.AUTHENTICATION)
        }
        // The response is published under the ticket captured for these credentials.
        return com.dordeno.unitvpro.AccountSession.publish(ticket) { response }
    }
    throw AccountLoadException(AccountFailure.AUTHENTICATION)
}
