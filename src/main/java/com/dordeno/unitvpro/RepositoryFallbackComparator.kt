/*
 * Sorts series with a usable cover image ahead of those without, by comparing the two flags in
 * swapped order.
 */
package com.dordeno.unitvpro

private class RepositoryFallbackComparator(private val activity: SeriesDetailsActivity) : Comparator<SeriesStream> {
    override fun compare(o1: SeriesStream, o2: SeriesStream): Int = compareValues(
        activity.hasUsableMediaImageUrl(o2.cover),
        activity.hasUsableMediaImageUrl(o1.cover)
    )
}
