/*
 * Shows or collapses the hours row; collapsing uses GONE, so the row takes no layout space.
 */
package com.calbevex.guardian

import android.view.View
import android.widget.LinearLayout

internal class HoursRowToggle(private val hoursRow: LinearLayout) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        hoursRow.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
