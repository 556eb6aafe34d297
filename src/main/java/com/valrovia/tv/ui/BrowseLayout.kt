package com.valrovia.tv.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/**
 * Layout maestro-detalle para las pantallas de navegación de contenido: panel
 * izquierdo (búsqueda + lista de categorías) y derecha (cabecera + cuadrícula).
 * La estructura la define esta clase; las pantallas solo rellenan cada slot.
 *
 * El panel lateral ocupa una fracción acotada de la pantalla (30 %, mín/máx en dp) y
 * en pantallas compactas los paddings y márgenes se reducen. En TV el padding exterior
 * es mayor.
 */
class BrowseLayout(val activity: Activity) {
    private val ctx: Context = activity
    /**
     * This uses the smallest width, so rotating the screen does not change whether the layout is
     * compact.
     */
    private val compact = ctx.resources.configuration.smallestScreenWidthDp < 600
    private val tv = (ctx.resources.configuration.uiMode and
        Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

    val root = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(Ui.BG)
        // TV is checked before compact, so a TV always gets the 40/24 dp padding. Otherwise
        // compact gets 10/8 dp and larger screens get 18/14 dp.
        setPadding(
            Ui.dp(ctx, if (tv) 40 else if (compact) 10 else 18),
            Ui.dp(ctx, if (tv) 24 else if (compact) 8 else 14),
            Ui.dp(ctx, if (tv) 40 else if (compact) 10 else 18),
            Ui.dp(ctx, if (tv) 24 else if (compact) 8 else 14),
        )
    }

    val sidebar = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            setColor(Ui.SURFACE)
            cornerRadius = Ui.dp(ctx, 16).toFloat()
        }
        val p = Ui.dp(ctx, if (compact) 8 else 12)
        setPadding(p, p, p, p)
    }

    val content = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(Ui.dp(ctx, if (compact) 10 else 16), 0, 0, 0)
    }

    init {
        // El panel se reparte el ancho con la cuadrícula (~30 %, acotado).
        val sw = ctx.resources.configuration.screenWidthDp
        // Take 30 % of the screen width in dp, then clamp it. For example, 960 dp gives 288 dp,
        // which is kept. A compact 400 dp gives 120 dp, which is raised to 190 dp.
        val dp = (sw * 0.3f).toInt()
            .coerceIn(if (compact) 190 else 230, if (compact) 260 else 340)
        val sidebarWidth = Ui.dp(ctx, dp)
        root.addView(sidebar, LinearLayout.LayoutParams(sidebarWidth, MATCH_PARENT))
        // A zero width with weight 1 gives the content all the width left after the fixed sidebar.
        root.addView(content, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
    }

    /** Título grande de la sección (cabecera del panel derecho). */
    fun titleView(text: String): TextView =
        Ui.text(ctx, text, if (compact) 19f else 23f, Ui.ACCENT).apply {
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
        }

    /** Contador a la derecha del título. */
    fun counterView(): TextView =
        Ui.text(ctx, "", if (compact) 12f else 14f, Ui.MUTED).apply { isSingleLine = true }

    /** Campo de búsqueda con IME "buscar" y aviso de cada cambio de texto. */
    fun search(hint: String, onChange: (String) -> Unit): EditText =
        searchBox(activity, hint, onChange).apply {
            textSize = if (compact) 14f else 16f
            // NO_EXTRACT_UI keeps the keyboard from covering the screen with its own fullscreen
            // edit field.
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            val p = Ui.dp(ctx, if (compact) 8 else 10)
            setPadding(Ui.dp(ctx, 12), p, Ui.dp(ctx, 12), p)
        }

    /** Lista de categorías; marca el elemento seleccionado para ver cuál está activo. */
    fun sidebarList(adapter: SidebarAdapter): ListView = ListView(ctx).apply {
        this.adapter = adapter
        // With single choice, the checked row stays marked as the active category even after focus
        // leaves the list.
        choiceMode = ListView.CHOICE_MODE_SINGLE
        // Selector relleno a todo el ancho de la fila.
        selector = GradientDrawable().apply {
            // An alpha of 60 out of 255 keeps the fill faint so the row text stays readable.
            setColor(Color.argb(60, 67, 239, 223))    // turquesa tenue
            cornerRadius = Ui.dp(ctx, 10).toFloat()
            setStroke(Ui.dp(ctx, 2), Ui.ACCENT)
        }
        // The selector is drawn over the row content, so row backgrounds cannot hide its fill and
        // stroke.
        isDrawSelectorOnTop = true
        divider = null
        isFocusable = true
        isVerticalScrollBarEnabled = true
        // A zero height with weight 1 lets the list fill whatever height the search field leaves.
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply {
            topMargin = Ui.dp(ctx, 6)
        }
    }

    /** Cuadrícula de tarjetas; anchos de columna homogéneos. */
    fun grid(adapter: MediaCardAdapter<*>, poster: Boolean): GridView = GridView(ctx).apply {
        this.adapter = adapter
        // AUTO_FIT fits as many columns of columnWidth as the width allows. Stretching then shares
        // the leftover space among them.
        numColumns = GridView.AUTO_FIT
        columnWidth = Ui.dp(
            ctx,
            if (poster) (if (compact) 104 else 132) else (if (compact) 118 else 150),
        )
        stretchMode = GridView.STRETCH_COLUMN_WIDTH
        val space = Ui.dp(ctx, if (compact) 6 else 10)
        horizontalSpacing = space; verticalSpacing = space
        selector = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            cornerRadius = Ui.dp(ctx, 12).toFloat()
            setStroke(Ui.dp(ctx, 3), Ui.ACCENT)
        }
        isDrawSelectorOnTop = true
        isFocusable = true
        // The selector stroke on edge cards can draw into the small padding instead of being
        // clipped.
        clipToPadding = false
        setPadding(Ui.dp(ctx, 2), Ui.dp(ctx, 4), Ui.dp(ctx, 2), Ui.dp(ctx, 8))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
    }

    /** Fila cabecera con las vistas dadas, centradas verticalmente. */
    fun headerRow(vararg views: View): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        views.forEach { addView(it) }
    }

    /** Botón compacto (chip) para la cabecera. */
    fun chip(text: String, onClick: () -> Unit): Button =
        Ui.button(ctx, text, onClick).apply {
            textSize = if (compact) 13f else 15f
            minHeight = Ui.dp(ctx, if (compact) 36 else 44)
            // Both the TextView minimum and the View minimum are set, so the chip is at least
            // 36/44 dp tall whichever one applies.
            minimumHeight = minHeight
            setPadding(
                Ui.dp(ctx, if (compact) 10 else 14),
                Ui.dp(ctx, 4),
                Ui.dp(ctx, if (compact) 10 else 14),
                Ui.dp(ctx, 4),
            )
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                // The right margin keeps consecutive chips in a header row apart.
                setMargins(0, 0, Ui.dp(ctx, 6), 0)
            }
        }
}
