/*
 * Opens the "Usable from" picker preset to the current useFrom and passes the result to
 * UseFromPickListener.
 */
package com.calbevex.guardian

internal class UseFromRowClick(private val activity: BlockEditActivity) : () -> Unit {
    override fun invoke() {
        activity.pickTime("Usable from", activity.useFrom, UseFromPickListener(activity))
    }
}
