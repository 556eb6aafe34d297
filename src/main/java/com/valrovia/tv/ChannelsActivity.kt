/*
 * Lists the items of one catalogue section (live, vod or series) of the session's playlist, and
 * filters them in memory by category, favourites and search text. onCreate reads the playlist and
 * section from the intent and builds one of two screens. In portrait, a category list swaps to a
 * channel list; in landscape, a group sidebar sits beside a card grid. A background load then
 * fills `all` and `favorites`. Every filter change goes through filter(), which rebuilds `shown`,
 * and the adapters, play() and toggleAt() all index into that list.
 */
package com.valrovia.tv

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.valrovia.tv.data.CatalogueSection
import com.valrovia.tv.data.Channel
import com.valrovia.tv.data.EpgLoader
import com.valrovia.tv.data.Favorites
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.PlaylistLoader
import com.valrovia.tv.data.Session
import com.valrovia.tv.ui.BrowseLayout
import com.valrovia.tv.ui.MediaCardAdapter
import com.valrovia.tv.ui.SidebarAdapter
import com.valrovia.tv.ui.SidebarEntry
import com.valrovia.tv.ui.StatusView
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.isFavoriteKey
import com.valrovia.tv.ui.isLandscapeLayout
import com.valrovia.tv.ui.runAsync
import com.valrovia.tv.ui.toggleFavorite

/**
 * Lista de contenidos de la lista activa con buscador y filtro por categoría.
 *
 * La lista completa se obtiene en segundo plano y se filtra en memoria. Los adaptadores
 * reutilizan las vistas.
 */
class ChannelsActivity : Activity() {

    /**
     * Created in onCreate before either build method runs, because both layouts add this same view
     * to their hierarchy.
     */
    private lateinit var status: StatusView

    /**
     * Set only after the Session lookup succeeds. While it is null, toggleAt, openGuide and
     * onRestart return without doing anything.
     */
    private var playlistId: String? = null
    /**
     * The whole loaded section, assigned once per successful load; category counts and sidebar
     * counts are always derived from this list.
     */
    private var all: List<Channel> = emptyList()
    /**
     * The filtered subset of `all` that both adapters display and that play() hands over as the
     * play queue; every click position refers to this list.
     */
    private var shown: List<Channel> = emptyList()
    /** Texto actual del buscador, para refiltrar al sincronizar favoritos. */
    private var searchQuery = ""
    /** En vertical, si se está mostrando la pantalla de categorías. */
    private var showingCategories = true
    /**
     * True only on a fresh portrait start, and cleared the first time a non-empty load switches to
     * the category screen.
     */
    private var showCategoriesOnLoad = false
    /** Categoría elegida; null significa «todas las categorías». */
    private var selectedGroup: String? = null
    /** Categorías visibles: nombre y número de elementos. Incluye la opción global. */
    private var categoryRows: List<Pair<String, Int>> = emptyList()
    /** Fingerprints de canales marcados como favoritos (alimentan la estrella y el filtro). */
    private var favorites: Set<String> = emptySet()
    /**
     * When true, filter keeps only items whose URL fingerprint is in `favorites`; selecting the
     * favourites sidebar entry also clears selectedGroup.
     */
    private var favoritesOnly = false
    /** Sección de catálogo que explora esta pantalla: live (por defecto), vod o series. */
    private var contentKind = "live"
    // Vistas construidas por código, sin XML.
    private var list: ListView? = null
    /**
     * Non-null only in portrait; several methods use this as the portrait test, just as a non-null
     * `grid` marks landscape.
     */
    private var categoriesList: ListView? = null
    private var grid: GridView? = null
    private var counter: TextView? = null
    /**
     * Last sidebar filter text, used as the default argument of updateSidebar so that rebuilds
     * after a load or a toggle keep what the user typed.
     */
    private var categoryFilter = ""
    private var groupButton: Button? = null
    private var searchInput: EditText? = null
    // Columna izquierda con las categorías (tipo pestañas apiladas).
    private var sideList: ListView? = null
    private var sideCounter: TextView? = null
    private var headerView: TextView? = null
    /**
     * Records whether the status view is showing filter's own "no results" message, so filter
     * hides only that message and never a load message.
     */
    private var emptyMessage = false

