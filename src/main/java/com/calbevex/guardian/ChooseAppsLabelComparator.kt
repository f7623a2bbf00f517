/*
 * Orders app choices by label, ignoring case.
 */
package com.calbevex.guardian

internal class ChooseAppsLabelComparator : Comparator<BlockEditActivity.Choice> {
    override fun compare(a: BlockEditActivity.Choice, b: BlockEditActivity.Choice): Int =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
