/*
 * Shows the episodes of one Xtream series, loaded once in the background and then filtered locally
 * by season and title text. onCreate checks the session playlist and series id, builds the screen
 * and, if an account can be built from the playlist, starts load. load fills all and seasons and
 * resets the season choice; nextSeason and the search box only change seasonIndex or query and
 * call filter, which replaces the adapter items. play turns the visible, filtered list into a
 * playback window of channels.
 */
package com.valrovia.tv

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import com.valrovia.tv.data.Channel
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.ResumePolicy
import com.valrovia.tv.data.XtreamAccount
import com.valrovia.tv.data.XtreamClient
import com.valrovia.tv.data.XtreamEpisode
import com.valrovia.tv.data.XtreamException
import com.valrovia.tv.ui.StatusView
import com.valrovia.tv.ui.TextListAdapter
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.ensureXtreamAuthenticated
import com.valrovia.tv.ui.playWindow
import com.valrovia.tv.ui.runAsync
import com.valrovia.tv.ui.searchBox
import com.valrovia.tv.ui.sessionXtreamPlaylist
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Episodios de UNA serie Xtream, en pantalla propia.
 *
 * Decisiones:
 * - Temporadas = valores distintos de la temporada de cada episodio, ordenadas; el
 *   selector solo se habilita si hay >1.
 * - El filtrado por temporada/texto es LOCAL (sin re-consultar).
 */
class XtreamSeriesActivity : Activity() {
    private lateinit var playlist: Playlist
    private lateinit var seriesId: String
    private var seriesName: String = "Serie"
    private var account: XtreamAccount? = null

    private lateinit var status: StatusView
    private lateinit var reload: Button
    private lateinit var seasonButton: Button
    private lateinit var list: ListView
    /**
     * Cancel flag of the current load; load sets the previous one before replacing it, and
     * onDestroy sets it so pending work can stop.
     */
    private var cancel: AtomicBoolean? = null
    /**
     * Guards against starting a second load while one is running; cleared in the result callback
     * whether the load succeeded or failed.
     */
    private var loading = false
    // Episodios cargados de la serie
    private var all: List<XtreamEpisode> = emptyList()
    /**
     * Distinct seasons of the loaded episodes in ascending order; seasonIndex indexes into this
     * list.
     */
    private var seasons: List<Int> = emptyList()
    private var seasonIndex: Int = -1 // -1 = todas
    private var query = ""

    private val adapter = TextListAdapter<XtreamEpisode> { e -> "T${e.season} · E${e.episode}   ${e.title}" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session playlist or a valid series id the screen closes at once and nothing is
        // built.
        playlist = sessionXtreamPlaylist(this) ?: run { finish(); return }
        seriesId = intent.getStringExtra("xtream_series_id")
            ?.takeIf { XtreamAccount.isValidId(it) } ?: run { finish(); return }
        intent.getStringExtra("xtream_series_name")?.let {
            // The name is cut to 150 characters; a blank result keeps the default title.
            val t = it.take(150)
            if (t.isNotBlank()) seriesName = t
        }

        val content = Ui.screen(this)
        status = StatusView(this)
        reload = Ui.button(this, "Recargar") { load() }
        seasonButton = Ui.button(this, "Temporada: todas") { nextSeason() }
        seasonButton.isEnabled = false // se habilita al tener las temporadas
        val search = searchBox(this, "Buscar episodio") { raw ->
            query = raw.trim(); filter()
        }
        list = Ui.listView(this)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, pos, _ -> play(pos) }

        content.addView(Ui.title(this, seriesName))
        content.addView(Ui.row(this, seasonButton, reload))
        content.addView(search)
        content.addView(Ui.text(
            this,
            "OK: reproducir  ·  CH+/CH-: episodio siguiente/anterior",
            15f,
            Ui.MUTED
        ))
        content.addView(status)
        content.addView(list)
        Ui.setAppScreen(this, content, "search", false)

