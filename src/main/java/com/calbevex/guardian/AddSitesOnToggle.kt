/*
 * When switched on, adds sites for the activity's current apps; switching off does nothing.
 */
package com.calbevex.guardian

internal class AddSitesOnToggle(private val activity: BlockEditActivity) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (enabled) activity.addSitesFor(activity.apps)
    }
}
