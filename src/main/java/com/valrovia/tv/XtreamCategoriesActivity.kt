/*
 * Shows the categories of one Xtream section, such as live, with a search box that filters them by
 * name. In landscape layout the whole screen is handed to XtreamBrowser, and the list, status and
 * loading code below is not used. Otherwise the account is built from the session playlist, and
 * select picks the section. select either shows a cached category list or starts load. A load runs
 * authentication and the category fetch off the calling path, then passes its result through show
 * and filter into the adapter. Picking a row opens XtreamItemsActivity for that category.
 */
package com.valrovia.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ListView
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.Session
import com.valrovia.tv.data.XtreamAccount
import com.valrovia.tv.data.XtreamCategory
import com.valrovia.tv.data.XtreamClient
import com.valrovia.tv.data.XtreamException
import com.valrovia.tv.data.XtreamKind
import com.valrovia.tv.data.XtreamList
import com.valrovia.tv.ui.StatusView
import com.valrovia.tv.ui.TextListAdapter
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.XtreamBrowser
import com.valrovia.tv.ui.ensureXtreamAuthenticated
import com.valrovia.tv.ui.isLandscapeLayout
import com.valrovia.tv.ui.runAsync
import com.valrovia.tv.ui.searchBox
import com.valrovia.tv.ui.sessionXtreamPlaylist
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

/** Categorías de una sección Xtream con su búsqueda. */
class XtreamCategoriesActivity : Activity() {

    private lateinit var playlist: Playlist
    private lateinit var list: ListView
    private lateinit var status: StatusView

    private var account: XtreamAccount? = null
    private var kind = XtreamKind.LIVE
    /**
     * Category lists keyed by section, filled only by successful loads, so showing a section again
     * skips the network for the life of this activity.
     */
    private val cache = HashMap<XtreamKind, XtreamList<XtreamCategory>>()

    private var browser: XtreamBrowser? = null
    private var all: List<XtreamCategory> = emptyList()
    private var query = ""

    // Solo acepta resultados de la petición más reciente (evita pintar una sección obsoleta).
    private var loadGen = 0
    /**
     * Token for the current load; setting it to true asks the running fetch to stop, and each new
     * load replaces it.
     */
    private var cancel: AtomicBoolean? = null

    private val adapter =
        TextListAdapter<XtreamCategory> { category ->
            category.name
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playlist = sessionXtreamPlaylist(this) ?: run {
            finish()
            return
        }

        // Restaura la sección guardada o, si no hay, la pedida en el intent.
        val startKind = savedInstanceState?.getString(KEY_KIND) ?: intent.getStringExtra("xtream_kind")
        // An unknown or missing wire value falls back to LIVE rather than failing.
        kind = XtreamKind.fromWire(startKind) ?: XtreamKind.LIVE
        Session.currentContentKind = kind.wire

        if (isLandscapeLayout(this)) {
            // An account error here is not shown directly; its message is passed to the browser,
            // which receives a null account.
            var probeError: String? = null
            account =
                try {
                    XtreamAccount.from(playlist)
                } catch (e: XtreamException) {
                    probeError = e.userMessage
                    null
                }
            browser =
                XtreamBrowser(
                    this,
                    playlist,
                    account,
                    kind,
                    false,
                    null,
                    probeError,
                ).also {
                    it.restore(savedInstanceState)
                }
            // Returning here leaves list and status uninitialised, so nothing below may run in
            // landscape.
            Ui.setAppScreen(this, browser!!.build(), TAB_SEARCH, kind == XtreamKind.LIVE)
            return
        }

        val root = Ui.screen(this)
        status = StatusView(this)
        val search =
            searchBox(this, "Buscar categoría") { text ->
                query = text.trim()
                filter()
            }

        list =
            Ui.listView(this).apply {
                adapter = this@XtreamCategoriesActivity.adapter
                setOnItemClickListener { _, _, pos, _ ->
                    // Respeta el filtro activo: lee del adaptador, no de la lista completa.
                    this@XtreamCategoriesActivity.adapter.items.getOrNull(pos)?.let(::open)
                }
            }

        root.addView(Ui.title(this, playlist.name + " · Xtream"))
        root.addView(search)
        root.addView(Ui.text(this, "Selecciona una categoría  ·  Atrás para cambiar de sección", 15f, Ui.MUTED))
        root.addView(status)
        root.addView(list)
        Ui.setAppScreen(this, root, TAB_SEARCH, kind == XtreamKind.LIVE)

        account =
            try {
                XtreamAccount.from(playlist)
            } catch (e: XtreamException) {
                // Without an account nothing is loaded; the screen stays on the error message.
                status.error(e.userMessage)
                list.requestFocus()
                return
            }
        select(kind)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When the browser exists it saves its own state, and KEY_KIND is written only when there
        // is no browser.
        browser?.save(outState) ?: outState.putString(KEY_KIND, kind.wire)
    }

