/*
 * Builds phone screen views in code. The MobileUi object holds the shared colors and preference
 * keys, and factories for rounded and ripple backgrounds, labels, tiles, grids, buttons, cards and
 * pills; it also maps thrown errors to FriendlyError values. The top-level Activity helpers put a
 * screen together: mobileContent gives a padded column, screenHeader gives a back-and-title row,
 * and shellWithBar wraps the content in a scroll view above the bottom navigation bar and sets the
 * result as the activity's content. savedDefaultId and saveDefault read and write one playlist id
 * in private preferences, and openPlaylist picks the destination screen by playlist type.
 */
package com.valrovia.mobile

import android.content.Context
import android.content.Intent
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
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.valrovia.tv.ChannelsActivity
import com.valrovia.tv.data.ApiException
import com.valrovia.tv.data.EpgException
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.PlaylistException
import com.valrovia.tv.data.PlaylistType
import com.valrovia.tv.data.XtreamException
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.ValroviaIcon

/**
 * Shared, programmatic view helpers for the phone UI: cards, tiles, grids,
 * buttons, pills and user-facing error translation.
 */
object MobileUi {

    /**
     * savedDefaultId and saveDefault both use this preferences file name and the key below.
     * Renaming either one makes an already stored default unreachable.
     */
    const val PREFS_SELECTION = "valrovia_selection"
    const val KEY_DEFAULT = "default_playlist"

    /**
     * CARD fills cards and is also the end color of every tile gradient. STROKE outlines cards,
     * tiles and secondary buttons. BAR fills only the bottom navigation bar.
     */
    val CARD = Color.rgb(11, 28, 47)
    val STROKE = Color.rgb(31, 66, 92)
    val BAR = Color.rgb(8, 22, 38)

    /**
     * Only the landscape value counts here, so square or undefined orientations are treated as
     * portrait.
     */
    fun isLandscape(ctx: Context): Boolean =
        ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    fun dp(ctx: Context, v: Int): Int = Ui.dp(ctx, v)

    /**
     * The radius is converted from dp to pixels once, when the drawable is created. A non-null
     * stroke always gets a 1dp outline, and a null stroke means no outline.
     */
    fun rounded(ctx: Context, color: Int, radiusDp: Int = 18, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(ctx, radiusDp).toFloat()
            if (stroke != null) setStroke(dp(ctx, 1), stroke)
        }

    /** Pressed-state ripple tinted cyan over the given background. */
    fun touchable(ctx: Context, base: GradientDrawable): RippleDrawable =
        RippleDrawable(
            ColorStateList.valueOf(Color.argb(70, 67, 239, 223)), // cyan @ 27%
            base, null,
        )

    /**
     * When bold is false, the typeface is left as Ui.text set it rather than being reset to
     * normal.
     */
    fun label(ctx: Context, text: String, textSizeSp: Float, color: Int = Color.WHITE, bold: Boolean = false): TextView =
        Ui.text(ctx, text, textSizeSp, color).apply { if (bold) typeface = Typeface.DEFAULT_BOLD }

    /**
     * The top padding (18dp) is larger than the bottom padding (8dp), which separates the title
     * from the previous section while keeping it close to its own content.
     */
    fun sectionTitle(ctx: Context, text: String): TextView = label(ctx, text, 12f, Ui.ACCENT, true).apply {
        letterSpacing = 0.14f
        setPadding(dp(ctx, 4), dp(ctx, 18), 0, dp(ctx, 8))
    }

