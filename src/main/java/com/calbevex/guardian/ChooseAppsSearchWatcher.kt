/*
 * Filters the app chooser as the search text changes by swapping the list in the shared ObjectRef,
 * then tells the adapter, which reads that same ref, to redraw.
 */
package com.calbevex.guardian

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

internal class ChooseAppsSearchWatcher(
    private val shown: Ref.ObjectRef<List<BlockEditActivity.Choice>>,
    private val list: List<BlockEditActivity.Choice>,
    private val adapter: ChooseAppsAdapter
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(e: Editable?) {
            val q = e.toString().trim().lowercase()
            // Labels are matched ignoring case, but the package name is checked as is against the
            // lowercased query.
            shown.element = if (q.isEmpty()) list else list.filter { it.label.lowercase().contains(q) || it.pkg.contains(q) }
            adapter.notifyDataSetChanged()
    }
}
