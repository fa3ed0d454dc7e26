/*
 * Normalizes EPG listing times to epoch seconds. Numeric timestamps are preferred. Otherwise the
 * text is parsed either as a clock time pinned to an anchor day or as one of several full
 * date-time patterns. stop anchors end text to the parsed start and moves clock-only ends that do
 * not follow the start forward one day.
 */
package com.dordeno.unitvpro

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

internal object EpgTime {
    /**
     * Non-positive values give null. Values at or above 1e11 are treated as milliseconds, so
     * 1_700_000_000_000 becomes 1_700_000_000. Results past the upper bound are rejected.
     */
    fun seconds(timestamp: Long?): Long? = timestamp
        ?.takeIf { it > 0L }
        ?.let { value ->
            if (value >= 100_000_000_000L) value / 1000L else value
        }
        ?.takeIf { it <= 253_402_300_799L }

    /**
     * A valid numeric startTimestamp wins; the text start is parsed only when that timestamp is
     * missing or rejected.
     */
    fun start(item: EpgListing): Long? =
        seconds(item.startTimestamp) ?: textSeconds(item.start)

    fun stop(
        item: EpgListing
    ): Long? {
        val explicitStop = seconds(
            item.stopTimestamp
        )

        if (explicitStop != null) {
            return explicitStop
        }

        val startSec = start(item)

        // End text is anchored to the start's day, so "01:00" first lands on the same calendar day
        // as the start.
        val parsedStop = textSeconds(
            value = item.end,
            anchor = startSec
        )?.let { textStop ->
            if (
                startSec == null ||
                textStop > startSec ||
                item.end?.matches(
                    Regex("""\d{1,2}:\d{2}(?::\d{2})?""")
                ) != true
            ) {
                // The parsed stop is kept when there is no start, when it already follows the
                // start, or when the end was not a clock-only time.
                return textStop
            }

            // A clock-only end at or before the start crosses midnight. For example, a start at
            // 23:00 with an end of 01:00 moves the end one day ahead.
            Calendar.getInstance().apply {
                timeInMillis = textStop * 1000L
                add(Calendar.DAY_OF_MONTH, 1)
            }.timeInMillis / 1000L
        }

        return parsedStop
    }

    fun textSeconds(
        value: String?,
        anchor: Long? = null,
        zone: TimeZone = TimeZone.getDefault()
    ): Long? = value
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.let { text ->
            if (
                text.matches(
                    Regex("""\d{1,2}:\d{2}(?::\d{2})?""")
                )
            ) {
                // The regex guarantees two or three numeric parts, so toInt and the destructuring
                // cannot fail here.
                val parts = text.split(':').map(String::toInt)
                val (hour, minute) = parts
                val second = parts.getOrElse(2) { 0 }
                // Values such as 25:00 or 12:60 are rejected instead of letting Calendar roll them
                // over.
                if (
                    hour !in 0..23 ||
                    minute !in 0..59 ||
                    second !in 0..59
                ) {
                    return@let null
                }
                // Replaces the time of day on the anchor's date in the given zone. The anchor is
                // in seconds; without one, the current day is used.
                val anchored = Calendar.getInstance(zone).apply {
                    timeInMillis = (
                        anchor ?: System.currentTimeMillis() / 1000L
                        ) * 1000L
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, second)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis / 1000L
                anchored
            } else {
                // Patterns are tried in order, offset-bearing ones first, and the first full match
                // wins. Patterns without an offset are read in the given zone.
                listOf(
                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                    "yyyy-MM-dd HH:mm:ssXXX",
                    "yyyy-MM-dd'T'HH:mm:ss",
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy-MM-dd HH:mm"
                ).firstNotNullOfOrNull { pattern ->
                    // Only accept a pattern that consumes the whole text
                    val position = ParsePosition(0)
                    // Each attempt builds its own SimpleDateFormat, which keeps mutable
                    // per-instance state.
                    SimpleDateFormat(
                        pattern,
                        Locale.US
                    ).apply {
                        // Strict parsing rejects out-of-range fields such as month 13 instead of
                        // rolling them over.
                        isLenient = false
                        timeZone = zone
                    }.parse(text, position)
                        ?.takeIf {
                            position.index == text.length
                        }?.time?.div(1000L)
                }
            }
        }
}
