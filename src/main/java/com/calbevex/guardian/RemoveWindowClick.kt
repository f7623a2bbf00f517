/*
 * Deletes the window at the captured index and then redraws the list; removeAt throws if that
 * index is out of range.
 */
package com.calbevex.guardian

internal class RemoveWindowClick(
    private val activity: BlockEditActivity,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
            activity.windows.removeAt(index)
            activity.showWindows()
    }
}
