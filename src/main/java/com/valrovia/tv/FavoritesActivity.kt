package com.valrovia.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.valrovia.tv.data.ApiClient
import com.valrovia.tv.data.Channel
import com.valrovia.tv.data.Favorite
import com.valrovia.tv.data.Favorites
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.PlaylistLoader
import com.valrovia.tv.data.ResumePolicy
import com.valrovia.tv.data.Session
import com.valrovia.tv.data.XtreamAccount
import com.valrovia.tv.data.XtreamException
import com.valrovia.tv.data.XtreamKind
import com.valrovia.tv.ui.StatusView
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.isFavoriteKey
import com.valrovia.tv.ui.runAsync

/**
 * Favoritos del usuario (guardados en este dispositivo):
 *
 *  - OK sobre un favorito lo reproduce: se carga la lista con [PlaylistLoader] y el canal
 *    se localiza por su FINGERPRINT. Si no aparece, se casa por NOMBRE (+ tvg-id si lo
 *    había) y, encontrado, se REPARA el favorito (relink). Solo si tampoco hay match se avisa.
 *
 *  - MANTENER OK (o Menú) abre las acciones (reproducir / quitar de favoritos).
 *
 * La cola de reproducción es SOLO los favoritos de la misma lista, en el orden visual.
 */
class FavoritesActivity : Activity() {

    private lateinit var status: StatusView
    private lateinit var list: ListView
    private lateinit var listsButton: Button
    private var items: List<Favorite> = emptyList()
    /** Lists already in Session came from the API earlier in this process. */
    private var playlistsLoaded = Session.playlists.isNotEmpty()
    private var busy = false

    private val adapter = object : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        // Ids are positions, so they change whenever the list is reread.
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: buildRow(parent)
            val h = row.tag as Holder
            val f = items[position]
            h.name.text = if (f.group != null) "★ ${f.name}   ·   ${f.group}" else "★ ${f.name}"
            val pl = Session.playlist(f.playlistId)
            val kindSuffix = f.xtreamKind?.let { "   ·   Xtream ${it.label}" }.orEmpty()
            h.sub.text = when {
                pl != null -> "Lista: ${pl.name}$kindSuffix"
                // Only after the lists are known can a missing list be reported as unavailable.
                // Before that, the row shows a neutral dash.
                playlistsLoaded -> "Lista no disponible (eliminada o de otra cuenta)"
                else -> "Lista: —$kindSuffix"
            }
            h.sub.setTextColor(if (pl == null && playlistsLoaded) Ui.ERROR else Ui.MUTED)
            return row
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.screen(this)

        status = StatusView(this)
        listsButton = Ui.button(this, "Mis listas") {
            startActivity(Intent(this, PlaylistsActivity::class.java))
        }
        list = Ui.listView(this).apply {
            adapter = this@FavoritesActivity.adapter
            setOnItemClickListener { _, _, pos, _ -> items.getOrNull(pos)?.let { play(it) } }
            setOnItemLongClickListener { _, _, pos, _ ->
                items.getOrNull(pos)?.let { showActions(it) }
                // Returning true consumes the long press so the item click does not also fire and
                // start playback.
                true
            }
        }

        root.addView(Ui.title(this, "Favoritos"))
        root.addView(Ui.row(
            this,
            Ui.button(this, "Actualizar") {
                if (!busy) {
                    // Clearing the cached guide channels makes the next play download and parse
                    // the list again.
                    Session.guideChannels = null // obliga a volver a cargar la lista al reproducir
                    reload()
                }
            },
            listsButton,
        ))
        root.addView(Ui.text(
            this, "OK: reproducir  ·  Mantén OK o pulsa Menú: opciones", 15f, Ui.MUTED))
        root.addView(status)
        root.addView(list)

