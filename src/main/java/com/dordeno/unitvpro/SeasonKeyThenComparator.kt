package com.dordeno.unitvpro

class SeasonKeyThenComparator<T>(
    private val primary: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = primary.compare(a, b)
        return if (primaryResult != 0) {
            primaryResult
        } else {
            // Only primary ties reach here; they fall back to lexicographic string order.
            compareValues(a as String, b as String)
        }
    }
}
