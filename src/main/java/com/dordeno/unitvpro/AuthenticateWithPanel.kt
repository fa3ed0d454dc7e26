/*
 * Logs into an Xtream panel by capturing a session ticket and sending the credentials. The account
 * is accepted only when the panel reports auth "1", a matching or blank username, no past expiry
 * and an Active status, and the response is then published under that ticket.
 */
package com.dordeno.unitvpro

internal suspend fun DataRepository.authenticateWithPanel(
    dns: String,
    user: String,
    pass: String
): LoginResponse {
    val ticket = AccountSession.capture(
        UnitVApp.instance,
        dns,
        user,
        pass
    )
    AccountSession.trackPreparation(ticket)
    val response = requestXtreamAuthentication(dns, user, pass) {
        AccountSession.current(ticket)
    }
    val userInfo = response.userInfo!!
    // A blank username in the reply is accepted, but a different username fails authentication.
    if (userInfo.auth == "1" &&
        (userInfo.username.isNullOrBlank() || userInfo.username == user)
    ) {
        if (isPanelExpiryInPast(userInfo.expDate) ||
            userInfo.status.equals("Expired", ignoreCase = true)
        ) {
            throw AccountLoadException(AccountFailure.EXPIRED)
        }
        if (!userInfo.status.equals("Active", ignoreCase = true)) {
            throw AccountLoadException(AccountFailure.AUTHENTICATION)
        }
        return AccountSession.publish(ticket) { response }
    }
    throw AccountLoadException(AccountFailure.AUTHENTICATION)
}
