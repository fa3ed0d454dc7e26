/*
 * Turns raw EPG text into display text. The fallback is used when the input is null, blank, or
 * sanitizes to blank.
 */
package com.dordeno.unitvpro

internal object EpgTextTransform {

    fun decodeDisplay(
        value: String?,
        fallback: String
    ): String = value
        ?.takeIf { it.isNotBlank() }
        ?.let(EpgXmlEncoding::sanitizeText)
        ?.takeIf { it.isNotBlank() }
        ?: fallback

    /**
     * The fallback applies only when the decoder returns null.
     */
    fun decodeJsonFallback(
        value: String?,
        fallback: String
    ): String = decodeXtreamShortEpgTextIfNeeded(value) ?: fallback
}
