/*
 * Draws a square icon for a string kind, centred on the view's shorter side. Kinds with a bundled
 * drawable draw it as is, and only dim it when the tint is MUTED. Any other kind is stroked in the
 * tint colour on a 48-unit grid scaled to the view, and unknown kinds become a plain circle.
 * Without constraints from the parent, the view measures 49 dp square.
 */
package com.valrovia.tv.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.view.View
import com.valrovia.tv.R

/** Icon drawn from bundled artwork when available, otherwise from strokes. */
class ValroviaIcon(ctx: Context, private val kind: String, private val tint: Int) : View(ctx) {
    /**
     * A single stroke paint in grid units. Because the canvas is scaled, the 3.2 stroke width
     * grows with the icon size.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tint; style = Paint.Style.STROKE; strokeWidth = 3.2f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * Kinds without a drawable map to 0, which takeIf turns into null so onDraw strokes them
     * instead. mutate keeps the alpha change from reaching other users of the same resource.
     */
    private val artwork: Drawable? = when (kind) {
        "home" -> R.drawable.ondaveo_ic_home; "search" -> R.drawable.ondaveo_ic_search
        "lists" -> R.drawable.ondaveo_ic_lists; "tv" -> R.drawable.ondaveo_ic_tv
        "series" -> R.drawable.ondaveo_ic_series; "movie" -> R.drawable.ondaveo_ic_movie
        "profile" -> R.drawable.ondaveo_ic_profile; "epg" -> R.drawable.ondaveo_ic_epg
        "star" -> R.drawable.ondaveo_ic_star; "split" -> R.drawable.ondaveo_ic_split
        else -> 0
    }.takeIf { it != 0 }?.let { ctx.getDrawable(it)?.mutate()?.apply { alpha = if (tint == Ui.MUTED) 195 else 255 } }

    override fun onMeasure(w: Int, h: Int) {
        // resolveSize honours an exact size and caps at an upper bound. For example, the tab bar's
        // fixed 29 dp params override the 49 dp default.
        val size = Ui.dp(context, 49)
        setMeasuredDimension(resolveSize(size, w), resolveSize(size, h))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawing uses the shorter side, centred, so a non-square view keeps the icon square.
        val edge = minOf(width, height).toFloat()
        artwork?.let { d ->
            val left = ((width - edge) / 2f).toInt(); val top = ((height - edge) / 2f).toInt()
            // The early return skips the stroked fallback once artwork is drawn.
            d.setBounds(left, top, left + edge.toInt(), top + edge.toInt()); d.draw(canvas); return
        }
        canvas.save(); canvas.translate((width - edge) / 2f, (height - edge) / 2f)
        // Maps the 48-unit grid onto the square. For example, a 96 px edge gives a scale of 2, so
        // grid point 24 lands at 48 px.
        canvas.scale(edge / 48f, edge / 48f)
        when (kind) {
            "search" -> { canvas.drawCircle(20f, 20f, 12f, p); line(canvas, 29f, 29f, 42f, 42f) }
            "lists" -> listOf(12f, 24f, 36f).forEach { y -> canvas.drawCircle(9f, y, 1.5f, p); line(canvas, 17f, y, 40f, y) }
            "movie" -> {
                canvas.drawCircle(24f, 23f, 17f, p)
                listOf(24f to 13f, 15f to 21f, 33f to 21f, 19f to 31f, 29f to 31f).forEach { (x, y) -> canvas.drawCircle(x, y, 3f, p) }
                line(canvas, 35f, 36f, 43f, 43f)
            }
            "profile" -> {
                canvas.drawCircle(24f, 15f, 8f, p); canvas.drawArc(7f, 25f, 41f, 49f, 180f, 180f, false, p)
            }
            "tv" -> { rect(canvas, 5f, 8f, 43f, 35f, 4f); line(canvas, 24f, 35f, 24f, 41f); line(canvas, 15f, 41f, 33f, 41f) }
            "series" -> { rect(canvas, 7f, 14f, 41f, 41f); line(canvas, 7f, 14f, 41f, 14f); line(canvas, 10f, 6f, 38f, 6f); line(canvas, 12f, 25f, 19f, 25f, 24f, 20f, 24f, 33f, 31f, 33f) }
            "epg" -> {
                rect(canvas, 6f, 9f, 42f, 40f); line(canvas, 6f, 19f, 42f, 19f); line(canvas, 15f, 5f, 15f, 13f); line(canvas, 33f, 5f, 33f, 13f)
                line(canvas, 15f, 27f, 22f, 27f); line(canvas, 27f, 27f, 34f, 27f)
            }
            "home" -> { line(canvas, 5f, 23f, 24f, 7f, 43f, 23f); line(canvas, 11f, 21f, 11f, 42f, 37f, 42f, 37f, 21f) }
            "star" -> {
                val path = Path()
                // Ten points, 36 degrees apart and starting straight up, alternate between radius
                // 19 and 8.5 to form a five-pointed star.
                repeat(10) { i ->
                    val angle = Math.PI * i / 5 - Math.PI / 2
                    val radius = if (i % 2 == 0) 19.0 else 8.5
                    val x = 24f + (Math.cos(angle) * radius).toFloat(); val y = 24f + (Math.sin(angle) * radius).toFloat()
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close(); canvas.drawPath(path, p)
            }
            "settings" -> {
                canvas.drawCircle(24f, 24f, 9f, p); canvas.drawCircle(24f, 24f, 17f, p)
                // Eight spokes at 45-degree steps run from the outer ring at radius 17 out to
                // radius 22.
                repeat(8) { i -> val a = Math.PI * i / 4; line(canvas, 24f + (17 * kotlin.math.cos(a)).toFloat(), 24f + (17 * kotlin.math.sin(a)).toFloat(), 24f + (22 * kotlin.math.cos(a)).toFloat(), 24f + (22 * kotlin.math.sin(a)).toFloat()) }
            }
            else -> canvas.drawCircle(24f, 24f, 17f, p)
        }
        // Undoes the translate and scale so later drawing on this canvas is unaffected.
        canvas.restore()
    }

    private fun line(canvas: Canvas, vararg xy: Float) {
        val path = Path(); path.moveTo(xy[0], xy[1])
        // Arguments must come as x,y pairs. After the starting point, each pair extends one
        // polyline.
        for (i in 2 until xy.size step 2) path.lineTo(xy[i], xy[i + 1])
        canvas.drawPath(path, p)
    }

    private fun rect(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float, radius: Float = 2f) =
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, p)
}