        Ui.setAppScreen(this, root, "home")
        reload()
    }

    override fun onRestart() {
        super.onRestart()
        // Relee los favoritos locales; las listas solo se consultan si aún no se cargaron.
        loadLocal(refreshPlaylists = false)
    }

    // Menú TAMBIÉN abre las acciones (atajo a mantener OK).
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // With no selected row, selectedItemPosition is invalid, getOrNull yields null, and the
        // key is still consumed.
        if (isFavoriteKey(keyCode) && list.hasFocus()) {
            items.getOrNull(list.selectedItemPosition)?.let { showActions(it) }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Favoritos (local, instantáneo) y LISTAS (índice remoto) cargan POR SEPARADO: la
     * vista aparece al leer los favoritos y NO depende de la red; si las listas fallan,
     * se avisa pero los favoritos y “Quitar” siguen vivos.
     */
    private fun reload() = loadLocal(refreshPlaylists = true)

    private fun loadLocal(refreshPlaylists: Boolean) {
        // One busy flag covers loading, fetching lists, removing and playing, so a second action
        // during any of them is ignored rather than queued.
        if (busy) return
        busy = true
        status.loading("Cargando favoritos…")
        val app = applicationContext
        runAsync(this, { Favorites.all(app) }) { r ->
            busy = false
            r.onSuccess {
                items = it
                adapter.notifyDataSetChanged()
                when {
                    it.isEmpty() -> showEmpty()
                    // This is the onRestart path. Once the lists have loaded, coming back only
                    // rereads local favorites and makes no network call.
                    !refreshPlaylists && playlistsLoaded -> showReady()
                    else -> fetchPlaylists()
                }
            }
            r.onFailure {
                items = emptyList()
                adapter.notifyDataSetChanged()
                status.error("No se pudieron leer los favoritos de este dispositivo.")
                listsButton.requestFocus()
            }
        }
    }

    private fun showEmpty() {
        val base = "Aún no tienes favoritos. En la lista de canales, en la guía o en " +
            "Explorar Xtream (Directo/Películas/Series), mantén OK (o pulsa Menú) sobre " +
            "un elemento para añadirlo."
        // The empty list came from storage that could not be read. The user is told it was reset,
        // not just that it is empty.
        if (Favorites.unreadable) {
            status.error("No se pudieron leer los favoritos guardados (se restablecieron). $base")
        } else {
            status.info(base)
        }
        listsButton.requestFocus()
    }

    private fun showReady() {
        status.info("${items.size} favoritos")
        if (!list.hasFocus()) list.requestFocus()
    }

    private fun fetchPlaylists() {
        if (busy) return
        busy = true
        status.loading("Comprobando tus listas…")
        val api = ApiClient(this)
        runAsync(this, { api.listPlaylists() }) { r ->
            busy = false
            r.onSuccess {
                Session.playlists = it
                playlistsLoaded = true
                adapter.notifyDataSetChanged()
                showReady()
            }
            r.onFailure {
                // Los favoritos se conservan para poder quitarlos aunque fallen las listas.
                adapter.notifyDataSetChanged()
                status.error("${Ui.messageOf(it)} · Pulsa «Actualizar» para reintentar.")
                list.requestFocus()
            }
        }
    }

    // ---------------------------------------------------------------------
    // Acciones sobre un favorito
    // ---------------------------------------------------------------------

    private fun showActions(f: Favorite) {
        AlertDialog.Builder(ContextThemeWrapper(this, R.style.OndaVeoDialog))
            .setTitle(f.name)
            .setItems(arrayOf("Reproducir", "Quitar de favoritos")) { _, which ->
                when (which) {
                    // The indices follow the order of the array passed to setItems.
                    0 -> play(f)
                    1 -> remove(f)
                }
            }
            .show()
    }

    private fun remove(f: Favorite) {
        if (busy) return
        busy = true
        val app = applicationContext
        runAsync(this, {
            // Removal keys on list id plus fingerprint. Rereading afterwards makes the screen show
            // what storage now holds.
            Favorites.remove(app, f.playlistId, f.fingerprint)
            Favorites.all(app)
        }) { r ->
            busy = false
            r.onSuccess {
                items = it
                adapter.notifyDataSetChanged()
                if (it.isEmpty()) showEmpty() else showReady()
            }
            r.onFailure { status.error("No se pudo quitar el favorito.") }
        }
    }

    private fun play(f: Favorite) {
        if (busy) return
        // Until the lists load, a null Session.playlist could mean either deleted or not fetched
        // yet, so playing is refused rather than offering removal wrongly.
        if (!playlistsLoaded) {
            status.error("No se han podido comprobar tus listas. Pulsa «Actualizar».")
            return
        }
        val pl = Session.playlist(f.playlistId)
        if (pl == null) {
            // Lista borrada o de otra cuenta: se ofrece quitar el favorito.
            AlertDialog.Builder(ContextThemeWrapper(this, R.style.OndaVeoDialog))
                .setTitle("Lista no disponible")
                .setMessage("La lista de «${f.name}» ya no está en este dispositivo.")
                .setNegativeButton("Cerrar", null)
                .setPositiveButton("Quitar de favoritos") { _, _ -> remove(f) }
                .show()
            return
        }
        // The Xtream path builds URLs locally and synchronously, so it never sets busy.
        if (f.isXtream) {
            playXtream(f, pl)
            return
        }

        busy = true
        // Se reutiliza la carga de la guía para no volver a bajar ni parsear la lista
        // si es la misma.
        val cached = Session.guideChannels?.takeIf { it.first == pl.id }?.second
        status.loading(
            if (cached != null) "Buscando canal…"
            else "Abriendo «${pl.name}» para localizar el canal…",
        )
        val app = applicationContext
        // Snapshot taken on the main thread before going async, so the queue follows the visual
        // order at the moment of the click.
        val favsOfList = items.filter { it.playlistId == pl.id && !it.isXtream }
        runAsync(this, { resolve(app, pl, cached, f, favsOfList) }) { r ->
            busy = false
            r.onSuccess {
                // Caching the parsed channels under the list id lets the next play from the same
                // list skip the download and parse.
                Session.guideChannels = pl.id to it.channels
                if (it.relinked) {
                    // Reparación efectiva por nombre: refresca los datos mostrados.
                    items = Favorites.all(app)
                    adapter.notifyDataSetChanged()
                }
                val index = it.index
                // The chosen favorite matched neither by fingerprint nor by a unique name. Nothing
                // is played.
                if (index < 0) {
                    status.info("${items.size} favoritos")
                    // Canal no encontrado: no se reproduce; se ofrece quitarlo con confirmación.
                    AlertDialog.Builder(ContextThemeWrapper(this, R.style.OndaVeoDialog))
                        .setTitle("Canal no encontrado")
                        .setMessage("«${f.name}» ya no aparece en «${pl.name}». " +
                            "Puede que el proveedor lo haya retirado o cambiado.")
                        .setNegativeButton("Cerrar", null)
                        .setPositiveButton("Quitar de favoritos") { _, _ -> remove(f) }
                        .show()
                    return@onSuccess
                }
                status.info("${items.size} favoritos")
                Session.playQueue = it.queue
                startActivity(Intent(this, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_INDEX, index))
            }
            r.onFailure { status.error(Ui.messageOf(it)) }
        }
    }

    private fun playXtream(f: Favorite, pl: Playlist) {
        val kind = f.xtreamKind
        val sid = f.streamId
        // Series open their own screen. A series favorite with no streamId falls through, is
        // skipped by the loop below, and ends in the error message.
        if (kind == XtreamKind.SERIES && sid != null) {
            startActivity(Intent(this, XtreamSeriesActivity::class.java)
                .putExtra("playlist_id", pl.id)
                .putExtra("xtream_series_id", sid)
                .putExtra("xtream_series_name", f.name))
            return
        }
        val account = try { XtreamAccount.from(pl) } catch (e: XtreamException) {
            status.error(e.userMessage)
            return
        }
        val queue = mutableListOf<Channel>()
        var index = -1
        // Orden visual; solo favoritos del mismo tipo que el elegido.
        for (fav in items.filter { it.playlistId == pl.id && it.isXtream }) {
            val k = fav.xtreamKind ?: continue
            val id = fav.streamId ?: continue
            // Series are never queued, and the queue never mixes live with VOD: only the chosen
            // favorite's kind is kept.
            if (k == XtreamKind.SERIES || k != f.xtreamKind) continue
            val url = try {
                if (k == XtreamKind.LIVE) account.liveUrl(id) else account.vodUrl(id, fav.ext)
            } catch (e: XtreamException) {
                // A favorite whose URL cannot be built is dropped from the queue. If it is the
                // chosen one, index stays -1.
                continue
            }
            // Read before add, so this is the chosen favorite's position in the queue.
            if (fav.fingerprint == f.fingerprint) index = queue.size
            queue.add(Channel(
                name = fav.name,
                group = fav.group,
                logo = null,
                url = url,
                // Solo VOD tiene clave de reanudación. Live no la usa.
                resumeKey = if (k == XtreamKind.VOD) {
                    ResumePolicy.key(pl.id, ResumePolicy.Kind.MOVIE, id)
                } else null,
            ))
        }
        if (index < 0) {
            status.error("No se pudo preparar este favorito Xtream.")
            return
        }
        status.info("${items.size} favoritos")
        Session.playQueue = queue
        startActivity(Intent(this, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_INDEX, index))
    }

    /**
     * Localiza cada favorito por fingerprint; si falla, por NOMBRE único (y tvg-id si el
     * favorito lo tenía) y REPARA el favorito al encontrarse (relink).
     */
    private fun resolve(
        ctx: Context,
        pl: Playlist,
        cached: List<Channel>?,
        target: Favorite,
        favsOfList: List<Favorite>,
    ): Resolution {
        val channels = cached ?: PlaylistLoader.load(pl).channels
        val byFp = HashMap<String, Channel>(channels.size * 2)
        // With duplicate URLs, the first channel in list order keeps the fingerprint and later
        // ones are never matched by it.
        for (c in channels) byFp.putIfAbsent(Favorites.fingerprint(c.url), c)
        var relinked = false
        val queue = mutableListOf<Channel>()
        var index = -1
        for (fav in favsOfList) {
            var ch = byFp[fav.fingerprint]
            if (ch == null) {
                // Fallback por NOMBRE: único canal que comparta nombre (sin distinguir caja),
                // y, si el favorito tenía tvg-id, este debe coincidir.
                val nameMatches = channels.filter {
                    it.name.trim().equals(fav.name, ignoreCase = true) &&
                        (fav.tvgId == null || it.tvgId.equals(fav.tvgId, ignoreCase = true))
                }
                if (nameMatches.size == 1) {
                    ch = nameMatches[0]
                    // Reparación: el favorito pasa a apuntar al canal encontrado.
                    if (runCatching { Favorites.relink(ctx, fav, ch) }.isSuccess) relinked = true
                }
            }
            if (ch != null) {
                // The index counts only resolved favorites. For favorites A, B, C where B is not
                // found, choosing C gives index 1.
                if (fav.fingerprint == target.fingerprint) index = queue.size
                queue.add(ch)
            }
        }
        return Resolution(channels, queue, index, relinked)
    }

    private class Resolution(
        val channels: List<Channel>,
        val queue: List<Channel>,
        val index: Int,
        val relinked: Boolean,
    )

    // ---------------------------------------------------------------------
    // Fila de la lista: nombre + subtítulo
    // ---------------------------------------------------------------------

    private class Holder(val name: TextView, val sub: TextView)

    private fun buildRow(parent: ViewGroup): View {
        val ctx = parent.context
        val name = Ui.text(ctx, size = 19f).apply { isSingleLine = true }
        val sub = Ui.text(ctx, size = 15f, color = Ui.MUTED).apply { isSingleLine = true }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 8))
            addView(name)
            addView(sub)
            // getView reads the views back from this tag, so every row must come from buildRow.
            tag = Holder(name, sub)
        }
    }
}
