/*
 * Orders movie and series lists newest first by a server timestamp normalized to seconds, and
 * breaks ties by descending ID. For series, the key is the later of the lastModified and added
 * times.
 */
package com.dordeno.unitvpro

fun recentMoviesFirst(items: List<VodStream>): List<VodStream> {
    return items
        .map { it to parseServerTimestamp(it.added) }
        .sortedWith(
            compareByDescending<Pair<VodStream, Long>> { it.second }
                .thenByDescending { it.first.streamId }
        )
        .map { it.first }
}

fun recentSeriesFirst(items: List<SeriesStream>): List<SeriesStream> {
    return items
        .map { it to maxOf(parseServerTimestamp(it.lastModified), parseServerTimestamp(it.added)) }
        .sortedWith(
            compareByDescending<Pair<SeriesStream, Long>> { it.second }
                .thenByDescending { it.first.seriesId }
        )
        .map { it.first }
}

private fun parseServerTimestamp(value: String?): Long {
    val raw = value?.trim().orEmpty()
    if (raw.isBlank()) return 0L
    // Numbers above 9,999,999,999 are treated as milliseconds, so 1700000000000 becomes
    // 1700000000. Blank or non-numeric text yields 0 and sorts after every positive timestamp.
    raw.toLongOrNull()?.let { numeric ->
        // Valores em milissegundos são convertidos para segundos
        return if (numeric > 9_999_999_999L) numeric / 1000L else numeric
    }
    return 0L
}
