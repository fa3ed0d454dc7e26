/*
 * Pairs an authorization decision with an optional response, null by default.
 */
package com.dordeno.unitvpro

data class MacAuthorizationEvaluation(
    val decision: MacAuthorizationDecision,
    val response: MacResponse? = null
)