    /**
     * Adapter for the portrait channel list; it reads `shown` directly, so callers notify it after
     * reassigning that list.
     */
    private val adapter = object : BaseAdapter() {
        override fun getCount() = shown.size
        override fun getItem(position: Int) = shown[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled TextView is reused as is; otherwise a new padded, single-line card row is
            // built.
            val view = convertView as? TextView ?: Ui.text(parent.context, size = 19f).apply {
                val pad = Ui.dp(context, 12)
                setPadding(pad, pad, pad, pad)
                isSingleLine = true
                minHeight = Ui.dp(context, 58)
                background = Ui.listCardBackground(context)
            }
            val channel = shown[position]
            val star = if (isFavorite(channel)) "★ " else ""
            // For example, a favourite named News in group Info is rendered as "★ News   ·
            // Info"; items without a group show only the name.
            view.text = star + if (channel.group != null) "${channel.name}   ·   ${channel.group}" else channel.name
            return view
        }
    }

    private val sideAdapter = SidebarAdapter()
    /**
     * Adapter for the landscape grid; it receives items through items in filter, and its star
     * check uses this activity's current favourites set.
     */
    private val cardAdapter = MediaCardAdapter(
        poster = false,
        title = Channel::name,
        subtitle = Channel::group,
        image = Channel::logo,
        favorite = ::isFavorite
    )

