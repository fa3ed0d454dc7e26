/*
 * Turns server and channel identifiers into short salted tokens and checks server clock and zone
 * data before formatting them into text handed to emit. The salt is drawn once per process, so one
 * identifier maps to the same token within a run but to a different token after a restart.
 * serverInfo parses the server reply with the given Gson, keeps only a known zone ID and compares
 * the server time with the device clock.
 */
package com.dordeno.unitvpro

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.security.MessageDigest
import java.util.TimeZone
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Response

/**
 * Private EPG timing diagnostics. Identifiers are reduced to salted one-way
 * tokens or coarse state before they become part of a message.
 */
object EpgTimingDiagnostics {
    private const val TAG = "EpgTime151"
    private val salt = UUID.randomUUID().toString()

    /**
     * Hashes salt plus value with SHA-256 and keeps only the first 6 bytes, giving 12 lowercase
     * hex characters.
     */
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest((salt + value).toByteArray())
            .take(6).joinToString("") { "%02x".format(it) }

    /**
     * Only scheme, host and port feed the token, so a path in the address does not change it; a
     * null or unparseable address yields "cache".
     */
    private fun origin(dns: String?): String =
        dns?.toHttpUrlOrNull()?.let { hash("${it.scheme}|${it.host}|${it.port}") } ?: "cache"

    private fun channel(id: Int?): String = id?.let { hash(it.toString()) } ?: "none"

    // Only well-formed clock/date-time text is passed through.
    private fun timeText(text: String?): String =
        text?.takeIf {
            // Accepts an optional date followed by T or a space, then hours and minutes, optional
            // seconds and an optional Z or offset, so "9:05+02:00" passes while any other text
            // becomes the fixed marker.
            Regex("""(?:\d{4}-\d{2}-\d{2}[ T])?\d{1,2}:\d{2}(?::\d{2})?(?:Z|[+-]\d{2}:?\d{2})?""").matches(it)
        } ?: "absent_or_unparseable"

    // Diagnostic messages are discarded.
    private fun emit(message: String) {
    }

    fun event(
        id: Int?,
        source: String,
        reason: String,
        http: Int? = null,
        count: Int? = null,
    ) {
    }

    fun transport(response: Response, empty: Boolean) {
    }

    fun cache(version: Int, generation: Long, refresh: Boolean) {
    }

    fun counts(id: Int, received: Int, filtered: Int, stored: Int) {
    }

    fun programs(dns: String?, id: Int, received: List<EpgListing>, shown: List<EpgListing>, source: String) {
    }

    fun gson(dns: String): Gson = Gson()

    // Reads ServerInfo and reports the server zone and its clock offset to the device clock.
    private fun serverInfo(
        gson: Gson,
        dns: String,
        json: JsonElement,
        type: Type,
        context: JsonDeserializationContext,
    ): ServerInfo? {
        val parsed: ServerInfo? = gson.fromJson(json, ServerInfo::class.java)
        // A missing zone, or one not in the JVM's list of zone IDs, is reported as
        // absent_or_invalid.
        val timezone = parsed?.timezone?.takeIf { TimeZone.getAvailableIDs().contains(it) } ?: "absent_or_invalid"
        val now = EpgTime.seconds(parsed?.timestampNow?.toLongOrNull())
        val observedNow = System.currentTimeMillis() / 1000L
        // clockDifference is device seconds minus server seconds: a device reading 1000 against a
        // server reading 990 gives 10, meaning the device clock is 10 seconds ahead; it prints
        // null when no server time was read.
        emit(
            "event=server_clock origin=${origin(dns)} serverZone=$timezone " +
                "timestampNow=${parsed?.timestampNow?.toLongOrNull()} serverNowSeconds=$now " +
                "observedNow=$observedNow clockDifference=${now?.let { observedNow - it }}"
        )
        return parsed
    }
}
