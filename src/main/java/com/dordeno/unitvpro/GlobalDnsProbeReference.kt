/*
 * Wraps a bound reference to DataRepository.probeGlobalDns, with arity 4 for three strings plus
 * the continuation. Invoking it forwards dns, username and password to the repository held as the
 * receiver.
 */
package com.dordeno.unitvpro

import kotlin.jvm.internal.FunctionReferenceImpl

internal class GlobalDnsProbeReference(
    repository: DataRepository,
) : FunctionReferenceImpl(
    4,
    repository,
    DataRepository::class.java,
    "probeGlobalDns",
    "probeGlobalDns\$app_release(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
) {
    suspend operator fun invoke(
        dns: String,
        username: String,
        password: String,
    ): LoginResponse = (receiver as DataRepository).probeGlobalDns(dns, username, password)
}