    override fun onRestart() {
        super.onRestart()
        browser?.refreshFavorites()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (browser?.onKeyDown(keyCode) == true) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Stops any in-flight fetch so its result is not delivered after the activity is gone.
        cancel?.set(true)
        browser?.destroy()
        super.onDestroy()
    }

    private fun select(next: XtreamKind) {
        cancel?.set(true) // corta la carga de la sección anterior
        // Bumping the generation before a cache hit also makes any pending load result stale.
        loadGen++
        kind = next
        val cached = cache[next]
        if (cached != null) show(cached) else load(next)
    }

    private fun load(target: XtreamKind) {
        // Without an account the list keeps whatever it showed before.
        val acc = account ?: return
        cancel?.set(true)
        val token = AtomicBoolean(false)
        cancel = token
        loadGen++
        val gen = loadGen
        // Clearing first keeps the old section's rows from staying visible while the new one
        // loads.
        all = emptyList()
        adapter.items = emptyList()
        status.loading("Cargando categorías de ${target.label}…")

        val pl = playlist
        runAsync(
            {
                ensureXtreamAuthenticated(pl, acc, token)
                XtreamClient.categories(acc, target, token)
            },
        ) { result ->
            // Descarta resultados de una sección que ya no es la actual.
            if (gen != loadGen) return@runAsync
            result.onSuccess { res ->
                cache[target] = res
                show(res)
            }
            result.onFailure { error ->
                status.error("${Ui.messageOf(error)}  ·  Vuelve a entrar para reintentar.")
            }
        }
    }

    private fun show(res: XtreamList<XtreamCategory>) {
        // The synthetic first entry has a null id, which the items screen receives as
        // xtream_category_id to mean no category filter.
        all = listOf(XtreamCategory(null, "Todas las categorías")) + res.items
        filter()
        when {
            res.items.isEmpty() -> {
                status.info("El proveedor no ofrece categorías de ${kind.label}. Prueba «Todas las categorías».")
            }
            res.truncated -> {
                status.info("Mostrando las primeras 3000 categorías.")
            }
            else -> {
                status.info("${res.items.size} categorías de ${kind.label}")
            }
        }
        list.requestFocus()
    }

    private fun filter() {
        val items =
            if (query.isEmpty()) {
                all
            } else {
                // A non-empty query excludes the null-id "all" entry. For example, "spo" keeps
                // "Sports" but not "Todas las categorías". Matching is a case-insensitive
                // substring test.
                all.filter { it.id != null && it.name.contains(query, ignoreCase = true) }
            }
        adapter.items = items
        // The all.isNotEmpty() check keeps this message from showing while nothing is loaded yet.
        if (query.isNotEmpty() && items.isEmpty() && all.isNotEmpty()) {
            status.info("Ninguna categoría coincide con la búsqueda")
        }
    }

    private fun open(category: XtreamCategory) {
        startActivity(
            Intent(this, XtreamItemsActivity::class.java)
                .putExtra("playlist_id", playlist.id)
                .putExtra("xtream_kind", kind.wire)
                .putExtra("xtream_category_id", category.id)
                .putExtra("xtream_category_name", category.name),
        )
    }

    private companion object {
        /**
         * Uses the same key string as the intent extra read in onCreate.
         */
        const val KEY_KIND = "xtream_kind"
        const val TAB_SEARCH = "search"
    }
}
