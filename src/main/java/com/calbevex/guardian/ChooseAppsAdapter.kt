/*
 * Supplies rows for the app chooser from the ObjectRef it shares with the search watcher, so
 * count, items and views follow whatever filter was last applied. Each row shows the app icon, its
 * label, a note that appears only for always-blocked apps, and a checkbox that is ticked when the
 * app's pkg is in picked. A row is built only when no recycled view is given. After that, every
 * call rebinds the row's contents for the current position.
 */
package com.calbevex.guardian

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.checkbox.MaterialCheckBox
import kotlin.jvm.internal.Ref

internal class ChooseAppsAdapter(
    private val shown: Ref.ObjectRef<List<BlockEditActivity.Choice>>,
    private val activity: BlockEditActivity,
    private val picked: Set<String>
) : BaseAdapter() {
    override fun getCount(): Int = shown.element.size
    override fun getItem(p: Int): BlockEditActivity.Choice = shown.element[p]
    /**
     * Ids are just positions, so the same app gets a different id whenever the filter changes.
     */
    override fun getItemId(p: Int): Long = p.toLong()
    override fun getView(p: Int, convertView: View?, parent: ViewGroup): View {
            val item = shown.element[p]
            // Row layout: icon, label/note column, checkbox
            val row = (convertView as? LinearLayout) ?: LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(activity.dp(12), activity.dp(8), activity.dp(8), activity.dp(8))
                minimumHeight = activity.dp(60)
                addView(ImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }, LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)).apply { rightMargin = activity.dp(14) })
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply {
                        textSize = 15f
                        setTextColor(PlainScreen.Palette.TEXT)
                        setTypeface(null, Typeface.BOLD)
                    })
                    addView(TextView(context).apply {
                        textSize = 12f
                        setTextColor(PlainScreen.Palette.MUTED)
                    })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // With click and focus turned off, taps go to the list row and the box only
                // displays the state.
                addView(MaterialCheckBox(context).apply {
                    isClickable = false
                    isFocusable = false
                })
            }
            (row.getChildAt(0) as ImageView).setImageDrawable(activity.iconOf(item.pkg))
            (row.getChildAt(1) as LinearLayout).apply {
                (getChildAt(0) as TextView).text = item.label
                (getChildAt(1) as TextView).apply {
                    text = "Always blocked by LBR8"
                    // GONE rather than INVISIBLE, so rows without the note shrink to the height of
                    // the label.
                    visibility = if (item.alwaysBlocked) View.VISIBLE else View.GONE
                }
            }
            (row.getChildAt(2) as MaterialCheckBox).isChecked = picked.contains(item.pkg)
            return row
    }
}
