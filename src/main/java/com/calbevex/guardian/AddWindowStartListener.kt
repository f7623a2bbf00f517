/*
 * Once a start minute is picked, opens the "Ends at" picker and carries the days and start into
 * the end listener.
 */
package com.calbevex.guardian

internal class AddWindowStartListener(
    private val activity: BlockEditActivity,
    private val days: Set<Int>
) : (Int) -> Unit {
    override fun invoke(start: Int) {
        activity.pickTime("Ends at", 17 * 60, AddWindowEndTimeListener(activity, days, start))
    }
}