        // If no account can be built, the error is shown and load is never started; the reload
        // button then does nothing because load returns while account is null.
        try {
            account = XtreamAccount.from(playlist)
        } catch (e: XtreamException) {
            status.error(e.userMessage)
            return
        }
        load()
    }

    override fun onDestroy() {
        cancel?.set(true)
        super.onDestroy()
    }

    private fun load() {
        val acc = account ?: return
        if (loading) return
        loading = true
        // Marks any earlier request as cancelled so its work can stop, then installs a fresh token
        // for this one.
        cancel?.set(true)
        val token = AtomicBoolean(false)
        cancel = token
        status.loading("Cargando temporadas y episodios…")
        // Copies the fields into locals so the background block does not read the activity's
        // properties.
        val pl = playlist
        val sid = seriesId
        runAsync(this, {
            ensureXtreamAuthenticated(pl, acc, token)
            XtreamClient.seriesEpisodes(acc, sid, token)
        }) { res ->
            loading = false
            res.onSuccess { result ->
                all = result.items
                // For episode seasons 2, 1, 2, 3 this gives [1, 2, 3].
                seasons = result.items.map { it.season }.distinct().sorted()
                // A reload always returns to all seasons, since the old index may not fit the new
                // list.
                seasonIndex = -1
                seasonButton.isEnabled = seasons.size > 1
                updateSeasonLabel()
                filter()
                // The first matching case wins, so an empty result is reported before truncation
                // and the counts summary appears only for a full, non-empty result.
                when {
                    result.items.isEmpty() -> {
                        status.info("Esta serie no tiene episodios disponibles.")
                        reload.requestFocus()
                    }
                    result.truncated -> {
                        status.info(
                            "Mostrando los primeros 3000 episodios."
                        )
                        list.requestFocus()
                    }
                    else -> {
                        status.info("${seasons.size} temporadas · ${result.items.size} episodios")
                        list.requestFocus()
                    }
                }
            }
            res.onFailure {
                status.error(Ui.messageOf(it))
                reload.requestFocus()
            }
        }
    }

    private fun nextSeason() {
        if (seasons.size <= 1) return
        // Todas → T1 → T2 → … → todas
        seasonIndex = if (seasonIndex + 1 >= seasons.size) -1 else seasonIndex + 1
        updateSeasonLabel()
        filter()
    }

    private fun updateSeasonLabel() {
        seasonButton.text = if (seasonIndex < 0) "Temporada: todas"
        else "Temporada: ${seasons[seasonIndex]}"
    }

    private fun filter() {
        // getOrNull turns index -1, or any index out of range, into null, which means no season
        // filter.
        val season = seasons.getOrNull(seasonIndex)
        // Season and text conditions both apply; the text match ignores case and checks only the
        // episode title.
        val filtered = all.filter { e ->
            (season == null || e.season == season) &&
                (query.isEmpty() || e.title.contains(query, ignoreCase = true))
        }
        adapter.items = filtered
        // The message is shown only when filters hide every loaded episode; otherwise the current
        // status text stays as it is.
        if (filtered.isEmpty() && all.isNotEmpty()) {
            status.info("Ningún episodio coincide con el filtro")
        }
    }

    private fun play(pos: Int) {
        val acc = account ?: return
        // Captures the list shown at click time, so pos and the window indices refer to that
        // snapshot even if the filter changes later.
        val visible = adapter.items
        val plId = playlist.id
        val serieTitle = seriesName
        // Each index of the window is mapped lazily to a Channel; a null result means that episode
        // cannot be played.
        playWindow(this, visible.size, pos) { i ->
            val e = visible[i]
            try {
                Channel(
                    "$serieTitle · T${e.season} E${e.episode} · ${e.title}",
                    null,
                    null,
                    acc.episodeUrl(e.id, e.ext),
                    resumeKey = ResumePolicy.key(plId, ResumePolicy.Kind.EPISODE, e.id)
                )
            } catch (ex: XtreamException) {
                null // se omite el episodio
            }
        }
    }
}
