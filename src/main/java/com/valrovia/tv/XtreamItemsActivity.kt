/*
 * Shows the Xtream items of one kind, optionally narrowed to one category, for the Xtream playlist
 * held in the session. onCreate checks the intent extras and then takes one of two paths. In
 * landscape layout it hands the screen to an XtreamBrowser. Otherwise it builds a two-column grid
 * with a reload button and a name search box. In the grid path, load fetches the items and
 * favourite fingerprints into all, favorites and artwork, and filter puts the matching subset into
 * the adapter. Whether browser is null decides the path that the lifecycle and key methods take.
 */
package com.valrovia.tv

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import com.valrovia.tv.data.Favorites
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.XtreamAccount
import com.valrovia.tv.data.XtreamClient
import com.valrovia.tv.data.XtreamException
import com.valrovia.tv.data.XtreamItem
import com.valrovia.tv.data.XtreamKind
import com.valrovia.tv.ui.MediaCardAdapter
import com.valrovia.tv.ui.StatusView
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.XtreamArtwork
import com.valrovia.tv.ui.XtreamBrowser
import com.valrovia.tv.ui.ensureXtreamAuthenticated
import com.valrovia.tv.ui.isFavoriteKey
import com.valrovia.tv.ui.isLandscapeLayout
import com.valrovia.tv.ui.openXtreamItem
import com.valrovia.tv.ui.runAsync
import com.valrovia.tv.ui.searchBox
import com.valrovia.tv.ui.sessionXtreamPlaylist
import com.valrovia.tv.ui.toggleXtreamFavorite
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lista de contenido Xtream de un tipo, opcionalmente limitada a una categoría.
 *
 * En diseño horizontal delega en el navegador compartido; si no, muestra una rejilla
 * con búsqueda local, y las portadas salen solo de la caché de `XtreamArtwork`.
 */
class XtreamItemsActivity : Activity() {
    private var account: XtreamAccount? = null
    private var categoryId: String? = null
    private var categoryName: String? = null
    private lateinit var kind: XtreamKind
    private lateinit var playlist: Playlist
    /**
     * Stops loads from overlapping: it is set before the async call and cleared in the callback,
     * so pressing Reload during a fetch does nothing.
     */
    private var loading = false
    /**
     * Holds the token of the latest load; the token goes to authentication and to the item fetch,
     * and onDestroy sets it to true.
     */
    private var cancel: AtomicBoolean? = null
    /**
     * The full loaded list; filter always derives the adapter's items from it, never from the
     * previous filtered result.
     */
    private var all = emptyList<XtreamItem>()
    private var query = ""
    /**
     * Fingerprints built with Favorites.xtreamFingerprint; the adapter's favorite lambda checks
     * each item against this set.
     */
    private var favorites = emptySet<String>()

    /**
     * Keyed by item id and read by the adapter's image lambda, so an id with no cached cover gives
     * null.
     */
    private var artwork = emptyMap<String, String>()

    // Built on first use, once onCreate has set the kind.
    private val adapter by lazy {
        // The lambdas read the current fields on each call, so replacing favorites or artwork and
        // then notifying the adapter is enough to redraw the cards.
        MediaCardAdapter<XtreamItem>(
            poster = kind != XtreamKind.LIVE,
            title = { it.name },
            image = { artwork[it.id] },
            favorite = { favorites.contains(Favorites.xtreamFingerprint(it)) },
        )
    }

    // Solo en diseño horizontal: el navegador compartido sustituye a la rejilla.
    private var browser: XtreamBrowser? = null

    /**
     * These are set only in the grid path; in landscape they stay uninitialised, so methods that
     * use them must return early when browser is set.
     */
    private lateinit var status: StatusView
    private lateinit var list: GridView
    private lateinit var reload: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sin playlist Xtream en la sesión no hay credenciales con que ir a por los datos.
        val playlist = sessionXtreamPlaylist(this)
        if (playlist == null) {
            finish()
            return
        }
        this.playlist = playlist

        // An unknown or missing kind closes the screen before anything is built.
        val kind = XtreamKind.fromWire(intent.getStringExtra("xtream_kind"))
        if (kind == null) { finish(); return }
        this.kind = kind

