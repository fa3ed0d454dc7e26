package com.dordeno.unitvpro

// Sorts streams with a usable image URL first.
internal class StreamImageUsabilityComparator(
    private val activity: MovieDetailsActivity
) : Comparator<VodStream> {
    override fun compare(o1: VodStream, o2: VodStream) =
        compareValuesBy(o2, o1, {
            activity.hasUsableMediaImageUrl(it.streamIcon)
        })
}
