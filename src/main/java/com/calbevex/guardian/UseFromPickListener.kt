/*
 * Stores the picked minute as the usable-from time, then refreshes the hours display.
 */
package com.calbevex.guardian

internal class UseFromPickListener(private val activity: BlockEditActivity) : (Int) -> Unit {
    override fun invoke(minute: Int) {
        activity.useFrom = minute
        activity.showUseHours()
    }
}
