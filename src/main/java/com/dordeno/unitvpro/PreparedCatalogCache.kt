/*
 * Stores a fully prepared showcase catalog on disk under a 64-hex key and restores it later, with
 * a SharedPreferences manifest recording which keys hold a current-format file. write serializes a
 * versioned header, the raw catalog snapshot and the prepared lists into a length-prefixed binary
 * layout, appends a CRC32 and commits through AtomicFile before marking the key in the manifest,
 * then trims older files. read trusts a key only when the manifest and the file agree, verifies
 * the checksum over the whole file, rewinds and parses the same layout, and turns any failure into
 * a dropped manifest entry and a null result. Every public entry point is synchronized on the
 * object, so manifest and directory changes never interleave.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.os.Build
import android.util.AtomicFile
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.CRC32
import java.util.zip.CheckedOutputStream

object PreparedCatalogCache {
    private const val PREFS = "prepared_catalog_manifest"
    /**
     * Upper bound for a single file on read and for the combined size that trim keeps.
     */
    private const val MAX_BYTES = 256L * 1024L * 1024L
    /**
     * Stored both as the manifest value and as the file's first int; changing it makes has() and
     * read reject every existing file.
     */
    private const val VERSION = 1

    private fun directory(context: Context) = File(context.cacheDir, "prepared_catalogs")

    internal fun file(context: Context, key: String): File {
        // Only 64 lowercase hex characters pass, so a key never adds path separators or dots to
        // the file name, and trim can map file names straight back to manifest keys.
        require(key.matches(Regex("[a-f0-9]{64}")))
        return File(directory(context), "$key.bin")
    }

    @Synchronized
    fun invalidate(context: Context, key: String) {
        // commit is synchronous and check throws when it returns false, so callers learn that the
        // entry was not removed.
        check(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(key).commit()
        )
    }

    @Synchronized
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        // The manifest is cleared first, so a file left behind by a failed delete has no entry and
        // has() reports it absent.
        directory(context).listFiles()?.forEach { it.delete() }
    }

    @Synchronized
    fun has(context: Context, key: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing entry reads as 0, which never equals VERSION, and a listed key whose file is
        // gone also counts as absent.
        return prefs.getInt(key, 0) == VERSION && file(context, key).isFile
    }

    @Synchronized
    fun write(context: Context, key: String, prepared: TabShowcasePreparer.Prepared) {
        // Only complete snapshots are cached; read rebuilds the source with fromCache set to false.
        require(prepared.source.unavailableSections.isEmpty())
        val target = file(context, key)
        // The result is ignored; a directory that cannot be created surfaces as a failure from
        // startWrite.
        target.parentFile?.mkdirs()
        val atomic = AtomicFile(target)
        val stream = atomic.startWrite()
        try {
            val crc = CRC32()
            // Buffering sits above the checksum stream, so bytes reach the CRC only when they are
            // flushed.
            val output = DataOutputStream(
                BufferedOutputStream(CheckedOutputStream(stream, crc))
            )
            output.writeInt(VERSION)
            string(output, key)
            // read rejects the file when this flag differs from the device's current value.
            output.writeBoolean(legacyProfile())
            output.writeLong(prepared.animeRotationBucket)
            val source = prepared.source
            categories(output, source.liveCategories)
            categories(output, source.vodCategories)
            categories(output, source.seriesCategories)
            lives(output, source.liveStreams)
            movies(output, source.vodStreams)
            series(output, source.seriesStreams)
            movies(output, prepared.movies)
            series(output, prepared.series)
            series(output, prepared.anime)
            movies(output, prepared.kids)
            movies(output, prepared.highlights)
            movies(output, prepared.explore)
            series(output, prepared.exploreSeries)
            series(output, prepared.highlightsSeries)
            // Pushes every buffered byte through the CRC before its value is taken; without it the
            // stored checksum would miss the tail of the body.
            output.flush()
            output.writeLong(crc.value)
            output.flush()
            // Replaces the target atomically, and the manifest is updated only after this, so
            // has() never points at a half-written file.
            atomic.finishWrite(stream)
            check(
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt(key, VERSION).commit()
            )
            trim(context, target)
        } catch (error: Exception) {
            // Discards the temporary write so that any previous file for this key stays intact.
            atomic.failWrite(stream)
            throw error
        }
    }

    @Synchronized
    fun read(
        context: Context,
        key: String,
        ticket: AccountSession.Ticket,
    ): TabShowcasePreparer.Prepared? {
        if (!has(context, key)) return null
        return try {
            val target = file(context, key)
            // Empty or oversized files are rejected before any bytes are read.
            require(target.length() in 1L..MAX_BYTES)
            AtomicFile(target).openRead().use { stream ->
                val checksum = verifyChecksum(stream, target.length())
                // verifyChecksum consumed the whole file, so the stream is rewound to parse from
                // the first byte.
                stream.channel.position(0)
                val input = DataInputStream(BufferedInputStream(stream))
                require(
                    input.readInt() == VERSION &&
                        string(input) == key &&
                        input.readBoolean() == legacyProfile()
                )
                val rotation = input.readLong()
                val liveCategories = categories(input)
                val vodCategories = categories(input)
                val seriesCategories = categories(input)
                val liveStreams = lives(input)
                val vodStreams = movies(input)
                val seriesStreams = series(input)
                // A snapshot with no live, movie or series entries is treated as unusable and ends
                // in the catch below.
                require(liveStreams.isNotEmpty() || vodStreams.isNotEmpty() || seriesStreams.isNotEmpty())
                val source = DataRepository.CatalogRefreshSnapshot(
                    liveCategories = liveCategories,
                    vodCategories = vodCategories,
                    seriesCategories = seriesCategories,
                    liveStreams = liveStreams,
                    vodStreams = vodStreams,
                    seriesStreams = seriesStreams,
                    liveStartupSnapshot = LiveStartupSnapshotBuilder.build(
                        liveCategories,
                        liveStreams
                    ),
                    ticket = ticket,
                    fromCache = false
                )
                // The small maximum counts bound each prepared list; a larger stored count throws
                // and drops the entry.
                val movies = movies(input, 12)
                val series = series(input, 12)
                val anime = series(input, 4)
                val kids = movies(input, 6)
                val highlights = movies(input, 6)
                val explore = movies(input, 6)
                val exploreSeries = series(input, 6)
                val highlightsSeries = series(input, 6)
                // The trailing long must equal the checksum already verified and be the last data,
                // so any drift between the written and the read layout fails here.
                require(input.readLong() == checksum && input.read() == -1)
                // Counts ten-minute buckets since the epoch.
                val refreshIndex = System.currentTimeMillis() / 600_000L
                val uniqueAnime = anime.distinctBy { it.seriesId }
                // Fill the original slot count from the deduplicated list: the first pass is
                // rotated by the current ten-minute bucket, any overflow by the stored bucket only.
                val rotatedAnime = if (uniqueAnime.isEmpty()) {
                    emptyList()
                } else {
                    // Example: refreshIndex 1000, rotation 998 and three unique series give start
                    // 2, so the first three slots take indexes 2, 0, 1; altStart is floorMod(-998,
                    // 3) = 1, so a fourth slot takes index 1.
                    val start = Math.floorMod(refreshIndex - rotation, uniqueAnime.size.toLong()).toInt()
                    val altStart = Math.floorMod(-rotation, uniqueAnime.size.toLong()).toInt()
                    anime.mapIndexed { index, _ ->
                        if (index < uniqueAnime.size) {
                            uniqueAnime[(index + start) % uniqueAnime.size]
                        } else {
                            val altIndex = (index - uniqueAnime.size + altStart) % uniqueAnime.size
                            uniqueAnime[altIndex]
                        }
                    }
                }
                TabShowcasePreparer.Prepared(
                    source,
                    movies,
                    series,
                    rotatedAnime,
                    kids,
                    highlights,
                    explore,
                    exploreSeries,
                    highlightsSeries,
                    refreshIndex
                )
            }
        } catch (error: Exception) {
            // Any parse, checksum or I/O failure removes the manifest entry so later has() calls
            // skip this file; an error from that removal is ignored and null is returned either
            // way.
            runCatching { invalidate(context, key) }
            null
        }
    }

    // The last eight bytes hold the CRC32 of everything before them.
    private fun verifyChecksum(
        input: FileInputStream,
        length: Long,
    ): Long {
        require(length >= Long.SIZE_BYTES)
        val crc = CRC32()
        val buffer = ByteArray(32 * 1024)
        // Only the body before the trailing eight-byte checksum is hashed, in reads capped at the
        // 32 KiB buffer.
        var remaining = length - Long.SIZE_BYTES
        while (remaining > 0) {
            val read = input.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
            // A read of -1 means the file is shorter than its reported length.
            require(read > 0)
            crc.update(buffer, 0, read)
            remaining -= read
        }
        val expected = DataInputStream(input).readLong()
        // The file must end right after the stored checksum.
        require(expected == crc.value && input.read() == -1)
        return crc.value
    }

    /**
     * The flag is computed afresh from build properties on every call.
     */
    private fun legacyProfile(): Boolean = SearchImageCompat.isLegacyLowEndDevice(
        Build.VERSION.SDK_INT,
        Build.MANUFACTURER,
        Build.MODEL,
        Build.HARDWARE,
        Build.BOARD
    )

    /**
     * Visits the other .bin files newest first by modification time; the running total starts with
     * the kept file and adds each visited file's size, and a file is deleted with its manifest
     * entry once it is the eighth other file or later (index + 2 > 8 means index of at least 7) or
     * the total passes MAX_BYTES. Deleted sizes stay in the total, so once the byte limit is
     * crossed every older file goes too.
     */
    private fun trim(context: Context, keep: File) {
        val files = directory(context).listFiles()?.filter { it.extension == "bin" }
            ?.sortedByDescending { it.lastModified() }.orEmpty()
        var total = keep.length()
        files.filter { it != keep }.forEachIndexed { index, file ->
            total += file.length()
            if (index + 2 > 8 || total > MAX_BYTES) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove(file.nameWithoutExtension).apply()
                file.delete()
            }
        }
    }

    private fun string(output: DataOutputStream, value: String?) {
        // -1 marks null; otherwise an int byte count precedes the UTF-8 bytes, so "ab" takes the
        // length 2 plus two bytes, six bytes in all.
        if (value == null) return output.writeInt(-1)
        val bytes = value.toByteArray(Charsets.UTF_8)
        require(bytes.size <= 8 * 1024 * 1024)
        output.writeInt(bytes.size)
        output.write(bytes)
    }

    private fun string(input: DataInputStream): String? {
        val length = input.readInt()
        if (length == -1) return null
        // Any other negative length or one over 8 MiB is rejected before the array is allocated.
        require(length in 0..8 * 1024 * 1024)
        return ByteArray(length).also(input::readFully).toString(Charsets.UTF_8)
    }

    private fun strings(output: DataOutputStream, values: List<String?>?) {
        if (values == null) return output.writeInt(-1)
        output.writeInt(values.size)
        values.forEach { string(output, it) }
    }

    private fun strings(input: DataInputStream): List<String>? {
        val count = input.readInt()
        if (count == -1) return null
        // On read a list holds at most 1,000 entries and every element must be non-null.
        require(count in 0..1_000)
        return List(count) { requireNotNull(string(input)) }
    }

    /**
     * Bounds a count before List allocates, so a corrupted count cannot request a huge list.
     */
    private fun count(input: DataInputStream, max: Int = 1_000_000): Int =
        input.readInt().also { require(it in 0..max) }

    private fun categories(output: DataOutputStream, values: List<Category>) {
        output.writeInt(values.size)
        values.forEach {
            string(output, it.categoryId)
            string(output, it.categoryName)
        }
    }

    private fun categories(input: DataInputStream): List<Category> =
        List(count(input, 100_000)) { Category(requireNotNull(string(input)), string(input)) }

    private fun lives(output: DataOutputStream, values: List<LiveStream>) {
        output.writeInt(values.size)
        values.forEach {
            string(output, it.name)
            output.writeInt(it.streamId)
            string(output, it.streamIcon)
            string(output, it.epgChannelId)
            string(output, it.categoryId)
        }
    }

    /**
     * Fields are read in exactly the order that lives(output) writes them.
     */
    private fun lives(input: DataInputStream): List<LiveStream> =
        List(count(input)) {
            LiveStream(
                string(input), input.readInt(), string(input), string(input),
                string(input)
            )
        }

    private fun movies(output: DataOutputStream, values: List<VodStream>) {
        output.writeInt(values.size)
        values.forEach {
            string(output, it.name); output.writeInt(it.streamId); string(output, it.streamIcon)
            strings(output, it.backdropPath); string(output, it.containerExtension)
            string(output, it.categoryId); string(output, it.added)
        }
    }

    /**
     * max defaults to one million; read passes smaller limits for the prepared lists.
     */
    private fun movies(input: DataInputStream, max: Int = 1_000_000): List<VodStream> =
        List(count(input, max)) {
            VodStream(
                string(input), input.readInt(), string(input), strings(input),
                string(input), string(input), string(input)
            )
        }

    private fun series(output: DataOutputStream, values: List<SeriesStream>) {
        output.writeInt(values.size)
        values.forEach {
            string(output, it.name); output.writeInt(it.seriesId); string(output, it.cover)
            strings(output, it.backdropPath); string(output, it.categoryId)
            string(output, it.categoryName); string(output, it.added)
            string(output, it.lastModified)
        }
    }

    /**
     * Reads the eight fields in the order series(output) writes them, with the same default limit
     * as movies.
     */
    private fun series(input: DataInputStream, max: Int = 1_000_000): List<SeriesStream> =
        List(count(input, max)) {
            SeriesStream(
                string(input), input.readInt(), string(input), strings(input),
                string(input), string(input), string(input), string(input)
            )
        }
}
