/*
 * Exposes the repository's global DNS probe as a suspend function of DNS, user and password.
 */
package com.dordeno.unitvpro

internal class GlobalDnsProbe(private val receiver: DataRepository) :
    suspend (String, String, String) -> LoginResponse {
    override suspend operator fun invoke(dns: String, user: String, pass: String): LoginResponse =
        receiver.probeGlobalDns(dns, user, pass)
}
