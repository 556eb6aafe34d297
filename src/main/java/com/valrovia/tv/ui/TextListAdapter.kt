/*
 * Turns a list of any item type into single-line text rows for a ListView, using the supplied
 * render function to produce each row's string.
 */
package com.valrovia.tv.ui

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/** A reusable plain-text ListView adapter. */
class TextListAdapter<T>(private val render: (T) -> String) : BaseAdapter() {
    /**
     * Only assigning a new list calls notifyDataSetChanged, so the view refreshes on assignment.
     */
    var items: List<T> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }

    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    /**
     * Ids are positions, so they are not stable when the list is replaced.
     */
    override fun getItemId(position: Int) = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled TextView when one is given. Otherwise it builds a 12 dp padded, 19sp
        // single-line row.
        val v = convertView as? TextView ?: Ui.text(parent.context, size = 19f).apply {
            setPadding(Ui.dp(context, 12), Ui.dp(context, 12), Ui.dp(context, 12), Ui.dp(context, 12))
            isSingleLine = true
        }
        v.text = render(items[position])
        return v
    }
}
