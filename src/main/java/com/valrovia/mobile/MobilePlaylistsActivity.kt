/*
 * Shows the device's playlists as cards and keeps them in step with the server. onCreate builds
 * the layout and draws any lists already cached in Session. Each onResume calls load, which
 * fetches the lists in the background, stores them in both items and Session.playlists, and
 * redraws. Tapping a card saves it as the default before opening it. The "Más" menu can re-mark
 * the default, edit, open an Xtream list as M3U or delete it. Deleting needs a confirmation, then
 * removes the list on the server, clears local data tied to it, and reloads.
 */
package com.valrovia.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.LinearLayout
import com.valrovia.tv.ChannelsActivity
import com.valrovia.tv.PlaylistEditActivity
import com.valrovia.tv.data.ApiClient
import com.valrovia.tv.data.EpgLoader
import com.valrovia.tv.data.Favorites
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.PlaylistType
import com.valrovia.tv.data.ResumePositions
import com.valrovia.tv.data.Session
import com.valrovia.tv.ui.OndaPanel
import com.valrovia.tv.ui.StatusView
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.ValroviaIcon
import com.valrovia.tv.ui.runAsync

/**
 * “Mis listas” en móvil: añadir, editar, eliminar y marcar la lista activa.
 */
class MobilePlaylistsActivity : Activity() {