    /** Home tile: a tinted icon above a single-line name, on a gradient card. */
    fun tile(ctx: Context, icon: String, name: String, tint: Int, tone: Int, onClick: () -> Unit): View {
        // Landscape shrinks every tile measure: text 13sp instead of 14.5sp, minimum height 88dp
        // instead of 112dp, and icon 34dp instead of 42dp.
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
            isClickable = true
            isFocusable = true
            // Accessibility reads the full name even when the visible label is cut off with an
            // ellipsis.
            contentDescription = name
            minimumHeight = dp(ctx, if (landscape) 88 else 112)
            setPadding(dp(ctx, 8), dp(ctx, 12), dp(ctx, 8), dp(ctx, 12))
            // The fill runs from the caller's tone at top-left to CARD at bottom-right. The ripple
            // wrapper gives the press feedback.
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
        // chunked splits the views into rows of cols items. For example, 5 views in 3 columns give
        // rows of 3 and 2. A cols value of zero or less makes chunked throw.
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
                    // Each filler is 1px tall with the same weight and horizontal margins as a
                    // real cell. In the 5-in-3 example, the second row gets one filler, so its two
                    // tiles stay one third wide.
                    addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f).apply {
                        setMargins(dp(ctx, 5), 0, dp(ctx, 5), 0)
                    })
                }
            })
        }
    }

    /**
     * Used for main actions: dark Ui.BG text on an accent fill.
     */
    fun primaryButton(ctx: Context, text: String, onClick: () -> Unit): Button = Button(ctx).apply {
        this.text = text
        isAllCaps = false
        textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(Ui.BG)
        background = touchable(ctx, rounded(ctx, Ui.ACCENT, 14))
        minimumHeight = dp(ctx, 46)
        // Both the View minimum height and the TextView minimum height are set to 46dp, so neither
        // one can size the button smaller.
        minHeight = dp(ctx, 46)
        setPadding(dp(ctx, 18), 0, dp(ctx, 18), 0)
        // Clearing the animator removes the platform Button's press elevation change, so only the
        // ripple reacts to touch.
        stateListAnimator = null
        setOnClickListener { onClick() }
    }

    /**
     * Same sizing and press behavior as primaryButton, but with a surface fill, a STROKE outline,
     * white text and the default typeface.
     */
    fun secondaryButton(ctx: Context, text: String, onClick: () -> Unit): Button = Button(ctx).apply {
        this.text = text
        isAllCaps = false
        textSize = 15f
        setTextColor(Color.WHITE)
        background = touchable(ctx, rounded(ctx, Ui.SURFACE, 14, STROKE))
        minimumHeight = dp(ctx, 46)
        this.minHeight = dp(ctx, 46)
        setPadding(dp(ctx, 18), 0, dp(ctx, 18), 0)
        stateListAnimator = null
        setOnClickListener { onClick() }
    }

    /** Row of one or two equal-weight views. */
    fun buttonPair(context: Context, primary: View, secondary: View?): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, dp(context, 6), 0, dp(context, 6))
        // A width of 0 with weight 1 lets primary share the row equally with secondary.
        addView(primary, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // When secondary is null, primary takes the whole row width alone. The 10dp gap is added only before secondary.
        if (secondary != null) addView(
            secondary,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(context, 10) },
        )
    }

    /**
     * Used as a section container in screen content.
     */
    fun card(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(ctx, CARD, 18, STROKE)
        setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
        // These vertical margins apply only if the card is added to a LinearLayout without new
        // layout params. Passing params to addView replaces them.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { setMargins(0, dp(ctx, 6), 0, dp(ctx, 6)) }
    }

    fun pill(ctx: Context, text: String, color: Int): TextView = label(ctx, text, 12f, color, true).apply {
        // The background uses the text color's RGB at alpha 40 of 255 (about 16%), so each pill is
        // a faint tint of its own text color.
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

/**
 * Builds the bottom navigation row. Each tab is an icon over a label, and the active tab is drawn
 * in accent with a faint cyan fill. Passing showGuide as false drops the EPG tab, so four items
 * split the width instead of five.
 */
fun android.app.Activity.bottomBar(active: NavTab, showGuide: Boolean = true): View {
    val bar = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setBackgroundColor(MobileUi.BAR)
        setPadding(
            MobileUi.dp(this@bottomBar, 6), MobileUi.dp(this@bottomBar, 3),
            MobileUi.dp(this@bottomBar, 6), MobileUi.dp(this@bottomBar, 3)
        )
    }
    // Each triple holds the tab, the icon name passed to ValroviaIcon, and the visible label.
    val items = listOf(
        Triple(NavTab.HOME, "home", "Inicio"),
        Triple(NavTab.EPG, "epg", "Guía"),
        Triple(NavTab.SEARCH, "search", "Buscar"),
        Triple(NavTab.LISTS, "lists", "Listas"),
        Triple(NavTab.ACCOUNT, "profile", "Perfil")
    ).filter { showGuide || it.first != NavTab.EPG }
    items.forEach { (tab, icon, labelText) ->
        val selected = tab == active
        val color = if (selected) Ui.ACCENT else Ui.MUTED
        val item = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            contentDescription = labelText
            background = MobileUi.touchable(
                this@bottomBar,
                MobileUi.rounded(this@bottomBar, if (selected) Color.argb(28, 67, 239, 223) else Color.TRANSPARENT, 14)
            )
            setOnClickListener {
                // Tapping the current tab does nothing, so the open screen is not launched again.
                if (selected) return@setOnClickListener
                when (tab) {
                    // The three home routes reuse MobileHomeActivity. CLEAR_TOP with SINGLE_TOP
                    // finishes any activities above an existing instance and hands it the new
                    // route, instead of stacking another copy.
                    NavTab.HOME, NavTab.EPG, NavTab.SEARCH -> {
                        // The else branch can only be SEARCH, because the outer branch admits just
                        // HOME, EPG and SEARCH.
                        val route = when (tab) {
                            NavTab.HOME -> "home"
                            NavTab.EPG -> "epg"
                            else -> "search"
                        }
                        startActivity(
                            Intent(this@bottomBar, MobileHomeActivity::class.java)
                                .putExtra(MobileHomeActivity.EXTRA_NAV_ROUTE, route)
                                .addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                                )
                        )
                    }
                    // Unlike the home routes, these screens are started with no intent flags.
                    NavTab.LISTS -> startActivity(Intent(this@bottomBar, MobilePlaylistsActivity::class.java))
                    NavTab.ACCOUNT -> startActivity(Intent(this@bottomBar, MobileAccountActivity::class.java))
                }
            }
        }
        item.addView(
            ValroviaIcon(this, icon, color),
            LinearLayout.LayoutParams(MobileUi.dp(this, 29), MobileUi.dp(this, 29))
        )
        item.addView(
            MobileUi.label(this, labelText, 11f, color, selected).apply {
                gravity = Gravity.CENTER
            }
        )
        bar.addView(
            item,
            LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
                setMargins(MobileUi.dp(this@bottomBar, 2), 0, MobileUi.dp(this@bottomBar, 2), 0)
            }
        )
    }
    // The bar is 48dp tall in landscape and 58dp in portrait.
    bar.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MobileUi.dp(this, if (MobileUi.isLandscape(this)) 48 else 58))
    return bar
}
/**
 * Call this after content is built. setContentView replaces everything the activity showed before.
 */