    /**
     * Portrait category rows taken from categoryRows; the ALL row is drawn in the accent colour
     * with the section name, e.g. "Todas las categorías   ·   120 películas".
     */
    private val categoryAdapter = object : BaseAdapter() {
        override fun getCount() = categoryRows.size
        override fun getItem(position: Int) = categoryRows[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView as? TextView ?: Ui.text(parent.context, size = 19f).apply {
                val pad = Ui.dp(context, 15)
                setPadding(pad, pad, pad, pad)
                // Fila informativa: el clic lo gestiona la lista.
                isFocusable = false
                isClickable = false
                background = Ui.listCardBackground(context)
                minHeight = Ui.dp(context, 58)
            }
            val (name, count) = categoryRows[position]
            view.text = if (name == ALL) "$name   ·   $count ${sectionLabel(contentKind).lowercase()}" else "$name   ·   $count"
            view.setTextColor(if (name == ALL) Ui.ACCENT else Color.WHITE)
            return view
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the playlist id from the intent does not resolve in the Session, the activity
        // finishes before any view is built.
        val playlist = Session.playlist(intent.getStringExtra("playlist_id"))
        if (playlist == null) {
            finish()
            return
        }
        playlistId = playlist.id
        // A missing or unknown kind falls back to live, so later checks only ever see one of the
        // three values.
        contentKind = intent.getStringExtra(EXTRA_KIND)
            ?.takeIf { it in setOf("live", "vod", "series") } ?: "live"
        Session.currentContentKind = contentKind
        // After a recreation this stays false, so the restored group is not wiped by
        // showCategoryScreen, which resets selectedGroup.
        showCategoriesOnLoad = !isLandscapeLayout(this) && savedInstanceState == null
        selectedGroup = savedInstanceState?.getString(STATE_GROUP)
        // The restored group and favourites flag are checked against the data only after it has
        // loaded.
        favoritesOnly = savedInstanceState?.getBoolean(STATE_FAVS) == true

        status = StatusView(this)
        if (isLandscapeLayout(this)) buildLandscape(playlist) else buildPortrait(playlist)

        status.loading("Descargando lista…")
        // The application context is captured for the background block instead of the activity
        // itself.
        val appCtx = applicationContext
        // Loads the section and the favourite fingerprints in one task. A favourites failure
        // becomes an empty set, so only a playlist failure reaches onFailure.
        runAsync({
            PlaylistLoader.load(playlist, section = CatalogueSection.fromWire(contentKind)) to
                runCatching { Favorites.fingerprintsFor(appCtx, playlist.id) }.getOrDefault(emptySet())
        }) { loaded ->
            loaded.onSuccess { (result, favoriteSet) ->
                favorites = favoriteSet
                all = result.channels
                // La guía solo se alimenta de la sección en directo.
                if (contentKind == "live") Session.guideChannels = playlist.id to all
                // A restored group that no longer exists in the loaded data is reset to all
                // categories, so the view does not open empty.
                if (selectedGroup != null && all.none { groupOf(it) == selectedGroup }) selectedGroup = null
                groupButton?.text = "☷  ${selectedGroup ?: ALL}"
                // updateSidebar returns early in portrait and refreshCategoryRows returns early in
                // landscape, so calling both here is harmless in either layout.
                updateSidebar()
                filter(searchQuery)
                // Messages are checked in order: no items, then byte limit, then the item cap,
                // then landscape (which hides the status), then the portrait item count.
                if (all.isEmpty()) {
                    status.info("No hay elementos de esta sección en la lista. Comprueba el catálogo del proveedor o elige otra lista.")
                } else if (result.byteLimited) {
                    status.info("La lista es muy grande. Se muestran ${all.size} elementos de esta sección.")
                } else if (result.truncated) {
                    status.info("Mostrando los primeros 30000 elementos.")
                } else if (grid != null) {
                    status.hide()
                } else {
                    status.info("${all.size} ${sectionLabel(contentKind).lowercase()}")
                }
                refreshCategoryRows(searchQuery)
                if (showCategoriesOnLoad && all.isNotEmpty()) {
                    showCategoriesOnLoad = false
                    showCategoryScreen()
                } else (grid ?: if (showingCategories) categoriesList else list)?.requestFocus()
            }
            loaded.onFailure { status.error(Ui.messageOf(it)) }
        }
    }

    /** Vertical: primero categorías; al elegir una se alterna a canales donde el atrás vuelve a ellas. */
    private fun buildPortrait(playlist: Playlist) {
        showingCategories = true
        val root = Ui.screen(this)
        // The same box filters categories on the category screen and channels otherwise, because
        // filter checks showingCategories.
        searchInput = Ui.input(this, "Buscar categoría").also { it.addTextChangedListener(watcher()) }
        categoriesList = Ui.listView(this).apply {
            adapter = categoryAdapter
            setOnItemClickListener { _, _, pos, _ ->
                val (name, _) = categoryRows.getOrNull(pos) ?: return@setOnItemClickListener
                favoritesOnly = false
                // The ALL row maps to a null group, meaning no group restriction.
                selectedGroup = name.takeUnless { it == ALL }
                // Cleared while showingCategories is still true, so the watcher's filter("") only
                // refreshes category rows and leaves searchQuery empty before the channel list is
                // built.
                searchInput?.setText("")
                showingCategories = false
                categoriesList?.visibility = View.GONE
                list?.visibility = View.VISIBLE
                groupButton?.visibility = View.VISIBLE
                groupButton?.text = "←  Categorías"
                filter(searchQuery)
                list?.requestFocus()
            }
        }
        list = Ui.listView(this).apply {
            visibility = View.GONE
            adapter = this@ChannelsActivity.adapter
            setOnItemClickListener { _, _, position, _ -> play(position) }
            // Mantener OK sobre un canal lo añade o quita de favoritos.
            setOnItemLongClickListener { _, _, position, _ -> toggleAt(position); true }
        }
        root.addView(Ui.title(this, "${sectionLabel(contentKind)} · ${playlist.name}"))
        // The back button is hidden on the category screen and shown once a category has been
        // opened.
        groupButton = Ui.button(this, "←  Categorías") {
            showCategoryScreen()
        }.apply { visibility = View.GONE }
        root.addView(groupButton!!)
        root.addView(searchInput)
        root.addView(Ui.text(this, "OK: reproducir  ·  Mantén OK o pulsa Menú: añadir/quitar de favoritos", 15f, Ui.MUTED))
        root.addView(status)
        // Both lists take the remaining height with equal weight; only one is visible at a time.
        root.addView(categoriesList, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        Ui.setAppScreen(this, root, selectedTab = "search", showGuide = contentKind == "live")
        categoriesList?.requestFocus()
    }

    /**
     * Counts items per groupOf, then puts the ALL row first with the full total, whatever the
     * query. For example, with groups Arte(3) and Cine(2) and query "ar", the rows are (ALL,5) and
     * (Arte,3).
     */
    private fun refreshCategoryRows(query: String = "") {
        if (categoriesList == null) return
        val counts = all.groupingBy(::groupOf).eachCount()
        val cleanQuery = query.trim()
        categoryRows = listOf(ALL to all.size) + counts
            .filterKeys { cleanQuery.isEmpty() || it.contains(cleanQuery, ignoreCase = true) }
            .map { it.key to it.value }
        categoryAdapter.notifyDataSetChanged()
    }

    /**
     * Resets the group and favourites filter, and clears the search box while showingCategories is
     * already true, so the watcher only refreshes the category rows.
     */
    private fun showCategoryScreen() {
        if (categoriesList == null) return
        showingCategories = true
        selectedGroup = null
        favoritesOnly = false
        searchInput?.setText("")
        list?.visibility = View.GONE
        categoriesList?.visibility = View.VISIBLE
        groupButton?.visibility = View.GONE
        refreshCategoryRows()
        categoriesList?.requestFocus()
    }

    /** Horizontal: barra de categorías a la izquierda + rejilla grande de canales. */
    private fun buildLandscape(playlist: Playlist) {
        val ui = BrowseLayout(this)
        val side = ui.sidebar
        side.addView(ui.titleView("${sectionLabel(contentKind)} · ${playlist.name}"))
        sideCounter = ui.counterView().also(side::addView)
        // This box narrows only the sidebar entries; the grid is unaffected.
        side.addView(ui.search("Filtrar categorías") { updateSidebar(it.trim()) })
        // La selección la marcamos nosotros (markActiveGroup) para poder alternar entre
        // todas las categorías, Favoritos y cualquier grupo con el mismo criterio.
        sideList = ui.sidebarList(sideAdapter).apply {
            // The favourites entry sets favoritesOnly and clears the group; the ALL entry has a
            // null key, which selects all groups.
            setOnItemClickListener { _, _, position, _ ->
                val entry = sideAdapter.items.getOrNull(position) ?: return@setOnItemClickListener
                favoritesOnly = entry.key == KEY_FAVS
                selectedGroup = if (favoritesOnly) null else entry.key
                markActiveGroup()
                filter(searchQuery)
                // Focus moves to the grid only when the new filter shows something; otherwise it
                // stays in the sidebar.
                if (shown.isNotEmpty()) grid?.requestFocus()
            }
        }
        side.addView(sideList)
        val header = ui.titleView(ALL)
        val count = ui.counterView()
        counter = count
        val titles = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(header)
            addView(count)
        }
        // The grid search passes raw text to filter, which trims it but stores it untrimmed in
        // searchQuery.
        val search = ui.search("Buscar canal o grupo") { filter(it) }
        val headerRow = ui.headerRow(titles, search)
        // The title column and the search field share the header row equally.
        titles.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        search.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        val gridView = ui.grid(cardAdapter, poster = false).apply {
            setOnItemClickListener { _, _, position, _ -> play(position) }
            setOnItemLongClickListener { _, _, position, _ -> toggleAt(position); true }
        }
        grid = gridView
        ui.content.addView(headerRow)
        ui.content.addView(status)
        // Pistas de cómo reproducir y marcar favoritos.
        ui.content.addView(ui.counterView().apply {
            text = "OK/toque: reproducir  ·  Mantén o Menú: favorito"
        })
        ui.content.addView(gridView)
        headerView = header
        Ui.setAppScreen(this, ui.root, selectedTab = "search", showGuide = contentKind == "live")
        gridView.requestFocus()
    }

    /**
     * Only the group and the favourites flag survive recreation; the search text and the portrait
     * screen choice are not saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_GROUP, selectedGroup)
        outState.putBoolean(STATE_FAVS, favoritesOnly)
    }

    /** Al volver de otra pantalla, refrescamos los favoritos. */
    override fun onRestart() {
        super.onRestart()
        val id = playlistId
        // With nothing loaded there are no stars to redraw, so the favourites reload is skipped.
        if (id == null || all.isEmpty()) return
        val appCtx = applicationContext
        // Picks up favourites changed on other screens, such as the player, then redraws the stars
        // and counts.
        runAsync({ Favorites.fingerprintsFor(appCtx, id) }) {
            it.onSuccess { set -> favorites = set; refreshFavoriteViews() }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when {
        // In portrait, Back from the channel list returns to the category screen instead of
        // closing the activity.
        keyCode == KeyEvent.KEYCODE_BACK && categoriesList != null && !showingCategories -> {
            showCategoryScreen()
            true
        }
        // Botón Guía del mando: abre la guía de la lista en directo.
        keyCode == KeyEvent.KEYCODE_GUIDE && contentKind == "live" && EpgLoader.isAvailable(Session.playlist(playlistId)) -> {
            openGuide(); true
        }
        // Control remoto: botón de favorito sobre el canal del foco.
        isFavoriteKey(keyCode) -> {
            val listView = list
            if (listView != null && listView.hasFocus()) {
                toggleAt(listView.selectedItemPosition); true
            } else {
                val gridView = grid
                if (gridView != null && gridView.hasFocus()) { toggleAt(gridView.selectedItemPosition); true }
                else super.onKeyDown(keyCode, event)
            }
        }
        else -> super.onKeyDown(keyCode, event)
    }

    private fun play(position: Int) {
        // Positions outside `shown` are ignored.
        if (position !in shown.indices) return
        // La cola de reproducción es la lista filtrada que se muestra.
        Session.playQueue = shown
        // The player receives only an index into Session.playQueue.
        startActivity(Intent(this, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_INDEX, position))
    }

    /** Añade o quita de favoritos el elemento pulsado. */
    private fun toggleAt(position: Int) {
        val id = playlistId ?: return
        val channel = shown.getOrNull(position) ?: return
        // A null result leaves the local set unchanged. Otherwise the set is updated in place with
        // the URL fingerprint, without reading storage again.
        toggleFavorite(this, id, channel) { added ->
            if (added == null) return@toggleFavorite
            val fingerprint = Favorites.fingerprint(channel.url)
            favorites = if (added) favorites + fingerprint else favorites - fingerprint
            refreshFavoriteViews()
        }
    }

    /** Refresca contadores, fila de Favoritos y estrellas tras cambiar un favorito. */
    private fun refreshFavoriteViews() {
        // Redraws the portrait stars; this call does nothing visible in landscape, where the list
        // view does not exist.
        adapter.notifyDataSetChanged()
        if (grid != null) {
            // En Favoritos el elemento que se acaba de quitar debe desaparecer de la rejilla.
            updateSidebar()
            // In favourites-only view the grid is refiltered, so an item just removed disappears;
            // the sidebar rebuild updates the favourites count.
            if (favoritesOnly) filter(searchQuery) else cardAdapter.notifyDataSetChanged()
        }
    }

    private fun openGuide() {
        val id = playlistId ?: return
        // Sin elementos no hay guía que abrir.
        if (all.isEmpty()) return
        startActivity(Intent(this, GuideActivity::class.java).putExtra("playlist_id", id))
    }

    /**
     * Skips fingerprinting when the set is empty. Because the key comes from the URL, channels
     * that share a URL share their favourite state.
     */
    private fun isFavorite(channel: Channel): Boolean =
        favorites.isNotEmpty() && Favorites.fingerprint(channel.url) in favorites

    /** Grupo del canal; los que no tienen grupo se agrupan como «Sin categoría». */
    private fun groupOf(channel: Channel) = channel.group?.takeIf { it.isNotBlank() } ?: NO_GROUP

    /** Etiqueta humana de la sección, para cabeceras y mensajes. */
    private fun sectionLabel(kind: String) = when (kind) {
        "vod" -> "Películas"
        "series" -> "Series"
        else -> "TV en directo"
    }

    /** Reconstruye la columna izquierda: "todas las categorías", "Favoritos" y cada grupo. */
    private fun updateSidebar(filterText: String = categoryFilter) {
        if (sideList == null) return
        categoryFilter = filterText
        val counts = all.groupingBy(::groupOf).eachCount()
        // Counting favourites is skipped when the set is empty.
        val favoritesCount = if (favorites.isEmpty()) 0 else all.count(::isFavorite)
        val entries = ArrayList<SidebarEntry>(counts.size + 2)
        // Con filtro solo se listan los grupos que coinciden.
        if (filterText.isEmpty()) {
            entries += SidebarEntry(null, ALL, all.size)
            if (favoritesCount > 0 || favoritesOnly) entries += SidebarEntry(KEY_FAVS, "★ Favoritos", favoritesCount)
        }
        counts.forEach { (group, count) ->
            if (filterText.isEmpty() || group.contains(filterText, ignoreCase = true)) entries += SidebarEntry(group, group, count)
        }
        sideAdapter.items = entries
        sideCounter?.text = if (all.isEmpty()) "" else "${counts.size} categorías · ${all.size} canales"
        markActiveGroup()
    }

    /** Marca la categoría activa en la columna y actualiza la cabecera de la derecha. */
    private fun markActiveGroup() {
        val listView = sideList ?: return
        // ALL has a null key, so a null selectedGroup matches it. If the active entry has been
        // filtered out of the sidebar, nothing is left checked.
        val key = if (favoritesOnly) KEY_FAVS else selectedGroup
        val position = sideAdapter.items.indexOfFirst { it.key == key }
        listView.clearChoices()
        if (position >= 0) listView.setItemChecked(position, true)
        headerView?.text = when {
            favoritesOnly -> "★ Favoritos"
            else -> selectedGroup ?: ALL
        }
    }

    /** Aplica el grupo y el texto de búsqueda a la lista completa. */
    private fun filter(q: String) {
        searchQuery = q
        val query = q.trim()
        // On the portrait category screen the text filters category names instead, and `shown`
        // keeps its previous contents.
        val portraitCategories = showingCategories && categoriesList != null
        if (portraitCategories) {
            refreshCategoryRows(query)
            return
        }
        shown = all.filter {
            (selectedGroup == null || groupOf(it) == selectedGroup) &&
                (!favoritesOnly || isFavorite(it)) &&
                (query.isEmpty() || it.name.contains(query, true) || (it.group?.contains(query, true) == true))
        }
        adapter.notifyDataSetChanged()
        if (grid != null) {
            cardAdapter.items = shown
            // Total de la categoría activa (y favoritos), sin aplicar la búsqueda.
            val scope = all.count { (selectedGroup == null || groupOf(it) == selectedGroup) && (!favoritesOnly || isFavorite(it)) }
            counter?.text = when {
                all.isEmpty() -> ""
                query.isEmpty() -> "$scope canales"
                else -> "${shown.size} de $scope canales"
            }
            // The empty message appears only when data exists but nothing matches, and it is
            // hidden again on the next non-empty result.
            if (shown.isEmpty() && all.isNotEmpty()) {
                status.info(if (query.isNotEmpty()) "Ningún canal coincide con la búsqueda" else "No hay canales en esta categoría")
                emptyMessage = true
            } else if (emptyMessage) {
                status.hide()
                emptyMessage = false
            }
        }
    }

    private fun watcher() = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // Called after every edit, including programmatic setText, so clearing the box also
        // refilters.
        override fun afterTextChanged(s: Editable?) { filter(s?.toString().orEmpty()) }
    }

    companion object {
        private const val STATE_GROUP = "channels_group"
        private const val STATE_FAVS = "channels_favorites_only"
        /** Entrada especial de la columna lateral que fija "solo favoritos". */
        private const val KEY_FAVS = "\u0000favoritos"
        const val NO_GROUP = "Sin categoría"
        /** Extra con la sección de catálogo a explorar (live | vod | series); si falta o no es válida, live. */
        const val EXTRA_KIND = "valrovia_content_kind"
        const val ALL = "Todas las categorías"
    }
}
