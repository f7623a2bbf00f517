/*
 * Adds a "Remove" text button to a window's row, wired to delete the window at that row's index.
 */
package com.calbevex.guardian

import android.widget.LinearLayout

internal class RemoveWindowRowBuilder(
    private val activity: BlockEditActivity,
    private val index: Int
) : (LinearLayout) -> Unit {
    override fun invoke(row: LinearLayout) {
        activity.textButton(row, "Remove", RemoveWindowClick(activity, index))
    }
}
