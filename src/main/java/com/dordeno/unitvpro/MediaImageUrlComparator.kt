/*
 * Sorts streams so that those whose icon URL the activity accepts as usable come first.
 */
package com.dordeno.unitvpro

internal class MediaImageUrlComparator(private  val activity: MovieDetailsActivity): Comparator<VodStream> {
    override fun compare(
        o1: VodStream,
        o2: VodStream
    ): Int {
        // The arguments are swapped, so true sorts before false: a usable icon against an unusable
        // one returns -1.
        return compareValues(
            activity.hasUsableMediaImageUrl(o2.streamIcon),
            activity.hasUsableMediaImageUrl(o1.streamIcon)
        )
    }
}
