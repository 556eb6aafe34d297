package com.valrovia.tv.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.valrovia.tv.data.Favorites
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.XtreamAccount
import com.valrovia.tv.data.XtreamCategory
import com.valrovia.tv.data.XtreamClient
import com.valrovia.tv.data.XtreamItem
import com.valrovia.tv.data.XtreamKind
import com.valrovia.tv.data.XtreamList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Navegador Xtream con tres niveles — tipo (Live/VOD/Series) → categoría →
 * contenido (con carátulas de la API XC).
 *
 * El contenido se pega en el [BrowseLayout] del host y el estado
 * (tipo/categoría) se conserva mediante [save]/[restore].
 *
 * @param account la cuenta Xtream ya resuelta por el host. Si es null, la vista
 *   muestra el error [accountError] y ningún contenido.
 * @param kindSwitchable true si se puede cambiar de tipo de contenido. Cuando es
 *   false el tipo está fijado por el host y no hay chips Live/VOD/Series.
 */
class XtreamBrowser(
    private val activity: Activity,
    private val playlist: Playlist,
    private val account: XtreamAccount?,
    initialKind: XtreamKind,
    private val kindSwitchable: Boolean,
    private val initialCategoryId: String?,
    private val accountError: String?
) {
    /**
     * The class is main-thread only: fields are touched by UI callbacks and by runAsync result
     * blocks, and the generation counters assume no concurrent writers.
     */
    private val ui = BrowseLayout(activity)

    private lateinit var status: StatusView
    private lateinit var grid: GridView
    private lateinit var gridAdapter: MediaCardAdapter<XtreamItem>
    private lateinit var header: TextView
    private lateinit var counter: TextView
    private lateinit var sideList: ListView
    private lateinit var sideCounter: TextView

    private val kindButtons = LinkedHashMap<XtreamKind, Button>()
    private val sideAdapter = SidebarAdapter()

    var kind: XtreamKind = initialKind
        private set
    private var categoryId: String? = initialCategoryId
    /**
     * With no initial category, the first category the provider returns is opened instead of
     * "all".
     */
    private var categoryChosen: Boolean = initialCategoryId != null
    private var categoryName: String? = null

    private var categories: List<XtreamCategory> = emptyList()
    private var items: List<XtreamItem> = emptyList()
    private var artwork: Map<String, String> = emptyMap()
    private var favorites: Set<String> = emptySet()
    private var categoryQuery = ""
    private var itemQuery = ""
    private var searchMessage = false

    /** Generación de carga de categorías: descarta respuestas tardías tras un cambio de tipo. */
    private var catGen = 0
    /** Generación de carga de contenidos (cambiar de categoría no debe mezclarse). */
    private var itemGen = 0
    private var catCancel: AtomicBoolean? = null
    private var itemCancel: AtomicBoolean? = null

    /** Construye la vista raíz del navegador, lista para pegar en el host. */
    fun build(): View {
        val sidebar = ui.sidebar
        sidebar.addView(ui.titleView(playlist.name))
        sideCounter = ui.counterView()
        sidebar.addView(sideCounter)

        if (kindSwitchable) {
            // --- Selector de tipo de contenido (solo si la lista lo permite) ---
            val kindRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
            XtreamKind.values().forEach { k ->
                val b = ui.chip(k.label) { selectKind(k) }
                kindButtons[k] = b
                kindRow.addView(b, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    setMargins(0, Ui.dp(activity, 6), Ui.dp(activity, 4), 0)
                })
            }
            sidebar.addView(kindRow)
        } else {
            // Tipo único y fijo: se muestra en cabecera en vez de segmentar nada.
            val fixed = ui.counterView()
            fixed.text = kind.label
            fixed.setTextColor(Ui.ACCENT)
            sidebar.addView(fixed)
        }
        sidebar.addView(ui.search("Filtrar categorías") {
            categoryQuery = it.trim()
            showCategories()
        })
        sideList = ui.sidebarList(sideAdapter).apply {
            setOnItemClickListener { _, _, pos, _ ->
                sideAdapter.items.getOrNull(pos)?.let { chooseCategory(it) }
            }
        }
        sidebar.addView(sideList)

        // --- Área principal ---
        header = ui.titleView("")
        counter = ui.counterView()
        val titles = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        titles.addView(header)
        titles.addView(counter)
        val search = ui.search("Buscar en la categoría") {
            itemQuery = it.trim()
            showItems()
        }
        val headerRow = ui.headerRow(titles, search)
        titles.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        search.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)

        status = StatusView(activity)
        gridAdapter = newGridAdapter()
        // Non-LIVE kinds use the wide poster grid; a kind change later rebuilds the adapter and
        // column width in selectKind.
        grid = ui.grid(gridAdapter, poster = kind != XtreamKind.LIVE)
        bindGrid()

        ui.content.addView(headerRow)
        ui.content.addView(status)
        ui.content.addView(ui.counterView().apply {
            text = if (Favorites.supportsXtream(kind))
                "OK/toque: abrir  ·  Mantén o Menú: favorito"
            else
                "OK/toque: abrir"
        })
        ui.content.addView(grid)

        if (account == null) {
            status.error(accountError ?: "Lista Xtream no válida")
        } else {
            selectKind(kind)
        }
        return ui.root
    }

    /** Conecta los clics (abrir) y las pulsaciones largas (favorito) del grid. */
    private fun bindGrid() {
        grid.setOnItemClickListener { _, _, pos, _ ->
            openXtreamItem(activity, playlist, account, gridAdapter.items, pos, categoryName)
        }
        grid.setOnItemLongClickListener { _, _, pos, _ ->
            toggleAt(pos)
            true
        }
    }

    private fun newGridAdapter(): MediaCardAdapter<XtreamItem> =
        MediaCardAdapter(
            poster = kind != XtreamKind.LIVE,
            title = { it.name },
            image = { artwork[it.id] },
            favorite = { favorites.isNotEmpty() && Favorites.xtreamFingerprint(it) in favorites }
        )

    // ---------------------------------------------------------- Persistencia

    fun save(out: Bundle) {
        out.putString("xtream_kind", kind.wire)
        // A chosen category is saved even when its id is null, which stands for the "all
        // categories" entry.
        if (categoryChosen) {
            out.putBoolean(STATE_CHOSEN, true)
            out.putString("xtream_category_id", categoryId)
        }
    }

    fun restore(state: Bundle?) {
        state ?: return
        val k = XtreamKind.fromWire(state.getString("xtream_kind"))
        // El tipo guardado solo se aplica si se puede cambiar de tipo: si el host
        // fijó el tipo (kindSwitchable == false), un estado antiguo no debe moverlo.
        if (k != null && kindSwitchable) kind = k
        if (state.getBoolean(STATE_CHOSEN)) {
            categoryChosen = true
            // A saved id that fails validation becomes null, so the browser falls back to all
            // categories instead of dropping the choice.
            categoryId = state.getString("xtream_category_id")?.takeIf { XtreamAccount.isValidId(it) }
        }
    }

    fun destroy() {
        catCancel?.set(true)
        itemCancel?.set(true)
    }

    fun refreshFavorites() {
        // Nothing on screen carries a mark yet, so the reload is skipped.
        if (items.isEmpty()) return
        val appCtx = activity.applicationContext
        val playlistId = playlist.id
        runAsync(activity, { Favorites.fingerprintsFor(appCtx, playlistId) }) { res ->
            if (res.isSuccess) {
                favorites = res.getOrThrow()
                gridAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Con la tecla de favorito y el foco en el grid, alterna el favorito del
     * elemento seleccionado. Devuelve true si la tecla se consumió.
     */
    fun onKeyDown(keyCode: Int): Boolean {
        if (isFavoriteKey(keyCode) && grid.hasFocus()) {
            // With no selection this is -1; toggleAt then finds no item and does nothing.
            toggleAt(grid.selectedItemPosition)
            return true
        }
        return false
    }

    // ------------------------------------------------------------- Categorías

    private fun selectKind(k: XtreamKind) {
        val acc = account ?: return
        // Both loads are cancelled before state changes, so neither can finish against the new
        // kind.
        catCancel?.set(true)
        itemCancel?.set(true)
        // The first call from build passes the current kind, so a restored or initial category
        // survives; only a real switch clears it.
        val changed = k != kind
        kind = k
        if (changed) {
            categoryChosen = false
            categoryId = null
            items = emptyList()
            artwork = emptyMap()
            // A fresh adapter is needed because the poster flag is fixed when the adapter is
            // built.
            gridAdapter = newGridAdapter()
            val poster = kind != XtreamKind.LIVE
            grid.adapter = gridAdapter
            grid.columnWidth = Ui.dp(
                activity,
                when {
                    // Below 600dp smallest width columns are 104dp for posters and 118dp
                    // otherwise; larger screens use 132 and 150.
                    activity.resources.configuration.smallestScreenWidthDp < 600 -> if (poster) 104 else 118
                    else -> if (poster) 132 else 150
                }
            )
        }
        // Each key is a kind and each value its chip; the selected kind gets a leading dot.
        kindButtons.forEach { (chipKind, chip) ->
            chip.text = if (chipKind == k) "● ${chipKind.label}" else chipKind.label
        }

        // Caché de categorías (clave por playlist, cuenta y tipo)
        categoryCache[cacheKey(acc, k)]?.let {
            // A response still in flight for the previous kind is ignored as well.
            catGen++
            onCategories(it)
            return
        }
        val cancel = AtomicBoolean(false)
        catCancel = cancel
        // The counter is bumped so that any earlier response still in flight is ignored when it
        // arrives.
        val gen = ++catGen
        categories = emptyList()
        showCategories()
        status.loading("Cargando categorías de ${k.label}…")
        runAsync(activity, {
            ensureXtreamAuthenticated(playlist, acc, cancel)
            XtreamClient.categories(acc, k, cancel)
        }) { res ->
            if (gen != catGen) return@runAsync
            res.onSuccess {
                categoryCache[cacheKey(acc, k)] = it
                onCategories(it)
            }
            res.onFailure {
                status.error(Ui.messageOf(it) +
                    (if (kindSwitchable) "  ·  Pulsa «${k.label}» para reintentar." else ""))
                (kindButtons[k] ?: sideList).requestFocus()
            }
        }
    }

    private fun onCategories(res: XtreamList<XtreamCategory>) {
        categories = res.items
        sideCounter.text = when {
            res.items.isEmpty() -> "El proveedor no ofrece categorías de ${kind.label}"
            res.truncated -> "Primeras 3000 categorías de ${kind.label}"
            else -> "${res.items.size} categorías de ${kind.label}"
        }
        showCategories()
        // Categoría elegida antes: si ya no existe, se muestran todas.
        val target = if (categoryChosen) {
            // A remembered category missing from the new list, or a null id, resolves to "all
            // categories".
            categoryId?.let { wanted -> res.items.firstOrNull { it.id == wanted } } ?: XtreamCategory(null, ALL)
        } else res.items.firstOrNull() ?: XtreamCategory(null, ALL)
        loadItems(target)
    }

    private fun showCategories() {
        val acc = account
        val counts = if (acc != null) countCache else emptyMap()
        fun countFor(id: String?): Int? =
            acc?.let { counts["${cacheKey(it, kind)}|${id ?: "*"}"] }

        val filtered = if (categoryQuery.isEmpty()) categories
            else categories.filter { it.name.contains(categoryQuery, ignoreCase = true) }
        val entries = ArrayList<SidebarEntry>(filtered.size + 1)
        // While filtering, the "all" entry is hidden unless there are no categories at all, so the
        // list is never empty.
        if (categoryQuery.isEmpty() || categories.isEmpty()) {
            entries.add(SidebarEntry(null, ALL, countFor(null)))
        }
        filtered.forEach { entries.add(SidebarEntry(it.id, it.name, countFor(it.id))) }
        sideAdapter.items = entries
        markActive()
    }

    private fun markActive() {
        // A null categoryId matches the "all" entry, whose key is null.
        val idx = sideAdapter.items.indexOfFirst { it.key == categoryId }
        sideList.clearChoices()
        if (idx >= 0) sideList.setItemChecked(idx, true)
    }

    private fun chooseCategory(e: SidebarEntry) {
        account ?: return
        loadItems(XtreamCategory(e.key, e.label))
    }

    private fun loadItems(cat: XtreamCategory) {
        val acc = account ?: return
        itemCancel?.set(true)
        val cancel = AtomicBoolean(false)
        itemCancel = cancel
        val gen = ++itemGen
        categoryId = cat.id
        // The name is kept only for a real category, capped at 150 characters; "all" leaves it
        // null.
        categoryName = cat.id?.let { cat.name.take(150) }
        categoryChosen = true
        header.text = cat.name
        counter.text = ""
        items = emptyList()
        artwork = emptyMap()
        showItems()
        markActive()
        val k = kind
        status.loading("Cargando ${k.label.lowercase()}…")
        val appCtx = activity.applicationContext
        runAsync(activity, {
            ensureXtreamAuthenticated(playlist, acc, cancel)
            val result = XtreamClient.items(acc, k, cat.id, cancel)
            // Marcas de favoritos (si fallan, se sigue sin marcas)
            val favs: Set<String> = if (Favorites.supportsXtream(k)) {
                // A failure reading favorites must not fail the whole item load, so it degrades to
                // no marks.
                runCatching { Favorites.fingerprintsFor(appCtx, playlist.id) }.getOrDefault(emptySet())
            } else emptySet()
            result to favs
        }) { res ->
            if (gen != itemGen) return@runAsync
            res.onSuccess { (result, favs) ->
                favorites = favs
                items = result.items
                // Artwork already cached for this account, kind and category is shown at once;
                // otherwise it is fetched below.
                artwork = XtreamArtwork.cached(acc, k, cat.id) ?: emptyMap()
                // Caché de tamaños de categoría (sidebar en la próxima visita)
                countCache["${cacheKey(acc, k)}|${cat.id ?: "*"}"] = result.items.size
                // The whole map is dropped rather than evicted piecemeal, so counts disappear
                // until each category is loaded again.
                if (countCache.size > 2000) countCache.clear()
                showCategories()
                showItems()
                when {
                    result.items.isEmpty() -> status.info("Esta categoría no tiene contenido.")
                    result.truncated -> status.info("Mostrando los primeros 20000 elementos.")
                    else -> status.hide()
                }
                if (result.items.isNotEmpty()) {
                    // Focus moves to the grid only if the user is not browsing the sidebar.
                    if (!sideList.hasFocus()) grid.requestFocus()
                }
                if (result.items.isNotEmpty() && artwork.isEmpty()) {
                    // The same cancel flag and generation are reused, so a later category load
                    // discards this artwork.
                    loadArtwork(acc, k, cat.id, cancel, gen)
                }
            }
            res.onFailure {
                status.error(Ui.messageOf(it) +
                    "  ·  Pulsa la categoría para reintentar.")
                sideList.requestFocus()
            }
        }
    }

    /** Carga las carátulas en segundo plano; se descartan si ya hay otra carga de contenidos. */
    private fun loadArtwork(acc: XtreamAccount, k: XtreamKind, catId: String?, cancel: AtomicBoolean, gen: Int) {
        runAsync(activity, { XtreamArtwork.load(acc, k, catId, cancel) }) { res ->
            if (gen != itemGen) return@runAsync
            res.onSuccess {
                if (it.isNotEmpty()) {
                    artwork = it
                    gridAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    // --------------------------------------------------------------- Contenidos

    private fun showItems() {
        val shown = if (itemQuery.isEmpty()) items
            else items.filter { it.name.contains(itemQuery, ignoreCase = true) }
        gridAdapter.items = shown
        counter.text = when {
            items.isEmpty() -> ""
            itemQuery.isEmpty() -> "${items.size} ${unit()}"
            else -> "${shown.size} de ${items.size} ${unit()}"
        }
        // The "no match" message is shown only when the category has items but the filter hides
        // them all.
        if (itemQuery.isNotEmpty() && shown.isEmpty() && items.isNotEmpty()) {
            status.info("Nada coincide con la búsqueda")
            searchMessage = true
        } else if (searchMessage) {
            status.hide()
            searchMessage = false
        }
    }

    private fun unit() = when (kind) {
        XtreamKind.LIVE -> "canales"
        XtreamKind.VOD -> "películas"
        XtreamKind.SERIES -> "series"
    }

    // ----------------------------------------------------------------- Favoritos

    private fun toggleAt(pos: Int) {
        if (!Favorites.supportsXtream(kind)) return
        val item = gridAdapter.items.getOrNull(pos) ?: return
        toggleXtreamFavorite(activity, playlist.id, item, categoryName) { now ->
            if (now != null) {
                val fp = Favorites.xtreamFingerprint(item)
                favorites = if (now) favorites + fp else favorites - fp
                gridAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun cacheKey(acc: XtreamAccount, k: XtreamKind) =
        "${playlist.id}|${acc.cacheKey}|${k.wire}"

    companion object {
        private const val ALL = "Todas las categorías"
        private const val STATE_CHOSEN = "xtream_browser_category_chosen"

        /** Caché de categorías por (playlist, cuenta, tipo), LRU de hasta 12 entradas. */
        private val categoryCache = object : LinkedHashMap<String, XtreamList<XtreamCategory>>(8, 0.75f, true) {
            // With access order enabled, a lookup refreshes an entry and the least recently used
            // one is evicted once there are more than 12.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, XtreamList<XtreamCategory>>?) = size > 12
        }

        /**
         * Tamaños de categoría por (playlist, cuenta, tipo, id de categoría).
         * Se rellena cuando la categoría se carga y la sidebar los pinta en las
         * visitas siguientes. Se vacía entera si pasa de 2000 entradas.
         */
        private val countCache = HashMap<String, Int>()
    }
}
