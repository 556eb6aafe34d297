/*
 * Lists the user's playlists, fetches them again through ApiClient on every resume and caches the
 * result in Session. Tapping an entry saves it as the default playlist and opens an OndaPanel of
 * actions; Xtream lists get an extra entry for browsing by category. Deleting asks for
 * confirmation, then deletes on the server and clears local data for that list inside runAsync
 * before loading again. The items field is shared by the adapter, the click listener and load.
 */
package com.valrovia.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.valrovia.tv.data.ApiClient
import com.valrovia.tv.data.Favorites
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.PlaylistType
import com.valrovia.tv.data.ResumePositions
import com.valrovia.tv.data.Session
import com.valrovia.tv.ui.OndaPanel
import com.valrovia.tv.ui.StatusView
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.runAsync

class PlaylistsActivity : Activity() {
    private lateinit var status: StatusView
    private lateinit var addButton: Button
    /** At first the lists already in Session; each successful load replaces them. */
    private var items: List<Playlist> = Session.playlists

    /**
     * Reads items on every call, so a new list shows up after notifyDataSetChanged; each item id
     * is just its position.
     */
    private val adapter = object : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses convertView when it is a TextView; otherwise it builds a padded 20sp text
            // view. Padding is set only when a view is created.
            val tv = convertView as? TextView ?: Ui.text(parent.context, size = 20f).apply {
                val pad = Ui.dp(context, 14)
                setPadding(pad, pad, pad, pad)
            }
            val pl = items[position]
            tv.text = "${pl.name}   ·   ${pl.type.label}"
            return tv
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.screen(this)
        status = StatusView(this)
        addButton = Ui.button(this, "Añadir lista") {
            startActivity(Intent(this, PlaylistEditActivity::class.java))
        }
        val list = Ui.listView(this).apply {
            adapter = this@PlaylistsActivity.adapter
            // pos indexes the current items, which stays valid because the adapter counts the same
            // list.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ -> showActions(items[pos]) }
        }

        root.addView(Ui.title(this, "Mis listas"))
        root.addView(Ui.row(this, addButton, Ui.button(this, "Recargar") { load() }))
        root.addView(status)
        root.addView(list)
        Ui.setAppScreen(this, root, "lists")
    }

    /**
     * Since onResume follows onCreate, this loads the first time and again after returning from
     * PlaylistEditActivity, so added or edited lists appear.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        status.loading("Cargando listas…")
        val api = ApiClient(this)
        runAsync({ api.listPlaylists() }) { r ->
            r.onSuccess { list ->
                items = list
                // Stores the list in Session so other screens can use it without another request.
                Session.playlists = list
                adapter.notifyDataSetChanged()
                if (list.isEmpty()) {
                    status.info("No hay listas. Añade una aquí o desde la web de OndaVeo.")
                    // With no lists, focus moves to the add button so a remote user lands on it.
                    addButton.requestFocus()
                } else {
                    status.hide()
                }
            }
            // On failure, items is left alone, so the last lists loaded stay on screen.
            r.onFailure { status.error(Ui.messageOf(it)) }
        }
    }

    /**
     * The default playlist is saved as soon as an entry is tapped, even if the panel is then
     * closed without choosing an action.
     */
    private fun showActions(p: Playlist) {
        // Remember as the default list.
        getSharedPreferences("valrovia_selection", MODE_PRIVATE)
            .edit().putString("default_playlist", p.id).apply()

        val openChannels: () -> Unit = {
            startActivity(Intent(this, ChannelsActivity::class.java).putExtra("playlist_id", p.id))
        }
        val edit: () -> Unit = {
            startActivity(Intent(this, PlaylistEditActivity::class.java).putExtra("playlist_id", p.id))
        }

        // Xtream lists can be browsed by category or opened as their get.php M3U playlist.
        val actions: List<Pair<String, () -> Unit>> = if (p.type == PlaylistType.XTREAM) {
            listOf(
                "Explorar: Directo, Películas y Series" to {
                    startActivity(Intent(this, XtreamCategoriesActivity::class.java)
                        .putExtra("playlist_id", p.id))
                },
                "Abrir como lista M3U (get.php)" to openChannels,
                "Editar" to edit,
                "Eliminar" to { confirmDelete(p) }
            )
        } else {
            listOf(
                "Abrir canales" to openChannels,
                "Editar" to edit,
                "Eliminar" to { confirmDelete(p) }
            )
        }

        val panel = OndaPanel(this, p.name, "MIS LISTAS")
        // The error colour is chosen by matching "Eliminar" in the label; all other actions pass
        // -1.
        actions.forEach { (label, action) ->
            panel.action(label, if (label.contains("Eliminar")) Ui.ERROR else -1, action)
        }
        panel.footer("Cerrar")
        panel.show()
    }

    private fun confirmDelete(p: Playlist) {
        AlertDialog.Builder(ContextThemeWrapper(this, R.style.OndaVeoDialog))
            .setTitle("¿Eliminar «${p.name}»?")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Eliminar") { _, _ ->
                status.loading("Eliminando…")
                val api = ApiClient(this)
                // The application context is captured for the cleanup calls made inside runAsync.
                val appCtx = applicationContext
                runAsync({
                    // If the server delete throws, the local cleanup is skipped and the error is
                    // shown; the runCatching calls keep a local cleanup failure from being
                    // reported once the server delete has succeeded.
                    api.deletePlaylist(p.id)
                    runCatching { Favorites.removePlaylist(appCtx, p.id) }
                    runCatching { ResumePositions.removePlaylist(appCtx, p.id) }
                    // Drop the guide cache if it belonged to this list.
                    if (Session.guideChannels?.first == p.id) Session.guideChannels = null
                }) { r ->
                    r.onSuccess { load() }
                    r.onFailure { status.error(Ui.messageOf(it)) }
                }
            }
            .show()
    }

    companion object {
        /**
         * Holds the same value as the "playlist_id" key put into the intents above.
         */
        const val EXTRA_ID = "playlist_id"
    }
}
