/*
 * Shows a horizontal row of a spinner and a label, which stays hidden until loading, error or info
 * sets a translated message and a colour. Only loading shows the spinner. The other two collapse
 * it so the label sits alone. hide collapses the whole row again.
 */
package com.valrovia.tv.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar

/** One reusable loading / error / info state view. */
class StatusView(ctx: Context) : LinearLayout(ctx) {
    private val spinner = ProgressBar(ctx).apply {
        layoutParams = LayoutParams(Ui.dp(ctx, 28), Ui.dp(ctx, 28)).apply { setMargins(0, 0, Ui.dp(ctx, 12), 0) }
    }
    private val label = Ui.text(ctx, size = 17f)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8))
        addView(spinner)
        addView(label)
        // Starts GONE, so it takes no layout space until one of the state methods calls show.
        visibility = GONE
    }

    fun loading(msg: String) = show(msg, Color.WHITE, true)
    fun error(msg: String) = show(msg, Ui.ERROR, false)
    fun info(msg: String) = show(msg, Ui.MUTED, false)
    fun hide() { visibility = GONE }

    private fun show(msg: String, color: Int, spin: Boolean) {
        // The message goes through Strings.translate first, so callers pass the untranslated text.
        label.text = Strings.translate(context, msg); label.setTextColor(color)
        spinner.visibility = if (spin) VISIBLE else GONE
        visibility = VISIBLE
    }
}
