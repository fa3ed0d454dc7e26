package com.dordeno.unitvpro

/**
 * Casts each element to String, so only use it on String collections.
 */
class EpisodePlaybackOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Non-numeric keys become 0, tying with "0" and sorting before positive numbers.
        val left = (a as String).toIntOrNull() ?: 0
        val right = (b as String).toIntOrNull() ?: 0
        return compareValues(left, right)
    }
}
