/*
 * Carries the result of detect: the declared header and XML charsets, the chosen charset, and
 * flags about the sampled bytes.
 */
package com.dordeno.unitvpro

internal data class EpgXmlEncodingInfo(
    val httpEncoding: String? = null,
    val xmlEncoding: String? = null,
    val effectiveEncoding: String = "UTF-8",
    val utf8PrefixValid: Boolean = true,
    val bomPresent: Boolean = false,
)
