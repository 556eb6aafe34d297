/*
 * Draws up to two uppercase initials taken from a name on a rounded, colored tile. The tile color
 * is picked from a fixed palette by the name's hash. Initials, paints and corner radius are fixed
 * once in init, while draw reads the current bounds on every call, so the tile scales to any size.
 * Alpha and color filter always apply to both paints together.
 */
package com.valrovia.tv.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Addan alinan en fazla iki bas harfi, yuvarlak kenarli renkli bir zemin
 * uzerine cizer; logo/kapak olmadiginda yer tutucu olarak kullanilir.
 *
 * Zemin rengi adin hash'iyle paletten secilir.
 */
class InitialsDrawable(ctx: Context, name: String) : Drawable() {
    private val initials: String
    private val radius: Float
    private val bg: Paint
    private val fg: Paint
    private val rect: RectF = RectF()

    // Harf/rakam iceren ilk iki kelimenin bas harfleri; hic yoksa "TV".
    init {
        // Segments with no letter or digit are dropped, so "BBC One | HD" gives "BO".
        val words = name.split(' ', '-', '_', '.', '|', ':').filter { w ->
            w.any { it.isLetterOrDigit() }
        }
        initials = words.take(2).joinToString("") {
            // first never throws here, because the filter above keeps only words holding a letter
            // or digit.
            it.first { ch -> ch.isLetterOrDigit() }.uppercaseChar().toString()
        }.ifEmpty { "TV" }

        radius = Ui.dp(ctx, 10).toFloat()
        bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Masking the sign bit keeps the index non-negative even for negative hash codes.
            color = PALETTE[(name.hashCode().and(0x7fffffff)) % PALETTE.size]
        }
        fg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(235, 255, 255, 255)
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        rect.set(b)
        canvas.drawRoundRect(rect, radius, radius, bg)
        // A 100x60 tile gets 19.2px text. Ascent is negative, so subtracting half of (descent +
        // ascent) centers the glyphs vertically.
        fg.textSize = Math.min(b.width(), b.height()) * 0.32f
        val y = b.exactCenterY() - (fg.descent() + fg.ascent()) / 2f
        canvas.drawText(initials, b.exactCenterX(), y, fg)
    }

    override fun setAlpha(alpha: Int) {
        bg.alpha = alpha
        fg.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        bg.colorFilter = colorFilter
        fg.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        val PALETTE = intArrayOf(
            Color.rgb(24, 62, 92),    // koyu mavi
            Color.rgb(34, 78, 74),    // orman
            Color.rgb(64, 48, 96),    // erguvan
            Color.rgb(92, 52, 60),    // bordo
            Color.rgb(40, 66, 110),   // çeliksi mavi
            Color.rgb(70, 74, 40),    // zeytin
        )
    }
}
