package com.valrovia.mobile

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.valrovia.tv.ChannelsActivity
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.PlaylistType
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.ValroviaIcon

/**
 * Builds the bottom navigation bar, with five tabs, or four when showGuide is false because the
 * EPG tab is dropped. Tabs appear in list order, not enum order.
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
                // Tapping the tab that is already active does nothing, so the current screen is
                // not launched again.
                if (selected) return@setOnClickListener
                when (tab) {
                    // Home, guide and search are routes inside one MobileHomeActivity, told apart
                    // only by the route extra.
                    NavTab.HOME, NavTab.EPG, NavTab.SEARCH -> {
                        val route = when (tab) {
                            NavTab.HOME -> "home"
                            NavTab.EPG -> "epg"
                            else -> "search"
                        }
                        // CLEAR_TOP with SINGLE_TOP reuses an existing MobileHomeActivity in the
                        // task, removes the activities above it, and hands over the new route
                        // through onNewIntent instead of creating a second instance.
                        startActivity(
                            Intent(this@bottomBar, MobileHomeActivity::class.java)
                                .putExtra("valrovia_mobile_nav_route", route)
                                .addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                                )
                        )
                    }
                    // Lists and profile are started with no flags, so each tap puts a new activity
                    // on top of the back stack.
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
    bar.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MobileUi.dp(this, if (MobileUi.isLandscape(this)) 48 else 58))
    return bar
}
fun android.app.Activity.shellWithBar(content: View, active: NavTab, showGuide: Boolean = true) {
    val shell = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Ui.BG)
    }
    shell.addView(
        ScrollView(this).apply {
            // Lets short content stretch to fill the visible area.
            isFillViewport = true
            addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        },
        LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
    )
    shell.addView(bottomBar(active, showGuide))
    setContentView(shell)
}
fun android.app.Activity.mobileContent(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setBackgroundColor(Ui.BG)
    val horizontalPadding = MobileUi.dp(context, if (MobileUi.isLandscape(context)) 28 else 16)
    setPadding(horizontalPadding, MobileUi.dp(context, 14), horizontalPadding, MobileUi.dp(context, 18))
}
fun android.app.Activity.screenHeader(title: String, subtitle: String? = null): View = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(0, 0, 0, MobileUi.dp(context, 8))
    val backButton = MobileUi.label(context, "‹", 30f, Ui.ACCENT).apply {
        contentDescription = "Volver"
        isClickable = true
        isFocusable = true
        gravity = Gravity.CENTER
        background = MobileUi.touchable(context, MobileUi.rounded(context, Color.TRANSPARENT, 20))
        setOnClickListener { finish() }
    }
    addView(backButton, LinearLayout.LayoutParams(MobileUi.dp(context, 44), MobileUi.dp(context, 44)))
    val text = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }
    // The title is kept to one line and ellipsized. The subtitle is skipped only when it is null,
    // not when it is empty.
    text.addView(MobileUi.label(text.context, title, 21f, bold = true).ellipsizeEnd())
    if (subtitle != null) {
        text.addView(MobileUi.label(text.context, subtitle, 12.5f, Ui.MUTED))
    }
    addView(text, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
        leftMargin = MobileUi.dp(context, 4)
    })
}
/**
 * Returns null when no default playlist has been saved.
 */
fun android.app.Activity.savedDefaultId(): String? =
    getSharedPreferences("valrovia_selection", Context.MODE_PRIVATE).getString("default_playlist", null)
fun android.app.Activity.saveDefault(p: Playlist) {
    getSharedPreferences("valrovia_selection", Context.MODE_PRIVATE).edit().putString("default_playlist", p.id).apply()
}
fun android.app.Activity.openPlaylist(p: Playlist, kind: String = "live") {
    // Both screens get the same kind value, but under different extra keys.
    if (p.type == PlaylistType.XTREAM) {
        startActivity(
            Intent(this, MobileLibraryActivity::class.java)
                .putExtra("playlist_id", p.id)
                .putExtra("xtream_kind", kind)
        )
    } else {
        startActivity(
            Intent(this, ChannelsActivity::class.java)
                .putExtra("playlist_id", p.id)
                .putExtra("valrovia_content_kind", kind)
        )
    }
}
fun TextView.ellipsizeEnd(): TextView = apply {
    isSingleLine = true
    ellipsize = TextUtils.TruncateAt.END
}
