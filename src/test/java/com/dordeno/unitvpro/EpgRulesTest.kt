package com.dordeno.unitvpro

import java.util.Base64
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The EPG time, programme selection and live-marker rules the live screens rest on. */
class EpgRulesTest {
    private val now = 1_700_000_000L

    private fun prog(id: String, start: Long?, stop: Long?, startText: String = "", endText: String = "") =
        EpgListing(id = id, title = id, start = startText, end = endText, startTimestamp = start, stopTimestamp = stop)

    @Test
    fun epgTime() {
        // epoch seconds, or milliseconds from 1e11 on; zero and negatives are no time
        assertEquals(now, EpgTime.seconds(now))
        assertEquals(now, EpgTime.seconds(now * 1000L))
        assertNull(EpgTime.seconds(0L))
        // the timestamps win over the text; without them the text is read in the given zone
        assertEquals(now, EpgTime.start(prog("a", now, null, startText = "2001-01-01 00:00:00")))
        val utc = TimeZone.getTimeZone("UTC")
        assertEquals(1_704_103_200L, EpgTime.textSeconds("2024-01-01 10:00:00", zone = utc))
        assertNull(EpgTime.textSeconds("2024-13-01 10:00:00", zone = utc))
        // a bare clock end not after the start crosses midnight
        val start = EpgTime.textSeconds("2024-01-01 23:00:00")!!
        assertEquals(start + 2 * 3600L, EpgTime.stop(prog("b", null, null, "2024-01-01 23:00:00", "01:00")))
    }

    @Test
    fun programmeSelection() {
        val old = prog("old", now - 4 * 3600, now - 3 * 3600)
        val earlier = prog("earlier", now - 3600, now + 3600)
        val current = prog("current", now - 600, now + 600)
        val next = prog("next", now + 600, now + 1800)
        val later = prog("later", now + 1800, now + 3600)
        val normalized = EpgProgramSelection.normalize(listOf(later, next, current, old, earlier), now)
        // ended more than 2 h ago is dropped; the rest ordered by start
        assertEquals(listOf("earlier", "current", "next", "later"), normalized.map { it.id })
        // overlapping programmes: the latest start is the current one
        assertEquals("current", EpgProgramSelection.currentProgram(normalized, now)?.id)
        assertEquals("next", EpgProgramSelection.nextProgram(normalized, current, now)?.id)
        // the stop instant belongs to the next programme
        assertEquals("next", EpgProgramSelection.currentProgram(listOf(current, next), now + 600)?.id)
        // nothing airing: the first one still to start
        assertEquals(1, EpgProgramSelection.findCurrentOrNextIndex(listOf(old, next), now))
        assertEquals(-1, EpgProgramSelection.findCurrentIndex(listOf(old, next), now))
        // the refresh waits for the current programme's end (+1.5 s), within 10 s..max
        assertEquals(601_500L, EpgProgramSelection.nextLocalRefreshDelayMs(listOf(current), now, 900_000L))
        assertEquals(10_000L, EpgProgramSelection.nextLocalRefreshDelayMs(listOf(prog("x", now - 10, now + 1)), now, 900_000L))
    }

    @Test
    fun liveMarkerOnlyOnTheAiringRow() {
        val rows = listOf(prog("a", now - 1200, now - 600), prog("b", now - 600, now + 600), prog("c", now + 600, now + 1200))
        assertEquals(listOf(false, true, false), rows.indices.map { EpgLiveMarker.forRow(rows, it, now).visible })
        assertEquals("AO VIVO", EpgLiveMarker.forRow(rows, 1, now).text)
        assertFalse(EpgLiveMarker.forRow(rows, -1, now + 5000).visible)
    }

    @Test
    fun xtreamShortEpgTextAndSnapshotFormat() {
        val encoded = Base64.getEncoder().encodeToString("Jornal da Manhã".toByteArray())
        assertEquals("Jornal da Manhã", decodeXtreamShortEpgTextIfNeeded(encoded))
        // plain titles, digits and non-canonical Base64 stay as sent
        assertEquals("Notícias ao Vivo", decodeXtreamShortEpgTextIfNeeded("Notícias ao Vivo"))
        assertEquals("12345678", decodeXtreamShortEpgTextIfNeeded("12345678"))
        assertEquals("Automobilismo", decodeXtreamShortEpgTextIfNeeded("Automobilismo"))
        // a per-channel (table EPG) snapshot is written in format 5 and read back without a refresh
        val written = epgTextCacheFormatVersion("PER_EPG_ID", 3)
        assertTrue(EpgSnapshotPolicy.readable("PER_EPG_ID", written, 3))
        assertFalse(EpgSnapshotPolicy.needsRefresh("PER_EPG_ID", written, 3))
        assertTrue(EpgSnapshotPolicy.readable("GENERAL_XMLTV", epgTextCacheFormatVersion("GENERAL_XMLTV", 3), 3))
    }

    @Test
    fun undeclaredUtf8GuideIsReadAsUtf8WhenACharacterCrossesTheSampledPrefix() {
        val head = "<tv><programme channel=\"a\"><title>Notícias</title><desc>"
        val xml = (head + "x".repeat(8191 - head.toByteArray().size) + "ção</desc></programme></tv>").toByteArray()
        // the 8 KiB sample ends inside the two bytes of "ç"
        val (title, description) = EpgXmlEncoding.parseTextsForTest(xml, "text/xml").single()
        assertEquals("Notícias", title)
        assertEquals("ção", description.takeLast(3))
    }
}
