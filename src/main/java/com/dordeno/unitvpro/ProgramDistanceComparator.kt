/*
 * Orders EPG listings by how far their start lies from now, in either direction; a listing without
 * a start counts as distance zero.
 */
package com.dordeno.unitvpro

import kotlin.math.abs

class ProgramDistanceComparator(
    private val now: Long,
) : Comparator<EpgListing> {
    override fun compare(left: EpgListing, right: EpgListing): Int = compareValues(
        abs((EpgTime.start(left) ?: now) - now),
        abs((EpgTime.start(right) ?: now) - now),
    )
}
