/*
 * Holds a readiness flag, the selected DNS, its source and an optional message.
 */
package com.dordeno.unitvpro

data class NetworkReadinessResult(
    val ready: Boolean,
    val selectedDns: String?,
    val source: NetworkReadinessSource,
    val message: String? = null
)
