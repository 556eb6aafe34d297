/*
 * Shows an Xtream library on phones, picking a layout from the orientation at creation. onCreate
 * loads the session playlist, resolves the content kind and builds the account. In landscape
 * everything goes to XtreamBrowser, which then owns saving state, key handling, favorites refresh
 * and teardown. In portrait, select loads categories for the kind on a background thread, guarded
 * by a generation counter and a cancel flag, and caches them per kind. show prepends a catch-all
 * row, filter narrows the list by the search query, and a tap starts XtreamItemsActivity with the
 * category in extras.
 */
package com.valrovia.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.valrovia.tv.XtreamItemsActivity
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.XtreamAccount
import com.valrovia.tv.data.XtreamCategory
import com.valrovia.tv.data.XtreamClient
import com.valrovia.tv.data.XtreamException
import com.valrovia.tv.data.XtreamKind
import com.valrovia.tv.data.XtreamList
import com.valrovia.tv.ui.StatusView
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.XtreamBrowser
import com.valrovia.tv.ui.ensureXtreamAuthenticated
import com.valrovia.tv.ui.runAsync
import com.valrovia.tv.ui.searchBox
import com.valrovia.tv.ui.sessionXtreamPlaylist

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Xtream library for phones.
 *
 * Portrait: a searchable category list; tapping a category opens
 * [XtreamItemsActivity].
 * Landscape: the shared [XtreamBrowser].
 */
class MobileLibraryActivity : Activity() {

    private lateinit var playlist: Playlist
    private var account: XtreamAccount? = null
    private var kind = XtreamKind.LIVE
    private var browser: XtreamBrowser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session playlist the activity finishes at once and builds no UI; `return
        // finish()` compiles because finish returns Unit.
        playlist = sessionXtreamPlaylist(this) ?: return finish()
        // Saved state is read before the intent extra, so a recreated activity keeps the kind it
        // last showed; a missing or unrecognised wire value falls back to LIVE.
        kind = XtreamKind.fromWire(
            savedInstanceState?.getString("xtream_kind")
                ?: intent.getStringExtra("xtream_kind")
        ) ?: XtreamKind.LIVE
        var authError: String? = null
        // A failed account build leaves account null and keeps the exception's user message, which
        // goes to the browser in landscape or to the error panel in portrait.
        account = try {
            XtreamAccount.from(playlist)
        } catch (e: XtreamException) {
            authError = e.userMessage
            null
        }

        // This branch returns early, so the portrait lateinit fields (status, errors, countText)
        // are never set here; code that touches them must run only in portrait.
        if (MobileUi.isLandscape(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            val b = XtreamBrowser(this, playlist, account, kind,
                false, null, authError)
            b.restore(savedInstanceState)
            browser = b
            shellWithBar(this, b.build(), NavTab.SEARCH, kind == XtreamKind.LIVE)
            return
        }
        buildPortrait()
        // The fixed Spanish message is used only when no exception message was captured.
        if (account == null) errors.show(MobileLogic.providerError(authError
            ?: "Los datos de la cuenta Xtream no son válidos."))
        else select(kind)
    }

    // --- portrait category library -----------------------------------------

    private lateinit var status: StatusView
    private lateinit var errors: ErrorPanel
    private lateinit var countText: TextView
    private val adapter = CategoryAdapter()
    private var all: List<XtreamCategory> = emptyList()
    private var query = ""
    /**
     * Holds one loaded list per kind; retry removes the entry to force a fresh fetch.
     */
    private val cache = HashMap<XtreamKind, XtreamList<XtreamCategory>>()
    /**
     * Each select increments this, and its callback compares its captured value, so only the
     * newest request may update the UI.
     */
    private var gen = 0
    /**
     * Cancel flag of the request in flight; it is set when a newer select starts or the activity
     * is destroyed.
     */
    private var cancel: AtomicBoolean? = null