fun android.app.Activity.shellWithBar(content: View, active: NavTab, showGuide: Boolean = true) {
    val shell = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Ui.BG)
    }
    // The scroll view has 0 height with weight 1, so it takes all space above the bar and the bar
    // stays pinned at the bottom. isFillViewport stretches short content to the full visible
    // height.
    shell.addView(
        ScrollView(this).apply {
            isFillViewport = true
            addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        },
        LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
    )
    shell.addView(bottomBar(active, showGuide))
    setContentView(shell)
}
/**
 * The extension above and this function would compile to identical static JVM signatures in the
 * same file class. The distinct JVM name keeps them from clashing.
 */
@JvmName("shellWithBarFor")
fun shellWithBar(activity: android.app.Activity, content: View, active: NavTab, showGuide: Boolean = true) =
    activity.shellWithBar(content, active, showGuide)
fun mobileContent(activity: android.app.Activity): LinearLayout = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    setBackgroundColor(Ui.BG)
    // Side padding is 28dp in landscape and 16dp in portrait. The bottom padding (18dp) is larger
    // than the top padding (14dp).
    val horizontalPadding = MobileUi.dp(context, if (MobileUi.isLandscape(context)) 28 else 16)
    setPadding(horizontalPadding, MobileUi.dp(context, 14), horizontalPadding, MobileUi.dp(context, 18))
}
fun screenHeader(activity: android.app.Activity, title: String, subtitle: String? = null): View = LinearLayout(activity).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(0, 0, 0, MobileUi.dp(context, 8))
    // The back control is a tappable label in a 44dp square. It finishes the activity instead of
    // navigating anywhere.
    val backButton = MobileUi.label(context, "‹", 30f, Ui.ACCENT).apply {
        contentDescription = "Volver"
        isClickable = true
        isFocusable = true
        gravity = Gravity.CENTER
        background = MobileUi.touchable(context, MobileUi.rounded(context, Color.TRANSPARENT, 20))
        setOnClickListener { activity.finish() }
    }
    addView(backButton, LinearLayout.LayoutParams(MobileUi.dp(context, 44), MobileUi.dp(context, 44)))
    val text = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }
    // The title is forced onto one line with an ellipsis. The subtitle below is not, so it can
    // wrap.
    text.addView(MobileUi.label(text.context, title, 21f, bold = true).ellipsizeEnd())
    if (subtitle != null) {
        text.addView(MobileUi.label(text.context, subtitle, 12.5f, Ui.MUTED))
    }
    // A width of 0 with weight 1 gives the text column all the width left after the back button.
    addView(text, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
        leftMargin = MobileUi.dp(context, 4)
    })
}
/**
 * Returns null when no default has been saved yet.
 */
