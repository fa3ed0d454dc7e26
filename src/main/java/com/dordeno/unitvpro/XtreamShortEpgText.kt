/*
 * Decodes EPG titles and descriptions that arrive Base64-encoded and leaves other text unchanged.
 * decodeXtreamShortEpgTextIfNeeded accepts a value only if it has a strict Base64 shape,
 * re-encodes to the same string, decodes as strict UTF-8 and passes isReadableShortEpgText. Any
 * failure returns the original input, untrimmed. The normalize functions apply this check to
 * listings and responses.
 */
package com.dordeno.unitvpro

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import okio.ByteString.Companion.decodeBase64

fun decodeXtreamShortEpgTextIfNeeded(value: String?): String? {
    if (value.isNullOrEmpty()) return value
    val trimmed = value.trim(' ', '\n', '\r', '\t')
    if (trimmed.length < 6) return value
    // Purely numeric values are never treated as Base64.
    val looksLikeBase64 = !trimmed.all { it in '0'..'9' } &&
        trimmed.matches(Regex("[A-Za-z0-9+/]+={0,2}"))
    if (!looksLikeBase64) return value

    val withoutTrailingPadding = trimmed.trimEnd('=')
    // A length of 1 mod 4 can't be valid Base64. Otherwise padding is restored; for example, 7
    // characters get (4 - 3) % 4 = 1 '='.
    if (withoutTrailingPadding.length % 4 == 1) return value
    val paddingLength = (4 - (withoutTrailingPadding.length % 4)) % 4
    val base64 = withoutTrailingPadding + "=".repeat(paddingLength)
    // Any padding already present must match the computed padding exactly.
    if (trimmed.contains('=') && trimmed != base64) return value

    return runCatching {
        val decoded = base64.decodeBase64() ?: return@runCatching value
        // Re-encoding must return the same string, which rejects inputs whose unused trailing bits
        // are not zero.
        if (decoded.base64() != base64) return@runCatching value
        // With REPORT, invalid UTF-8 throws, and runCatching then returns the original value.
        val decodedText = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(decoded.toByteArray()))
            .toString()
        if (isReadableShortEpgText(decodedText)) decodedText else value
    }.getOrDefault(value)
}

private fun isReadableShortEpgText(text: String): Boolean {
    // Text must contain at least one letter. It must also have no replacement, control (other than
    // tab, newline and carriage return), unassigned, private-use, surrogate or format characters.
    if (text.isBlank() || text.none { it.isLetter() }) return false
    var index = 0
    while (index < text.length) {
        val codePoint = text.codePointAt(index)
        val type = Character.getType(codePoint)
        if (codePoint == 0xFFFD ||
            (Character.isISOControl(codePoint) && codePoint !in listOf('\t'.code, '\n'.code, '\r'.code)) ||
            type == Character.UNASSIGNED.toInt() ||
            type == Character.PRIVATE_USE.toInt() ||
            type == Character.SURROGATE.toInt() ||
            type == Character.FORMAT.toInt()
        ) return false
        index += Character.charCount(codePoint)
    }
    return true
}

fun normalizeXtreamShortEpgListing(item: EpgListing): EpgListing = item.copy(
    title = decodeXtreamShortEpgTextIfNeeded(item.title),
    description = decodeXtreamShortEpgTextIfNeeded(item.description),
)

/**
 * A null response, or a null listing list, stays null.
 */
fun normalizeXtreamShortEpgResponse(response: ShortEpgResponse?): ShortEpgResponse? =
    response?.copy(epgListings = response.epgListings?.map { normalizeXtreamShortEpgListing(it) })

/**
 * Source "PER_EPG_ID" gets a fixed version that does not depend on xmlFormatVersion.
 */
fun epgTextCacheFormatVersion(source: String, xmlFormatVersion: Int): Int =
    if (source == "PER_EPG_ID") 5 else xmlFormatVersion
