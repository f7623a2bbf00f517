/*
 * Opens the "Usable until" picker preset to useTo and passes the choice to UseToPickListener.
 */
package com.calbevex.guardian

internal class UseToRowClick(private val activity: BlockEditActivity) : () -> Unit {
    override fun invoke() {
        activity.pickTime("Usable until", activity.useTo, UseToPickListener(activity))
    }
}