    private fun buildPortrait() {
        val root = mobileContent(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        root.addView(screenHeader(this, playlist.name,
            "Xtream Codes · gira el móvil para la vista IPTV"))
        root.addView(MobileUi.card(this).apply {
            addView(MobileUi.label(context, kind.label.uppercase(), 18f, Ui.ACCENT, true))
            addView(MobileUi.label(context,
                "Selecciona una categoría. Usa Atrás para volver a Inicio y cambiar de sección.",
                12f, Ui.MUTED))
        })
        root.addView(searchBox(this, "Buscar categoría") {
            // Each edit trims the text and refilters the loaded list locally, with no network
            // call.
            query = it.trim(); filter()
        })
        countText = MobileUi.label(this, "", 12f, Ui.MUTED).apply {
            setPadding(MobileUi.dp(context, 4), 0, 0, MobileUi.dp(context, 4))
        }
        root.addView(countText)
        status = StatusView(this)
        errors = ErrorPanel(this).apply {
            // Dropping the cached list makes the following select fetch it again instead of
            // reshowing stale data.
            onRetry = {
                cache.remove(kind)
                select(kind)
            }
        }
        root.addView(status)
        root.addView(errors)
        root.addView(ListView(this).apply {
            adapter = this@MobileLibraryActivity.adapter
            divider = ColorDrawable(Color.TRANSPARENT)
            dividerHeight = MobileUi.dp(context, 7)
            selector = MobileUi.rounded(
                context, Color.argb(0x32, 0x43, 0xEF, 0xDF), 14)
            clipToPadding = false
            setPadding(0, MobileUi.dp(context, 2), 0, MobileUi.dp(context, 6))
            // pos indexes the filtered list the adapter currently holds, not the full list.
            setOnItemClickListener { _, _, pos, _ ->
                this@MobileLibraryActivity.adapter.items.getOrNull(pos)?.let { open(it) }
            }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        shellWithBar(this, root, NavTab.SEARCH, kind == XtreamKind.LIVE)
    }

    /** The [XtreamBrowser] saves state itself in landscape; this covers portrait. */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val b = browser
        // Portrait stores only the kind, under the same key onCreate reads back.
        if (b != null) b.save(outState) else outState.putString("xtream_kind", kind.wire)
    }

    /** Favorites may have changed while another screen was open (landscape browser). */
    override fun onRestart() {
        super.onRestart()
        browser?.refreshFavorites()
    }

    /** Lets the landscape browser handle keys first. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val b = browser
        // A key the browser consumes stops here; anything else, such as Back, gets the default
        // handling.
        if (b != null && b.onKeyDown(keyCode)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        cancel?.set(true)
        browser?.destroy()
        super.onDestroy()
    }

    private fun select(k: XtreamKind) {
        // Cancelling the previous request and bumping gen before the cache check means a cache hit
        // also discards any result still pending.
        cancel?.set(true)
        val g = ++gen
        kind = k
        errors.hide()
        cache[k]?.let { show(it); return }
        // With no account nothing loads; the error panel was already shown by onCreate.
        val acc = account ?: return
        val c = AtomicBoolean(false)
        cancel = c
        // Clears the previous kind's rows so they are not visible while the new list loads.
        all = emptyList(); adapter.items = emptyList(); countText.text = ""
        status.loading("Cargando categorías de ${k.label}…")
        val p = playlist
        runAsync(this, {
            // Authentication and the category fetch both run off the main thread and share the
            // cancel flag.
            ensureXtreamAuthenticated(p, acc, c)
            XtreamClient.categories(acc, k, c)
        }) { result ->
            // Ignore results superseded by a newer selection.
            if (g != gen) return@runAsync
            status.hide()
            // Only successful results are cached; a failure shows the error panel, whose retry
            // reloads this kind.
            result.onSuccess { cache[k] = it; show(it) }
                .onFailure { errors.show(it) }
        }
    }

    private fun show(res: XtreamList<XtreamCategory>) {
        status.hide()
        // A synthetic row with a null id is put first; if the provider returns 12 categories, all
        // holds 13 rows and the count reads "12 categorías".
        all = listOf(XtreamCategory(null, "Todas las categorías")) + res.items
        countText.text = when {
            res.items.isEmpty() -> "El proveedor no ofrece categorías de ${kind.label}. " +
                "Prueba «Todas las categorías»."
            // The truncated flag says the provider list was cut short, hence the "first 3000"
            // wording.
            res.truncated -> "Primeras 3000 categorías de ${kind.label}"
            else -> "${res.items.size} categorías de ${kind.label}"
        }
        filter()
    }

    /** Locally filter the label set; order is the provider's own and untouched. */
    private fun filter() {
        // A non-empty query also drops the null-id catch-all row; for example, "sport" over
        // [Todas, Sports, News] leaves only [Sports].
        val shown = if (query.isEmpty()) all
        else all.filter { it.id != null && it.name.contains(query, ignoreCase = true) }
        adapter.items = shown
        when {
            // The no-match message appears only once data has loaded; with nothing loaded the
            // status view is left as it is.
            query.isNotEmpty() && shown.isEmpty() && all.isNotEmpty() ->
                status.info("Ninguna categoría coincide con «$query»")
            // Before a load has shown, the status view keeps its loading message.
            all.isNotEmpty() -> status.hide()
        }
    }

    private fun open(c: XtreamCategory) {
        // The category id is null for the catch-all row, and that null is passed on as the extra.
        startActivity(Intent(this, XtreamItemsActivity::class.java)
            .putExtra("playlist_id", playlist.id)
            .putExtra("xtream_kind", kind.wire)
            .putExtra("xtream_category_id", c.id)
            .putExtra("xtream_category_name", c.name))
    }

    private class CategoryAdapter : BaseAdapter() {
        var items: List<XtreamCategory> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        /**
         * Ids are plain positions, so they change whenever the filter changes.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val ctx = parent.context
            // A reused row keeps its two children, the name label at index 0 and the chevron after
            // it; the getChildAt(0) cast below depends on that order.
            val row = (convertView as? LinearLayout) ?: LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = MobileUi.dp(ctx, 66)
                isFocusable = true
                setPadding(MobileUi.dp(ctx, 16), MobileUi.dp(ctx, 12),
                    MobileUi.dp(ctx, 14), MobileUi.dp(ctx, 12))
                background = MobileUi.touchable(ctx, MobileUi.rounded(
                    ctx, MobileUi.CARD, 16, MobileUi.STROKE))
                layoutParams = AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT)
                addView(MobileUi.label(ctx, "", 15.5f).apply {
                    isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(MobileUi.label(ctx, "›", 20f, Ui.ACCENT).apply {
                    setPadding(MobileUi.dp(ctx, 8), 0, 0, 0)
                })
            }
            val c = items[position]
            (row.getChildAt(0) as TextView).apply {
                text = c.name
                // "Todas las categorías" is the provider-free row: accent reads
                // as "everything", white as an ordinary provider label.
                setTextColor(if (c.id == null) Ui.ACCENT else Color.WHITE)
                // Size and bold are applied on every bind, overriding the 15.5f the label was
                // built with.
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
            }
            row.contentDescription = "Categoría ${c.name}"
            return wrap(ctx, row)
        }

        /** Reapplies the row's padding and list layout params and tags it if it has no tag yet. */
        private fun wrap(ctx: Context, row: LinearLayout): View {
            row.setPadding(row.paddingLeft, row.paddingTop, row.paddingRight, row.paddingBottom)
            val lp = row.layoutParams as? AbsListView.LayoutParams
            if (lp != null) row.layoutParams = lp
            // A row with no tag gets Unit; an existing tag is kept.
            row.tag = row.tag ?: Unit
            return row
        }
    }
}
