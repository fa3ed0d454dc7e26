package com.dordeno.unitvpro

class SeasonKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Non-numeric season keys sort after all numeric ones.
        val left = (a as String).toIntOrNull() ?: Int.MAX_VALUE
        val right = (b as String).toIntOrNull() ?: Int.MAX_VALUE
        // All non-numeric keys compare equal here, as do "01" and "1".
        return compareValues(left, right)
    }
}
