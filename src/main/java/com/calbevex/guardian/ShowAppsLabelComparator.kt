/*
 * Sorts pairs by their second element, ignoring case; that element must be a String, or the cast
 * throws.
 */
package com.calbevex.guardian

internal class ShowAppsLabelComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = run {
        val x = (a as Pair<*, *>).second as String
        val y = (b as Pair<*, *>).second as String
        compareValues(x.lowercase(), y.lowercase())
    }
}
