package com.dordeno.unitvpro

class SuggestedRepositoryFallbackComparator<T>(
    private val activity: SeriesDetailsActivity,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aHasArt = activity.hasUsableMediaImageUrl((a as SeriesStream).cover)
        val bHasArt = activity.hasUsableMediaImageUrl((b as SeriesStream).cover)
        // Arguments are swapped, so items whose cover passes hasUsableMediaImageUrl sort first.
        return compareValues(bHasArt, aHasArt)
    }
}
