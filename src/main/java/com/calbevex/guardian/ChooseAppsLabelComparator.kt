/*
 * Orders app choices by label, ignoring case; any element that is not a Choice makes the cast
 * throw ClassCastException.
 */
package com.calbevex.guardian

internal class ChooseAppsLabelComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = run {
        val x = a as BlockEditActivity.Choice
        val y = b as BlockEditActivity.Choice
        compareValues(x.label.lowercase(), y.label.lowercase())
    }
}
