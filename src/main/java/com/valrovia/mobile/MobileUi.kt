package com.valrovia.mobile

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.valrovia.tv.data.ApiException
import com.valrovia.tv.data.EpgException
import com.valrovia.tv.data.PlaylistException
import com.valrovia.tv.data.XtreamException
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.ValroviaIcon

/**
 * Shared, programmatic view helpers for the phone UI: cards, tiles, grids,
 * buttons, pills and user-facing error translation.
 */
object MobileUi {

    const val PREFS_SELECTION = "valrovia_selection"
    const val KEY_DEFAULT = "default_playlist"

    val CARD = Color.rgb(11, 28, 47)
    val STROKE = Color.rgb(31, 66, 92)
    val BAR = Color.rgb(8, 22, 38)

    fun isLandscape(ctx: Context): Boolean =
        ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    fun dp(ctx: Context, v: Int): Int = Ui.dp(ctx, v)

    fun rounded(ctx: Context, color: Int, radiusDp: Int = 18, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(ctx, radiusDp).toFloat()
            // The 1dp border is drawn only when a stroke color is given. With null the shape has
            // no outline.
            if (stroke != null) setStroke(dp(ctx, 1), stroke)
        }

    /** Pressed-state ripple tinted cyan over the given background. */
    fun touchable(ctx: Context, base: GradientDrawable): RippleDrawable =
        RippleDrawable(
            ColorStateList.valueOf(Color.argb(70, 67, 239, 223)), // cyan @ 27%
            base, null,
        )

    fun label(ctx: Context, text: String, size: Float, color: Int = Color.WHITE, bold: Boolean = false): TextView =
        Ui.text(ctx, text, size, color).apply { if (bold) typeface = Typeface.DEFAULT_BOLD }

    fun sectionTitle(ctx: Context, text: String): TextView = label(ctx, text, 12f, Ui.ACCENT, true).apply {
        letterSpacing = 0.14f
        setPadding(dp(ctx, 4), dp(ctx, 18), 0, dp(ctx, 8))
    }

    /** Home tile: a tinted icon above a single-line name, on a gradient card. */
    fun tile(ctx: Context, icon: String, name: String, tint: Int, tone: Int, onClick: () -> Unit): View {
        val landscape = isLandscape(ctx)
        val glyph = ValroviaIcon(ctx, icon, tint)
        val label = label(ctx, name, if (landscape) 13f else 14.5f, bold = true).apply {
            gravity = Gravity.CENTER
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(ctx, 8), 0, 0)
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // A LinearLayout is not clickable or focusable by default. Setting both lets the tile
            // take touches and focus.
            isClickable = true
            isFocusable = true
            // The label may be cut off with an ellipsis, so accessibility reads the full name from
            // here.
            contentDescription = name
            minimumHeight = dp(ctx, if (landscape) 88 else 112)
            setPadding(dp(ctx, 8), dp(ctx, 12), dp(ctx, 8), dp(ctx, 12))
            background = touchable(
                ctx,
                GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(tone, CARD)).apply {
                    cornerRadius = dp(ctx, 20).toFloat()
                    setStroke(dp(ctx, 1), STROKE)
                },
            )
            setOnClickListener { onClick() }
            val size = dp(ctx, if (landscape) 34 else 42)
            addView(glyph, LinearLayout.LayoutParams(size, size))
            addView(label)
        }
    }

    /** [cols]-column grid of views, each cell with equal margins. */
    fun grid(ctx: Context, cols: Int, views: List<View>): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // chunked throws when cols is zero or negative, so callers must pass at least 1. An empty
        // list gives an empty vertical layout. For example, 5 views in 3 columns give one row of 3
        // and one row of 2.
        views.chunked(cols).forEach { row ->
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                row.forEach { v ->
                    addView(v, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        setMargins(dp(ctx, 5), dp(ctx, 5), dp(ctx, 5), dp(ctx, 5))
                    })
                }
                // Balance trailing short rows so tiles keep identical width.
                repeat(cols - row.size) {
                    // The filler height is 1px, so a short row's height comes only from its real
                    // views.
                    addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f).apply {
                        setMargins(dp(ctx, 5), 0, dp(ctx, 5), 0)
                    })
                }
            })
        }
    }

    fun primaryButton(ctx: Context, text: String, onClick: () -> Unit): Button = Button(ctx).apply {
        this.text = text
        isAllCaps = false
        textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(Ui.BG)
        background = touchable(ctx, rounded(ctx, Ui.ACCENT, 14))
        minimumHeight = dp(ctx, 46)
        // View.minimumHeight and TextView.minHeight are separate limits. Both are set so the
        // button stays at least 46dp tall.
        minHeight = dp(ctx, 46)
        setPadding(dp(ctx, 18), 0, dp(ctx, 18), 0)
        // Clearing the animator drops the default button's press elevation and shadow, so only the
        // ripple shows the press.
        stateListAnimator = null
        setOnClickListener { onClick() }
    }

    fun secondaryButton(ctx: Context, text: String, onClick: () -> Unit): Button = Button(ctx).apply {
        this.text = text
        isAllCaps = false
        textSize = 15f
        setTextColor(Color.WHITE)
        background = touchable(ctx, rounded(ctx, Ui.SURFACE, 14, STROKE))
        minimumHeight = dp(ctx, 46)
        // Both height limits are set here too, so this button matches the primary button at 46dp.
        this.minHeight = dp(ctx, 46)
        setPadding(dp(ctx, 18), 0, dp(ctx, 18), 0)
        stateListAnimator = null
        setOnClickListener { onClick() }
    }

    /** Row of one or two equal-weight views. */
    fun buttonPair(ctx: Context, a: View, b: View?): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, dp(ctx, 6), 0, dp(ctx, 6))
        addView(a, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // When b is null, a takes the whole row width alone. The 10dp gap is added only before b.
        if (b != null) addView(
            b,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(ctx, 10) },
        )
    }

    fun card(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(ctx, CARD, 18, STROKE)
        setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
        // These margins apply only if the parent keeps these params. addView with its own params
        // replaces them.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { setMargins(0, dp(ctx, 6), 0, dp(ctx, 6)) }
    }

    fun pill(ctx: Context, text: String, color: Int): TextView = label(ctx, text, 12f, color, true).apply {
        // Alpha 40 of 255 is about 16%, a faint fill in the pill's own text color.
        background = rounded(ctx, Color.argb(40, Color.red(color), Color.green(color), Color.blue(color)), 12)
        setPadding(dp(ctx, 10), dp(ctx, 4), dp(ctx, 10), dp(ctx, 4))
        isSingleLine = true
    }

    /** Core → user-facing error translation. */
    fun friendly(t: Throwable): FriendlyError = when (t) {
        is ApiException -> MobileLogic.apiError(t.httpCode, t.userMessage)
        is PlaylistException -> MobileLogic.providerError(t.userMessage)
        is XtreamException -> MobileLogic.providerError(t.userMessage)
        is EpgException -> FriendlyError("No se pudo cargar la guía", t.userMessage, ErrorAction.RETRY)
        is OutOfMemoryError -> FriendlyError(
            "La lista es demasiado grande",
            "Este dispositivo no tiene memoria suficiente para abrirla. Usa una lista más pequeña o Xtream.",
            ErrorAction.PLAYLISTS,
        )
        else -> FriendlyError("Algo no ha ido bien", "Inténtalo de nuevo en unos segundos.", ErrorAction.RETRY)
    }
}