        // El id de categoría llega por el intent: se valida antes de usarlo.
        val cid = intent.getStringExtra("xtream_category_id")
        // A present but invalid id closes the screen; a null id means no category filter.
        if (cid != null && !XtreamAccount.isValidId(cid)) { finish(); return }
        categoryId = cid
        // The name is kept only with an id and is cut to 150 characters; it feeds the title and is
        // passed when opening or favouriting items.
        categoryName = if (cid != null) {
            intent.getStringExtra("xtream_category_name")?.take(150)
        } else {
            null
        }

        if (isLandscapeLayout(this)) {
            var openError: String? = null
            // In landscape, a bad account does not close the screen: account stays null and the
            // message goes to the browser as accountError.
            account = try {
                XtreamAccount.from(playlist)
            } catch (e: XtreamException) {
                openError = e.userMessage
                null
            }
            // restore reads the state that onSaveInstanceState writes through browser.save.
            browser = XtreamBrowser(
                activity = this,
                playlist = playlist,
                account = account,
                initialKind = kind,
                kindSwitchable = false,
                initialCategoryId = categoryId,
                accountError = openError,
            ).also { it.restore(savedInstanceState) }
            Ui.setAppScreen(this, browser!!.build(), "search", kind == XtreamKind.LIVE)
            // Returning here skips the grid setup, so status, list and reload are never assigned
            // on this path.
            return
        }

