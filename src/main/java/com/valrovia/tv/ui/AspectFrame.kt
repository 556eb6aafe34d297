/*
 * Forces the frame's height to a fixed multiple of the width it is given.
 */
package com.valrovia.tv.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/** Frame que fija la altura en una proporción del ancho. */
internal class AspectFrame(ctx: Context, private val ratio: Float) : FrameLayout(ctx) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        // The incoming height spec is ignored; for example, a width of 1000 px with ratio 0.5625
        // gives exactly 562 px, truncated by toInt.
        super.onMeasure(
            widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec((w * ratio).toInt(), View.MeasureSpec.EXACTLY),
        )
    }
}