    /**
     * These views are set in onCreate, which runs before onResume, so load can use them safely.
     */
    private lateinit var status: StatusView
    private lateinit var errors: ErrorPanel
    private lateinit var container: LinearLayout
    /**
     * This is the last successful result, at first the lists already in Session. A failed load
     * leaves it and the rendered cards as they were.
     */
    private var items: List<Playlist> = Session.playlists
    /**
     * Guards against overlapping fetches. A "Recargar" tap or a retry while a fetch is running is
     * ignored. The flag is reset at the start of the callback, before success or failure is
     * handled.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = mobileContent(this)
        content.addView(screenHeader(this, "Mis listas", "M3U y Xtream Codes de este dispositivo"))

        content.addView(MobileUi.buttonPair(
            context = this,
            primary = MobileUi.primaryButton(this, "＋  Añadir lista") {
                startActivity(Intent(this, PlaylistEditActivity::class.java))
            },
            secondary = MobileUi.secondaryButton(this, "↻  Recargar") { load() },
        ))

        status = StatusView(this)
        errors = ErrorPanel(this).apply { setOnRetry { load() } }
        container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(status)
        content.addView(errors)
        content.addView(container)
        // Cached lists are drawn at once so the screen is not blank while the onResume fetch runs.
        // The empty-state card appears only after a load succeeds with no lists.
        if (items.isNotEmpty()) render()
        content.addView(MobileUi.label(this, "Toca una lista para abrirla. Las listas añadidas en el portal web aparecen aquí al recargar.", 12f, Ui.MUTED).apply {
            setPadding(MobileUi.dp(context, 4), MobileUi.dp(context, 10), MobileUi.dp(context, 4), 0)
        })
        shellWithBar(this, content, NavTab.LISTS)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means lists added or edited in PlaylistEditActivity show up on
        // return.
        load()
    }

    private fun load() {
        if (loading) return
        loading = true
        // A previous error panel is cleared so it does not stay next to the new loading indicator.
        errors.hide()
        status.loading("Cargando listas…")
        val api = ApiClient(this)
        // The callback receives a Result. A failure only shows the error panel, so items,
        // Session.playlists and the drawn cards stay as they were.
        runAsync(this, { api.listPlaylists() }) { result ->
            loading = false
            status.hide()
            result
                .onSuccess {
                    items = it
                    Session.playlists = it
                    render()
                }
                .onFailure { errors.show(it) }
        }
    }

    /**
     * Rebuilds every card from items. It is called after a successful load and after the default
     * changes, so no stale cards remain.
     */
    private fun render() {
        container.removeAllViews()
        if (items.isEmpty()) {
            container.addView(MobileUi.card(this).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                val iconSize = MobileUi.dp(context, 44)
                addView(ValroviaIcon(context, "lists", Ui.MUTED), LinearLayout.LayoutParams(iconSize, iconSize).apply { gravity = Gravity.CENTER_HORIZONTAL })
                addView(MobileUi.label(context, "Todavía no tienes listas", 17f, bold = true).apply { gravity = Gravity.CENTER })
                addView(MobileUi.label(context, "Añade una lista M3U (enlace) o una cuenta Xtream Codes (servidor, usuario y contraseña) que tengas derecho a usar.", 13f, Ui.MUTED).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, MobileUi.dp(context, 6), 0, MobileUi.dp(context, 6))
                })
            })
            return
        }
        // If the saved id no longer matches any list, pickDefault falls back to the first one. For
        // example, with lists A and B and a saved id C, A gets the accent border and the "★
        // Activa" pill.
        val activeId = MobileLogic.pickDefault(items, savedDefaultId(this))?.id
        items.forEach { container.addView(playlistCard(it, isDefault = it.id == activeId)) }
    }

    private fun playlistCard(p: Playlist, isDefault: Boolean): LinearLayout = MobileUi.card(this).apply {
        isClickable = true
        background = MobileUi.touchable(this@MobilePlaylistsActivity, MobileUi.rounded(this@MobilePlaylistsActivity, MobileUi.CARD, 18, if (isDefault) Ui.ACCENT else MobileUi.STROKE))
        // Saving the default before opening means the tapped list is highlighted the next time
        // this screen renders.
        setOnClickListener {
            saveDefault(this@MobilePlaylistsActivity, p)
            openPlaylist(this@MobilePlaylistsActivity, p)
        }
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val iconSize = MobileUi.dp(context, 34)
            addView(ValroviaIcon(context, if (p.type == PlaylistType.XTREAM) "tv" else "lists", Ui.ACCENT), LinearLayout.LayoutParams(iconSize, iconSize))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(MobileUi.dp(context, 12), 0, MobileUi.dp(context, 6), 0)
                addView(ellipsizeEnd(MobileUi.label(context, p.name, 16.5f, bold = true)))
                // The subtitle adds the EPG note only when EpgLoader reports a guide for this
                // playlist.
                addView(MobileUi.label(context, p.type.label + if (EpgLoader.isAvailable(p)) "  ·  con guía EPG" else "", 12.5f, Ui.MUTED))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (isDefault) addView(MobileUi.pill(context, "★ Activa", Ui.ACCENT))
        })
        addView(MobileUi.buttonPair(
            context = this@MobilePlaylistsActivity,
            primary = MobileUi.primaryButton(this@MobilePlaylistsActivity, "▶  Abrir") {
                saveDefault(this@MobilePlaylistsActivity, p)
                openPlaylist(this@MobilePlaylistsActivity, p)
            },
            secondary = MobileUi.secondaryButton(this@MobilePlaylistsActivity, "⋯  Más") { showActions(p) },
        ))
    }

    private fun showActions(p: Playlist) {
        // Each entry pairs a label with the code it runs, and the menu shows them in this order.
        // The M3U entry appears only for Xtream lists.
        val actions = buildList {
            add("★  Usar como lista activa" to {
                saveDefault(this@MobilePlaylistsActivity, p)
                // Redrawing locally moves the highlight to the new default without a network call.
                render()
            })
            add("✎  Editar" to { startActivity(Intent(this@MobilePlaylistsActivity, PlaylistEditActivity::class.java).putExtra("playlist_id", p.id)) })
            if (p.type == PlaylistType.XTREAM) add("☷  Abrir como lista M3U" to {
                startActivity(Intent(this@MobilePlaylistsActivity, ChannelsActivity::class.java).putExtra("playlist_id", p.id))
            })
            add("✕  Eliminar" to { confirmDelete(p) })
        }
        OndaPanel(this, p.name, "MIS LISTAS").apply {
            // The red colour is chosen by searching the label for "Eliminar", so renaming that
            // entry would change its colour.
            actions.forEach { (label, run) -> action(label, if (label.contains("Eliminar")) Ui.ERROR else Color.WHITE, run) }
            footer("Cerrar")
        }.show()
    }

    private fun confirmDelete(p: Playlist) {
        AlertDialog.Builder(ContextThemeWrapper(this, com.valrovia.tv.R.style.OndaVeoDialog))
            .setTitle("¿Eliminar «${p.name}»?")
            .setMessage("Se quitará de este dispositivo junto con sus favoritos. Podrás volver a añadirla cuando quieras.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Eliminar") { _, _ ->
                status.loading("Eliminando…")
                errors.hide()
                val api = ApiClient(this)
                // The application context is captured outside the background block and passed to
                // the local cleanup calls.
                val app = applicationContext
                runAsync(this, {
                    // If the server delete throws, the local cleanup below is skipped.
                    api.deletePlaylist(p.id)
                    // Se limpian los datos locales asociados a la lista borrada.
                    runCatching { Favorites.removePlaylist(app, p.id) }
                    runCatching { ResumePositions.removePlaylist(app, p.id) }
                    // The cached guide is cleared only when it belongs to the deleted playlist,
                    // which is identified by the first value of the pair.
                    if (Session.guideChannels?.first == p.id) Session.guideChannels = null
                }) { result ->
                    status.hide()
                    // On success, load refreshes items and Session.playlists so the deleted list's
                    // card disappears. If a load is already running, this call returns without
                    // doing anything.
                    result.onSuccess { load() }.onFailure { errors.show(it) }
                }
            }
            .show()
    }
}