        val root = Ui.screen(this)
        status = StatusView(this)
        reload = Ui.button(this, "Recargar") { load() }
        // Filtrado local sobre los elementos ya cargados.
        val search = searchBox(this, "Buscar por nombre") {
            query = it.trim()
            filter()
        }
        list = GridView(this).apply {
            numColumns = 2
            horizontalSpacing = Ui.dp(this@XtreamItemsActivity, 10)
            verticalSpacing = Ui.dp(this@XtreamItemsActivity, 10)
            columnWidth = Ui.dp(this@XtreamItemsActivity, 145)
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            setPadding(
                Ui.dp(this@XtreamItemsActivity, 4),
                Ui.dp(this@XtreamItemsActivity, 8),
                Ui.dp(this@XtreamItemsActivity, 4),
                Ui.dp(this@XtreamItemsActivity, 8),
            )
            clipToPadding = false
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
            )
            adapter = this@XtreamItemsActivity.adapter
            // The position indexes adapter.items, which is the filtered list, not all.
            setOnItemClickListener { _, _, position, _ -> open(position) }
            setOnItemLongClickListener { _, _, position, _ ->
                toggleAt(position)
                true
            }
        }

        root.addView(Ui.title(this, "${categoryName ?: "Todas las categorías"} · ${kind.label}"))
        root.addView(Ui.row(this, reload))
        root.addView(search)
        // La pista depende de si el tipo admite favoritos.
        root.addView(
            Ui.text(
                this,
                if (Favorites.supportsXtream(kind)) {
                    "OK: reproducir  ·  Mantén OK o pulsa Menú: añadir/quitar de favoritos"
                } else {
                    "OK: ver temporadas y episodios"
                },
                15f,
                Ui.MUTED,
            ),
        )
        root.addView(status)
        root.addView(list)

        Ui.setAppScreen(this, root, "search", kind == XtreamKind.LIVE)

        // The account is built after the layout exists so status can show the error; a null
        // account then makes load return at once, which leaves that error on screen.
        account = try {
            XtreamAccount.from(playlist)
        } catch (e: XtreamException) {
            status.error(e.userMessage)
            null
        }

        load()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        browser?.save(outState)
    }

    // Los favoritos pueden cambiar en otra actividad mientras esta sigue viva
    // sin pasar por onCreate.
    override fun onRestart() {
        super.onRestart()
        val landscapeBrowser = browser
        if (landscapeBrowser != null) {
            landscapeBrowser.refreshFavorites()
            return
        }
        // Nothing to refresh when the kind has no favourites or nothing has loaded yet; load reads
        // favourites itself.
        if (!Favorites.supportsXtream(kind) || all.isEmpty()) return
        val ctx = applicationContext
        val pid = playlist.id
        // A failed read is ignored and the previous set stays in use.
        runAsync({ Favorites.fingerprintsFor(ctx, pid) }) { result ->
            result.onSuccess {
                favorites = it
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroy() {
        // Sets the token of any in-flight load to true.
        cancel?.set(true)
        browser?.destroy()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val landscapeBrowser = browser
        if (landscapeBrowser != null) {
            // The browser sees keys first; keys it does not handle fall back to the default
            // handling.
            return if (landscapeBrowser.onKeyDown(keyCode)) true else super.onKeyDown(keyCode, event)
        }
        // Tecla de favoritos sobre el elemento seleccionado: lo añade o lo quita.
        if (isFavoriteKey(keyCode) && list.hasFocus()) {
            toggleAt(list.selectedItemPosition)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun load() {
        // With no account there is nothing to load, and the screen keeps its current status.
        val acc: XtreamAccount = account ?: return
        if (loading) return
        loading = true
        // Any older token is set to true before a new one replaces it.
        cancel?.set(true)
        val token = AtomicBoolean(false)
        cancel = token
        status.loading("Cargando ${kind.label.lowercase(Locale.ROOT)}…")

        val pl = playlist
        val k = kind
        val cat = categoryId
        val appCtx = applicationContext
        runAsync(
            {
                // Authentication runs before the fetch with the same token; an exception from
                // either ends in onFailure.
                ensureXtreamAuthenticated(pl, acc, token)
                val result = XtreamClient.items(acc, k, cat, token)
                val favs = if (Favorites.supportsXtream(k)) {
                    // A failure reading favourites gives an empty set, so the items still show.
                    runCatching { Favorites.fingerprintsFor(appCtx, pl.id) }.getOrDefault(emptySet())
                } else {
                    emptySet()
                }
                result to favs
            },
        ) { result ->
            loading = false
            // loading is cleared before either outcome is handled, so Reload works again after
            // both success and failure.
            result.onSuccess { (loaded, favs) ->
                favorites = favs
                all = loaded.items
                // Solo portadas ya cacheadas para esta categoría; aquí no se descargan.
                artwork = XtreamArtwork.cached(acc, k, cat).orEmpty()
                // Applies the current query to the new list, so a search typed before loading
                // finished is kept.
                filter()
                // An empty category moves focus to Reload, because the grid has nothing to focus.
                if (loaded.items.isEmpty()) {
                    status.info("Esta categoría no tiene contenido.")
                    reload.requestFocus()
                } else if (loaded.truncated) {
                    status.info("Mostrando los primeros 20000 elementos.")
                    list.requestFocus()
                } else {
                    status.info("${loaded.items.size} elementos")
                    list.requestFocus()
                }
            }
            result.onFailure {
                status.error(Ui.messageOf(it))
                reload.requestFocus()
            }
        }
    }

    private fun filter() {
        // The match is a case-insensitive substring on the trimmed query, for example "news"
        // matches "World News HD".
        val shown = if (query.isEmpty()) {
            all
        } else {
            all.filter { it.name.contains(query, ignoreCase = true) }
        }
        adapter.items = shown
        // Only shown when items exist but none match, so an empty category keeps the message that
        // load set.
        if (query.isNotEmpty() && shown.isEmpty() && all.isNotEmpty()) {
            status.info("Nada coincide con la búsqueda")
        }
    }

    private fun open(position: Int) {
        // Passes the filtered list with the position, so the index lines up with what the grid
        // shows.
        openXtreamItem(this, playlist, account, adapter.items, position, categoryName)
    }

    private fun toggleAt(position: Int) {
        // Solo los tipos que admiten favoritos.
        if (!Favorites.supportsXtream(kind)) return
        val item = adapter.items.getOrNull(position) ?: return
        toggleXtreamFavorite(this, playlist.id, item, categoryName) { added ->
            if (added == null) return@toggleXtreamFavorite
            val fp = Favorites.xtreamFingerprint(item)
            favorites = if (added) favorites + fp else favorites - fp
            adapter.notifyDataSetChanged()
        }
    }
}
