package com.dordeno.unitvpro

import kotlin.math.abs

class ProgramDistanceComparator<T>(
    private val now: Long,
) : Comparator<T> {
    /**
     * A listing with no start counts as distance zero and sorts first.
     */
    override fun compare(left: T, right: T): Int = compareValues(
        abs((EpgTime.start(left as EpgListing) ?: now) - now),
        abs((EpgTime.start(right as EpgListing) ?: now) - now),
    )
}
