/*
 * Arranges visible children in equal cells, with the row and column counts taken from
 * MultiViewLayout.grid for the visible count. onMeasure takes the full size it is given, removes
 * padding and gaps, and measures every child exactly to one cell. onLayout then places the
 * children row by row from those measured sizes, so it depends on the preceding measure pass. GONE
 * children get no cell.
 */
package com.valrovia.tv.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.valrovia.tv.data.MultiViewLayout

/** Reparte los hijos visibles en una grilla de celdas iguales (filas y
 *  columnas según MultiViewLayout.grid), separadas por `gap`. */
class MosaicLayout(ctx: Context) : ViewGroup(ctx) {
    /**
     * Cell sizes depend on the gap, so changing it requests a new layout.
     */
    var gap: Int = 0
        set(value) { field = value; requestLayout() }

    private fun visibleChildren(): List<View> =
        (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val visible = visibleChildren()
        val (rows, columns) = MultiViewLayout.grid(visible.size)
        // Integer division drops the remainder. For example, width 1000 with gap 10 and 3 columns
        // gives (1000-20)/3 = 326, leaving 2px unused. A negative result is clamped to 0.
        val cellWidth = ((width - paddingLeft - paddingRight - gap * (columns - 1)) / columns).coerceAtLeast(0)
        val cellHeight = ((height - paddingTop - paddingBottom - gap * (rows - 1)) / rows).coerceAtLeast(0)
        visible.forEach { child ->
            child.measure(
                MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY),
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val visible = visibleChildren()
        val columns = MultiViewLayout.grid(visible.size).second
        visible.forEachIndexed { index, child ->
            val childLeft = paddingLeft + (index % columns) * (child.measuredWidth + gap)
            val childTop = paddingTop + (index / columns) * (child.measuredHeight + gap)
            child.layout(childLeft, childTop, childLeft + child.measuredWidth, childTop + child.measuredHeight)
        }
    }
}
