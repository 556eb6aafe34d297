/*
 * Supplies sidebar rows for a list of SidebarEntry values. Each row is a horizontal card with a
 * weighted, single-line label on the left and a muted count on the right. A row is built only when
 * no reusable LinearLayout is offered; otherwise the existing row's children are rebound by index.
 */
package com.valrovia.tv.ui

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

class SidebarAdapter : BaseAdapter() {
    /**
     * Assigning a list notifies observers so the sidebar redraws with the new entries.
     */
    var items: List<SidebarEntry> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }

    override fun getCount() = items.size
    override fun getItem(position: Int): SidebarEntry = items[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val context = parent.context
        // Uses the same 600dp threshold as the cards. It only affects rows built in this call;
        // reused rows keep their original sizes.
        val compactDevice = context.resources.configuration.smallestScreenWidthDp < 600
        // A convertView that is not a LinearLayout is ignored and a new row is built.
        val row = (convertView as? LinearLayout) ?: LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val rowPadding = Ui.dp(context, if (compactDevice) 9 else 12)
            setPadding(Ui.dp(context, 12), rowPadding, Ui.dp(context, 12), rowPadding)
            background = Ui.listCardBackground(context)
            minimumHeight = Ui.dp(context, if (compactDevice) 46 else 54)
            addView(Ui.text(context, "", if (compactDevice) 14f else 17f).apply {
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.text(context, "", if (compactDevice) 12f else 14f, Ui.MUTED).apply {
                setPadding(Ui.dp(context, 8), 0, 0, 0)
            })
        }
        // Child 0 is the label and child 1 is the count. This order comes from the addView calls
        // above. A null count shows as empty text.
        val entry = items[position]
        (row.getChildAt(0) as TextView).text = entry.label
        (row.getChildAt(1) as TextView).text = entry.count?.toString() ?: ""
        return row
    }
}
