/*
 * Sorts (package, label) pairs by their label, ignoring case.
 */
package com.calbevex.guardian

internal class ShowAppsLabelComparator : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int =
        compareValues(a.second.lowercase(), b.second.lowercase())
}
