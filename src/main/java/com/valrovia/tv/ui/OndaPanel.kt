/*
 * Builds a modal dialog on a rounded gradient card. The card holds an optional accent subtitle, a
 * bold title, a height-capped scrolling body and a row of footer buttons. The constructor
 * assembles the tree and sets it as the dialog content. action and footer then append buttons, and
 * show displays the dialog and sizes its window. Every button dismisses the dialog before running
 * its callback. body is public, so callers can add other views to the scrolling area.
 */
package com.valrovia.tv.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView

/** Panel modal: título, lista desplazable de acciones y botones de pie. */
class OndaPanel(private val activity: Activity, title: String, subtitle: String? = null) {
    /**
     * The title feature must be dropped before setContentView, which runs later in init.
     */
    val dialog = Dialog(activity).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
    val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val footer = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }

    init {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(activity, 18), Ui.dp(activity, 18), Ui.dp(activity, 18), Ui.dp(activity, 18))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF10263C.toInt(), 0xFF091425.toInt())).apply {
                cornerRadius = Ui.dp(activity, 23).toFloat()
                setStroke(Ui.dp(activity, 1), 0xFF387082.toInt())
            }
        }
        // When given, the subtitle sits above the title with wide letter spacing.
        if (subtitle != null) root.addView(Ui.text(activity, subtitle, 12f, Ui.ACCENT).apply {
            letterSpacing = 0.09f
        })
        root.addView(Ui.text(activity, title, 23f).apply {
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 10))
        })
        // Limita la altura de la lista de acciones al 42 % de la pantalla.
        val scroll = object : ScrollView(activity) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // The cap is in dp and is converted to pixels. For example, a 720dp-tall screen
                // gives 302dp.
                val cap = Ui.dp(activity, (activity.resources.configuration.screenHeightDp * 0.42f).toInt())
                val available = MeasureSpec.getSize(heightMeasureSpec)
                // An UNSPECIFIED parent gets the cap alone; otherwise the smaller of the cap and
                // the offered height is used. AT_MOST lets a short list shrink below the cap.
                val limit = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) cap else minOf(available, cap)
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST))
            }
        }
        scroll.addView(body)
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(footer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = Ui.dp(activity, 8)
        })
        dialog.setContentView(root)
        // A transparent window background leaves only the rounded card visible at its corners.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Adds a full-width body button. Buttons appear in call order, and each dismisses the panel
     * before run executes.
     */
    fun action(label: String, color: Int = Color.WHITE, run: () -> Unit) {
        body.addView(Ui.button(activity, label) {
            dialog.dismiss()
            run()
        }.apply {
            setTextColor(color)
            gravity = Gravity.CENTER_VERTICAL
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = Ui.dp(activity, 5)
        })
    }

    /**
     * Footer buttons split the row equally through weight 1 with a 4dp end margin. primary colours
     * the label with the accent. The default run does nothing, which makes a plain close button.
     */
    fun footer(label: String, primary: Boolean = false, run: () -> Unit = {}) {
        footer.addView(Ui.button(activity, label) {
            dialog.dismiss()
            run()
        }.apply { setTextColor(if (primary) Ui.ACCENT else Color.WHITE) },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = Ui.dp(activity, 4) })
    }

    /**
     * The window width is the smaller of 530dp and the screen width minus 30dp. For example, at
     * density 3 on a 1080px screen, 1590 and 990 give 990px.
     */
    fun show() {
        dialog.show()
        // El ancho se fija después de show().
        dialog.window?.setLayout(
            minOf(Ui.dp(activity, 530), activity.resources.displayMetrics.widthPixels - Ui.dp(activity, 30)),
            WindowManager.LayoutParams.WRAP_CONTENT,
        )
    }
}
