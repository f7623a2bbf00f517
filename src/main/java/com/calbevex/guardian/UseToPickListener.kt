/*
 * Saves the picked minute as useTo and redraws the usable-hours text.
 */
package com.calbevex.guardian

internal class UseToPickListener(private val activity: BlockEditActivity) : (Int) -> Unit {
    override fun invoke(minute: Int) {
        activity.useTo = minute
        activity.showUseHours()
    }
}