fun savedDefaultId(activity: android.app.Activity): String? =
    activity.getSharedPreferences(MobileUi.PREFS_SELECTION, Context.MODE_PRIVATE).getString(MobileUi.KEY_DEFAULT, null)
fun saveDefault(activity: android.app.Activity, p: Playlist) {
    // The editor's apply updates the in-memory preferences at once and writes to disk in the
    // background.
    activity.getSharedPreferences(MobileUi.PREFS_SELECTION, Context.MODE_PRIVATE).edit().putString(MobileUi.KEY_DEFAULT, p.id).apply()
}
/**
 * Xtream playlists open MobileLibraryActivity, with kind under xtream_kind. Every other type opens
 * ChannelsActivity, with kind under its EXTRA_KIND key. Both pass the id under a literal
 * playlist_id key.
 */
fun openPlaylist(activity: android.app.Activity, p: Playlist, kind: String = "live") {
    if (p.type == PlaylistType.XTREAM) {
        activity.startActivity(
            Intent(activity, MobileLibraryActivity::class.java)
                .putExtra("playlist_id", p.id)
                .putExtra("xtream_kind", kind)
        )
    } else {
        activity.startActivity(
            Intent(activity, ChannelsActivity::class.java)
                .putExtra("playlist_id", p.id)
                .putExtra(ChannelsActivity.EXTRA_KIND, kind)
        )
    }
}
/**
 * Returns the same view, so callers can chain it after a factory such as MobileUi.label.
 */
fun TextView.ellipsizeEnd(): TextView = apply {
    isSingleLine = true
    ellipsize = TextUtils.TruncateAt.END
}
/**
 * The explicit JVM name avoids the signature clash with the extension above, just as with
 * shellWithBarFor.
 */
@JvmName("ellipsizeEndOf")
fun ellipsizeEnd(view: TextView): TextView = view.ellipsizeEnd()
