/*
 * Shows the programme guide for the channels of one playlist held in Session. In portrait a
 * ListView lists each channel with its current and next programme; in landscape a time grid built
 * by buildSchedule inside scheduleHost takes its place. load either reuses Session.epgCache or
 * fetches a guide off the main thread, then show stores it in `guide` and applyFilter recomputes
 * `shown` and repaints the list and the grid. After onCreate, `shown` changes only in applyFilter,
 * and the adapter, grid, clicks, favourite toggles and playback all index into it. While the
 * screen is resumed, a one-minute ticker refreshes the list, and favourite fingerprints reload on
 * each resume.
 */
package com.valrovia.tv

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import com.valrovia.tv.data.Channel
import com.valrovia.tv.data.EpgGuide
import com.valrovia.tv.data.EpgLoader
import com.valrovia.tv.data.EpgProgramme
import com.valrovia.tv.data.Favorites
import com.valrovia.tv.data.PlaylistType
import com.valrovia.tv.data.Session
import com.valrovia.tv.data.XtreamAccount
import com.valrovia.tv.data.XtreamClient
import com.valrovia.tv.ui.OndaPanel
import com.valrovia.tv.ui.StatusView
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.isFavoriteKey
import com.valrovia.tv.ui.runAsync
import com.valrovia.tv.ui.toggleFavorite
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Needs a "playlist_id" extra, and closes at once when that playlist has no guide or Session holds
 * no channels loaded for it.
 */
class GuideActivity : Activity() {

  private lateinit var status: StatusView
  private lateinit var list: ListView
  private lateinit var refreshButton: Button
  private lateinit var filterButton: Button
  /**
   * Set from the playlist in onCreate; favourites and playback return early or look up no playlist
   * while it is null.
   */
  private var playlistId: String? = null
  /**
   * The full channel list taken from Session.guideChannels, which `shown` is filtered from.
   */
  private var channels: List<Channel> = emptyList()
  private var shown: List<Channel> = emptyList()   // canales visibles tras aplicar el filtro
  private var guide: EpgGuide? = null
  /**
   * True while a guide download runs: it blocks a second load, makes rows read "Cargando guía…"
   * and delays grid rebuilds in refreshFavorites until the load ends.
   */
  private var loading: Boolean = false
  /**
   * Restored from saved state; it defaults to true in landscape and false in portrait.
   */
  private var onlyWithGuide: Boolean = false
  /**
   * Replaced at the start of each download so that every run holds its own flag; onDestroy sets
   * only the latest one.
   */
  private var cancelFlag = AtomicBoolean(false)

  /** Contenedor de la parrilla horizontal (tipo tabla); solo existe en horizontal. */
  private var scheduleHost: LinearLayout? = null

  /**
   * Row views stored in each row's tag by buildRow, so getView can refill a recycled row without
   * looking its children up again.
   */
  private class Holder(val name: TextView, val now: TextView, val next: TextView)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val id = intent.getStringExtra("playlist_id")
    val pl = Session.playlist(id)
    // Sin guía disponible para la lista o sin sus canales cargados, esta pantalla no aplica.
    val chs = Session.guideChannels
    /**
     * The cached channels must belong to this same playlist id; a pair left over from another
     * playlist is rejected.
     */
    if (pl == null || !EpgLoader.isAvailable(pl) || chs == null || chs.first != pl.id) {
      finish(); return
    }
    channels = chs.second
    shown = channels
    playlistId = pl.id

    val root = Ui.screen(this)
    status = StatusView(this)
    refreshButton = Ui.button(this, "↻  Actualizar guía") { load(force = true) }
    styleGuideButton(refreshButton, primary = true)
    filterButton = Ui.button(this, "◉  Solo con guía · No") { toggleFilter() }
    styleGuideButton(filterButton, primary = false)

