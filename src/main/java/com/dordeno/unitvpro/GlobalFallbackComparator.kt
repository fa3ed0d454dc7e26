/*
 * Places series whose cover passes the usable-image check first; two series with the same result
 * compare as equal.
 */
package com.dordeno.unitvpro

private class GlobalFallbackComparator(private val activity: SeriesDetailsActivity) : Comparator<SeriesStream> {
    override fun compare(o1: SeriesStream, o2: SeriesStream): Int = compareValues(
        activity.hasUsableMediaImageUrl(o2.cover),
        activity.hasUsableMediaImageUrl(o1.cover)
    )
}
