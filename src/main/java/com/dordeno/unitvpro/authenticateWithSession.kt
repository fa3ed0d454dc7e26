/*
 * Logs in to the Xtream server under a captured account ticket, rejects inactive users, then
 * returns the response through the ticket's publish step.
 */
package com.dordeno.unitvpro

suspend fun DataRepository.authenticateWithSession(dns: String, user: String, pass: String): LoginResponse {
    val app = UnitVApp.instance
    val ticket = AccountSession.capture(app, dns, user, pass)
    AccountSession.trackPreparation(ticket)
    val response = requestXtreamAuthentication(dns, user, pass) { AccountSession.current(ticket) }
    requireActivePlaylistUser(response, user)
    return AccountSession.publish(ticket) { response }
}