    list = Ui.listView(this)
    list.adapter = adapter
    /**
     * The position is checked because `shown` can be replaced by the filter while the list still
     * reports an old position.
     */
    list.setOnItemClickListener { _, _, position, _ ->
      if (position !in shown.indices) return@setOnItemClickListener
      showProgrammes(shown[position])
    }
    // Mantén pulsado para marcar/quitar el canal como favorito.
    list.setOnItemLongClickListener { _, _, position, _ ->
      toggleAt(position); true
    }

    /**
     * The layout is chosen once here; the list is created in both cases but is only added to the
     * screen in portrait, so in landscape it never has focus.
     */
    val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    if (landscape) {
      // GUÍA (horizontal): parrilla tipo tabla con una barra de herramientas compacta.
      val landscapeMargin = Ui.dp(this, 12)
      root.setPadding(landscapeMargin, Ui.dp(this, 5), landscapeMargin, 0)
      onlyWithGuide = savedInstanceState?.getBoolean("guide_only_available", true) ?: true
      syncFilterButton()
      val toolbar = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
      }
      val title = Ui.text(this, "Guía · ${pl.name}", 17f, Ui.ACCENT).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
      }
      toolbar.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      // Shortens the longer label set when the button was created, to fit the compact toolbar.
      refreshButton.text = "Actualizar"
      listOf(refreshButton, filterButton).forEach { button ->
        button.textSize = 13f
        // Both minimums are cleared, because either one alone would keep the button taller than
        // its 36 dp slot.
        button.minHeight = 0
        button.minimumHeight = 0
        button.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0)
        toolbar.addView(button, LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          Ui.dp(this, 36),
        ).apply { marginStart = Ui.dp(this@GuideActivity, 6) })
      }
      root.addView(toolbar)
      status.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 2))
      root.addView(status)
      scheduleHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
      root.addView(scheduleHost, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
      // Draws the grid before any guide exists, so rows first appear with empty tracks until show
      // repaints them.
      renderSchedule()
      Ui.setAppScreen(this, root, "epg", false, landscape)
    } else {
      // GUÍA (vertical): lista de canales con el programa actual y el siguiente.
      onlyWithGuide = savedInstanceState?.getBoolean("guide_only_available", false) ?: false
      syncFilterButton()
      root.addView(Ui.title(this, "Guía · ${pl.name}"))
      root.addView(buildGuideActions())
      root.addView(status)
      list.setDivider(ColorDrawable(Color.TRANSPARENT))
      list.dividerHeight = Ui.dp(this, 8)
      root.addView(list, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
      Ui.setAppScreen(this, root, "epg", false, landscape)
      list.requestFocus()
    }

    /**
     * Runs last, because load writes to status, refreshButton and the adapter, which must already
     * exist.
     */
    load(force = false)
  }

  override fun onResume() {
    super.onResume()
    // The first tick comes a minute after resuming, and each tick then reposts itself; onPause and
    // onDestroy remove it.
    ticker.postDelayed(tick, 60_000)
    refreshFavorites()
  }

  override fun onPause() {
    ticker.removeCallbacks(tick)
    super.onPause()
  }

  private fun styleGuideButton(button: Button, primary: Boolean) {
    button.isAllCaps = false
    button.textSize = 15f
    button.typeface = Typeface.DEFAULT_BOLD
    button.minHeight = Ui.dp(this, 50)
    button.minimumHeight = Ui.dp(this, 50)
    button.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0)
    // Without a state list animator, the button shows no press elevation, only the background
    // states below.
    button.stateListAnimator = null
    // A StateListDrawable uses the first state that matches, so a focused button that is also
    // selected gets the focused look, and the empty state array is the fallback for every other
    // case.
    button.background = StateListDrawable().apply {
      addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
        setColor(if (primary) 0xFF35DCCF.toInt() else 0xFF17495A.toInt())
        setStroke(Ui.dp(this@GuideActivity, 2), Ui.ACCENT)
        cornerRadius = Ui.dp(this@GuideActivity, 16).toFloat()
      })
      addState(intArrayOf(android.R.attr.state_selected), GradientDrawable().apply {
        setColor(0xFF17495A.toInt())
        setStroke(Ui.dp(this@GuideActivity, 1), Ui.ACCENT)
        cornerRadius = Ui.dp(this@GuideActivity, 16).toFloat()
      })
      addState(IntArray(0), GradientDrawable().apply {
        setColor(if (primary) Ui.ACCENT else Ui.SURFACE)
        setStroke(Ui.dp(this@GuideActivity, 1), if (primary) Ui.ACCENT else 0xFF31536E.toInt())
        cornerRadius = Ui.dp(this@GuideActivity, 16).toFloat()
      })
    }
    button.setTextColor(if (primary) 0xFF061520.toInt() else Color.WHITE)
  }

  /**
   * Parrilla horizontal: regla de horas arriba y, por canal, una fila de celdas cuyo ancho es
   * proporcional a la duración del programa dentro de una ventana de 6 horas. La tabla completa
   * se desplaza en vertical y en horizontal.
   */
  private fun buildSchedule(): View {
    // In landscape the grid fills the space and hides the status line.
    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      status.visibility = View.GONE
    }
    val verticalScroll = ScrollView(this).apply {
      isFillViewport = false
      clipToPadding = false
    }
    val horizontalScroll = HorizontalScrollView(this).apply {
      isFillViewport = false
      isHorizontalScrollBarEnabled = true
      isSmoothScrollingEnabled = true
    }
    val table = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    horizontalScroll.addView(table, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    ))
    verticalScroll.addView(horizontalScroll, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    ))
    val hour = 3_600_000L
    val nowMs = System.currentTimeMillis()
    // The window starts on the current local whole hour. At 14:37 it runs from 14:00 to 20:00, so
    // the running programme is always inside it.
    val start = nowMs - (nowMs + TimeZone.getDefault().getOffset(nowMs)) % hour
    val windowMs = 6 * hour
    val end = start + windowMs
    // Screen width in dp. The label column is 30% of it, clamped to 118–230 dp, so a 960 dp screen
    // gives 288, which is cut down to 230.
    val screenWidth = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()
    val labelWidth = Ui.dp(this, (screenWidth * 0.30f).toInt().coerceIn(118, 230))
    // Escala fija: 1050 dp cubren las 6 horas de la ventana.
    val timelineWidth = Ui.dp(this, 1050)
    // The timeline spans 360 minutes, so at density 2 (2100 px) this gives about 5.83 px per
    // minute.
    val pxPerMin = timelineWidth / (windowMs / 60_000f)

    // Width is given in pixels and height in dp; each cell allows up to two lines and ends with an
    // ellipsis.
    fun cell(text: String, width: Int, bg: Int, fg: Int, height: Int = 42): TextView {
      return Ui.text(this, text, 14f, fg).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(Ui.dp(this@GuideActivity, 8), 0, Ui.dp(this@GuideActivity, 6), 0)
        background = GradientDrawable().apply {
          setColor(bg)
          cornerRadius = Ui.dp(this@GuideActivity, 4).toFloat()
        }
        layoutParams = LinearLayout.LayoutParams(width, Ui.dp(this@GuideActivity, height)).apply {
          bottomMargin = Ui.dp(this@GuideActivity, 1)
        }
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
      }
    }

    // Ruler de tiempo
    val ruler = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    ruler.addView(cell("Canal", labelWidth, Ui.SURFACE, Ui.ACCENT, 40))
    val hours = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    // Each hour label is one sixth of the timeline width, so the labels line up with the programme
    // scale below them.
    repeat(6) { i -> hours.addView(cell(time(start + i * hour), timelineWidth / 6, 0xFF183247.toInt(), Color.WHITE, 40)) }
    ruler.addView(hours, LinearLayout.LayoutParams(timelineWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
    table.addView(ruler)

    // Only the first 180 channels get a row, and the footer reports how many were drawn.
    val visibleRows = shown.take(180)
    visibleRows.forEachIndexed { index, ch ->
      val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
      val star = if (favorites.contains(Favorites.fingerprint(ch.url))) "★ " else ""
      row.addView(cell(star + ch.name, labelWidth, if (index % 2 == 0) Ui.SURFACE else 0xFF102A42.toInt(), Color.WHITE, 52))
      val track = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(0xFF081523.toInt())
      }
      // End time of the last piece drawn in this track; pieces are placed left to right and never
      // overlap.
      var cursor = start
      val programmes = guide?.schedule(ch).orEmpty()
      programmes.forEachIndexed { programmeIndex, pr ->
        val programmeEnd = EpgGuide.endOf(programmes, programmeIndex)
        // Programmes that end before the window opens or start after it closes are skipped.
        if (programmeEnd <= start || pr.start >= end) return@forEachIndexed
        // The left edge is clipped both to the window and to the cursor. With the cursor at 15:30
        // and a programme from 15:00 to 16:00, only 15:30–16:00 is drawn.
        val left = maxOf(cursor, maxOf(pr.start, start))
        val right = minOf(programmeEnd, end)
        if (right <= left) return@forEachIndexed
        // A gap between programmes becomes a blank spacer, so each later cell stays at its true
        // time.
        if (left > cursor) {
          // Rounding can give 0 px for very short spans; the minimum of 1 px keeps each piece
          // present.
          val px = ((left - cursor) / 60_000.0 * pxPerMin).toInt().coerceAtLeast(1)
          track.addView(View(this).apply {
            setBackgroundColor(0xFF081523.toInt())
          }, LinearLayout.LayoutParams(px, Ui.dp(this, 52)))
        }
        val px = ((right - left) / 60_000.0 * pxPerMin).toInt().coerceAtLeast(1)
        // A cell is marked live when the current moment falls inside its clipped span.
        val live = left <= System.currentTimeMillis() && right > System.currentTimeMillis()
        track.addView(cell(
          "${time(left)}  ${pr.title}", px,
          if (live) 0xFF176A70.toInt() else 0xFF16324B.toInt(),
          Color.WHITE, 52,
        ).apply {
          isFocusable = true
          // A programme cell opens the panel with that programme highlighted; a click on the row
          // elsewhere opens it without a highlight.
          setOnClickListener { showProgrammes(ch, pr) }
        })
        cursor = right
      }
      // The track is padded to the end of the window, so every row keeps the full timeline width.
      if (cursor < end) {
        track.addView(View(this).apply {
          setBackgroundColor(0xFF081523.toInt())
        }, LinearLayout.LayoutParams(((end - cursor) / 60_000.0 * pxPerMin).toInt().coerceAtLeast(1), Ui.dp(this, 52)))
      }
      row.addView(track, LinearLayout.LayoutParams(timelineWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
      row.isFocusable = true
      row.setOnClickListener { showProgrammes(ch) }
      table.addView(row)
    }
    table.addView(Ui.text(
      this,
      "Mostrando ${visibleRows.size} canales · desplázate para recorrer la lista y la programación",
      13f,
      Ui.MUTED,
    ).apply {
      setPadding(Ui.dp(this@GuideActivity, 8), Ui.dp(this@GuideActivity, 8), 0, Ui.dp(this@GuideActivity, 8))
    })
    return verticalScroll
  }

  /**
   * Portrait action bar: the two buttons share the width equally, with a gap after the first.
   */
  private fun buildGuideActions(): View {
    return LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      refreshButton.text = "Actualizar"
      listOf(refreshButton, filterButton).forEachIndexed { index, b ->
        b.textSize = 14f
        addView(b, LinearLayout.LayoutParams(0, Ui.dp(this@GuideActivity, 46), 1f).apply {
          if (index == 0) marginEnd = Ui.dp(this@GuideActivity, 8)
        })
      }
    }
  }

  /**
   * Uses the downloaded schedule. Only when that schedule is empty, the channel has an xtreamEpgId
   * and the playlist is Xtream does it build an account to ask the server directly.
   */
  private fun showProgrammes(ch: Channel, highlighted: EpgProgramme? = null) {
    val programmes = guide?.schedule(ch).orEmpty()
    val streamId = ch.xtreamEpgId
    val pl = Session.playlist(playlistId)
    val account = if (programmes.isEmpty() && streamId != null &&
      pl?.type == PlaylistType.XTREAM
    ) runCatching { XtreamAccount.from(pl) }.getOrNull() else null
    val panel = OndaPanel(this, ch.name, "PROGRAMACIÓN")
    // Rebuilds the whole panel body on each call, so the later network result replaces the
    // placeholder.
    fun render(items: List<EpgProgramme>, loading: Boolean = false) {
      panel.body.removeAllViews()
      // The description appears only for a programme passed in as highlighted.
      val detail = highlighted?.desc?.takeIf { it.isNotBlank() }
      if (detail != null) {
        panel.body.addView(Ui.text(this, detail, 13f, Ui.MUTED).apply {
          setPadding(0, 0, 0, Ui.dp(this@GuideActivity, 8))
        })
      }
      if (items.isEmpty()) {
        panel.body.addView(Ui.text(this, if (loading)
          "Consultando programación…" else "Sin programación disponible.", 15f, Ui.MUTED))
      }
      val now = System.currentTimeMillis()
      items.forEachIndexed { index, item ->
        val itemEnd = EpgGuide.endOf(items, index)
        // A programme is current when start ≤ now < end, so a programme ending exactly now is not
        // current.
        val current = item.start <= now && now < itemEnd
        val selected = current || item == highlighted
        panel.body.addView(LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
          setPadding(Ui.dp(this@GuideActivity, 10), Ui.dp(this@GuideActivity, 10),
            Ui.dp(this@GuideActivity, 10), Ui.dp(this@GuideActivity, 10))
          background = GradientDrawable().apply {
            cornerRadius = Ui.dp(this@GuideActivity, 13).toFloat()
            setColor(if (selected) 0xFF154351.toInt() else 0xFF102238.toInt())
            if (selected) setStroke(Ui.dp(this@GuideActivity, 1), Ui.ACCENT)
          }
          addView(Ui.text(this@GuideActivity, "${if (current) "AHORA  ·  " else ""}${time(item.start)}–${time(itemEnd)}", 12f, Ui.ACCENT))
          addView(Ui.text(this@GuideActivity, item.title, 16f, Color.WHITE))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
          bottomMargin = Ui.dp(this@GuideActivity, 6)
        })
      }
    }
    // While a server lookup is pending, an empty list shows "Consultando programación…" instead of
    // the final empty text.
    render(programmes, account != null)
    panel.footer("Cerrar")
    panel.footer("Ver canal", true) { playChannel(ch) }
    panel.show()
    if (account != null && streamId != null) {
      val cancelled = AtomicBoolean(false)
      // Closing the panel sets the flag given to the request.
      panel.dialog.setOnDismissListener { cancelled.set(true) }
      runAsync(this, work = {
        XtreamClient.shortEpg(account, streamId, 8, cancelled)
      }) { result ->
        if (!panel.dialog.isShowing) return@runAsync
        // A failed request renders an empty list, which shows "Sin programación disponible.".
        render(result.getOrNull().orEmpty())
      }
    }
  }

  private fun playChannel(ch: Channel) {
    // The player gets `shown` as its queue and the channel's index in it, so both must come from
    // the same list.
    val index = shown.indexOf(ch)
    if (index < 0) return
    Session.currentContentKind = "live"
    val pl = Session.playlist(playlistId)
    // The Xtream account is stored for the player only for Xtream playlists; any other type, or an
    // account that fails to build, clears it.
    Session.xtreamEpgAccount = if (pl?.type == PlaylistType.XTREAM)
      runCatching { XtreamAccount.from(pl) }.getOrNull() else null
    Session.playQueue = shown
    startActivity(Intent(this, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_INDEX, index))
  }

  // --- Favoritos: conjunto de fingerprints del playlist activo (se actualiza al volver) ---
  private var favorites: Set<String> = emptySet()

  /**
   * Reloads the favourite fingerprints in the background, and the adapter redraws its stars once
   * they arrive.
   */
  private fun refreshFavorites() {
    val pid = playlistId ?: return
    val appCtx = applicationContext
    runAsync(this, { Favorites.fingerprintsFor(appCtx, pid) }) { r ->
      r.onSuccess {
        // The landscape grid draws its stars when it is built, so it is rebuilt when they change;
        // a running load rebuilds it when it ends.
        val changed = it != favorites
        favorites = it; adapter.notifyDataSetChanged()
        if (changed && !loading) renderSchedule()
      }
    }
  }

  /** Marca/quita como favorito el canal en la posición pulsada y refresca el marcador ★. */
  private fun toggleAt(position: Int) {
    val pid = playlistId ?: return
    val ch = shown.getOrNull(position) ?: return
    // A null result from the toggle leaves the local set unchanged; otherwise the fingerprint is
    // added or removed to match.
    toggleFavorite(this, pid, ch) { isFav ->
        if (isFav == null) return@toggleFavorite
        val fp = Favorites.fingerprint(ch.url)
        favorites = if (isFav) favorites + fp else favorites - fp
        adapter.notifyDataSetChanged()
      }
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    // The guide key closes this screen.
    if (keyCode == KeyEvent.KEYCODE_GUIDE) { finish(); return true }
    // The favourite key acts only while the list has focus. A selected position of -1 is ignored,
    // because toggleAt gets null from getOrNull.
    if (isFavoriteKey(keyCode) && list.hasFocus()) { toggleAt(list.selectedItemPosition); return true }
    return super.onKeyDown(keyCode, event)
  }

  override fun onDestroy() { cancelFlag.set(true); ticker.removeCallbacks(tick); super.onDestroy() }

  private fun load(force: Boolean) {
    // A download that is already running is not restarted, and a forced refresh during one is
    // ignored.
    if (loading) return
    val pl = Session.playlist(intent.getStringExtra("playlist_id"))
    if (pl == null) { finish(); return }

    val key = EpgLoader.cacheKey(pl)
    // The cache is reused only for the same key and when it is younger than CACHE_MS. A guide
    // fetched 2 hours ago is reused, but one fetched 4 hours ago is downloaded again. force skips
    // the check.
    Session.epgCache?.let { (k, g) ->
      if (!force && k == key && System.currentTimeMillis() - g.fetchedAt < CACHE_MS) {
        show(g); return
      }
    }
    loading = true
    refreshButton.isEnabled = false
    cancelFlag = AtomicBoolean(false)
    val flag = cancelFlag
    // The download works on the channel list as it is at this moment.
    val snapshot = channels
    status.loading("Descargando guía EPG…")
    // Redraws the rows so that they read "Cargando guía…" while the guide is fetched.
    adapter.notifyDataSetChanged()
    runAsync(this, work = { EpgLoader.load(pl, snapshot, flag) }) { r ->
      loading = false
      refreshButton.isEnabled = true
      // The new guide replaces the single cache entry held by Session, whatever playlist that
      // entry belonged to.
      r.onSuccess { g -> Session.epgCache = key to g; show(g) }
      // On failure, `guide` keeps its previous value, so rows show either the older guide or "Sin
      // guía".
      r.onFailure { status.error(Ui.messageOf(it)); adapter.notifyDataSetChanged() }
    }
  }

  /**
   * Every guide, cached or fresh, goes through here, so filtering and repainting always follow a
   * new guide.
   */
  private fun show(g: EpgGuide) {
    guide = g
    applyFilter()
    val hora = time(g.fetchedAt)
    val base = "Guía de ${g.channelCount} canales · actualizada a las $hora"
    // scheduleHost is set only in landscape, so it tells the two layouts apart.
    if (scheduleHost != null) {
      // applyFilter() ya repintó la parrilla; en horizontal se oculta el estado.
      status.hide()
    } else {
      status.info(if (g.truncated) "$base · guía parcial" else base)
    }
  }

  /** Alterna el filtro "solo canales con guía". */
  private fun toggleFilter() { onlyWithGuide = !onlyWithGuide; syncFilterButton(); applyFilter() }

  private fun syncFilterButton() {
    filterButton.text = if (onlyWithGuide) "✓ Solo con guía" else "Todo"
    // isSelected activa state_selected del StateListDrawable: borde de acento para señalar ON.
    filterButton.isSelected = onlyWithGuide
  }

  /** Aplica el filtro, refresca la lista y vuelve a pintar la parrilla. */
  private fun applyFilter() {
    val g = guide
    // Until a guide exists, the filter has nothing to test and every channel is shown.
    shown = if (onlyWithGuide && g != null) channels.filter { g.hasData(it) } else channels
    adapter.notifyDataSetChanged()
    renderSchedule()
  }

  /** (Re)dibuja la parrilla horizontal con `shown`. Solo participa en el modo horizontal. */
  private fun renderSchedule() {
    val host = scheduleHost ?: return
    host.removeAllViews()
    host.addView(buildSchedule(), LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.putBoolean("guide_only_available", onlyWithGuide)
    super.onSaveInstanceState(outState)
  }

  /**
   * Reads `shown`, `favorites`, `guide` and `loading` on every getView, so notifyDataSetChanged is
   * enough to reflect changes to any of them.
   */
  private val adapter = object : BaseAdapter() {
    override fun getCount() = shown.size
    override fun getItem(i: Int) = shown[i]
    override fun getItemId(i: Int) = i.toLong()

    override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
      val view = convertView ?: buildRow(parent)
      val holder = view.tag as Holder
      val ch = shown[i]
      // The fingerprint is computed only when there are favourites to match against.
      val fav = if (favorites.isNotEmpty() && favorites.contains(Favorites.fingerprint(ch.url))) "★ " else ""
      holder.name.text = fav + if (ch.group != null) "${ch.name}   ·   ${ch.group}" else ch.name

      val g = guide
      if (g == null) {
        // Without a guide, the first line reports loading or absence and the second line is
        // hidden.
        holder.now.text = if (loading) "Cargando guía…" else "Sin guía"
        holder.next.visibility = View.GONE
        return view
      }
      val nn = g.nowNext(ch, System.currentTimeMillis())
      val nowProg = nn.now
      // A programme with no item from nowNext is told apart from a channel with no guide data at
      // all by hasData.
      holder.now.text = if (nowProg != null) "Ahora  ${time(nowProg.start)}–${time(nn.nowEnd!!)}  ${nowProg.title}"
          else if (g.hasData(ch)) "Ahora  sin programa"
          else "Sin datos de guía para este canal"
      val nextProg = nn.next
      if (nextProg != null) {
        holder.next.text = "Después  ${time(nextProg.start)}  ${nextProg.title}"
        holder.next.visibility = View.VISIBLE
      } else holder.next.visibility = View.GONE
      return view
    }
  }

  /**
   * Builds one card with three single-line texts and stores them in the Holder tag that getView
   * relies on.
   */
  private fun buildRow(parent: ViewGroup): View {
    val ctx = parent.context
    val name = Ui.text(ctx, size = 19f)
    name.isSingleLine = true
    val now = Ui.text(ctx, color = Ui.ACCENT, size = 16f).also { it.isSingleLine = true }
    val next = Ui.text(ctx, color = Ui.MUTED, size = 15f).also { it.isSingleLine = true }
    return LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 10))
      background = Ui.listCardBackground(ctx)
      addView(name); addView(now); addView(next)
      tag = Holder(name, now, next)
    }
  }

  /** Hora de un instante epoch en ms, con el formato 12/24 h del dispositivo. */
  private fun time(ms: Long): String =
    DateFormat.getTimeFormat(this).format(Date(ms))

  /**
   * Bound to the main looper, so tick runs on the UI thread and can touch the adapter.
   */
  private val ticker = Handler(Looper.getMainLooper())
  private val tick = object : Runnable {
    override fun run() {
      adapter.notifyDataSetChanged()
      ticker.postDelayed(this, 60_000)
    }
  }

  companion object {
    /**
     * 3 hours in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000.
     */
    const val CACHE_MS = 3L * 60 * 60 * 1000
  }
}
