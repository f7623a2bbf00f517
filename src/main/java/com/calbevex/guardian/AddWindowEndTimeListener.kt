/*
 * Appends a TimeWindow of the captured days, start and picked end minute, then redraws the window
 * list.
 */
package com.calbevex.guardian

internal class AddWindowEndTimeListener(
    private val activity: BlockEditActivity,
    private val days: Set<Int>,
    private val start: Int
) : (Int) -> Unit {
    override fun invoke(end: Int) {
            activity.windows += TimeWindow(days, start, end)
            activity.showWindows()
    }
}
