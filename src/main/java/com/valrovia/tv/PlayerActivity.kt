/*
 * Plays the shared Session.playQueue in a full-screen ExoPlayer, starting at the index from saved
 * state or the intent, and lets channel keys step through the queue with wraparound. onStart
 * builds the player, its HTTP source factory and track preferences, and onStop saves progress and
 * releases them, so each start and stop pair owns exactly one player. play() decides whether to
 * ask about resuming, then startItem() sets the user agent, headers, URI, MIME type and start
 * position and begins an EPG lookup. Playback errors run a short retry ladder (one user-agent
 * retry on 403, one HLS-to-TS swap) before an error overlay waits for a tap or OK. Progress is
 * saved every ten seconds while ready, and guide text is fetched on background threads and dropped
 * when a newer request or channel supersedes it.
 */
package com.valrovia.tv

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.valrovia.tv.data.AppPrefs
import com.valrovia.tv.data.CatalogueSection
import com.valrovia.tv.data.Channel
import com.valrovia.tv.data.EpgGuide
import com.valrovia.tv.data.EpgLoader
import com.valrovia.tv.data.EpgProgramme
import com.valrovia.tv.data.HttpSupport
import com.valrovia.tv.data.ResumePolicy
import com.valrovia.tv.data.ResumePositions
import com.valrovia.tv.data.Session
import com.valrovia.tv.data.XtreamClient
import com.valrovia.tv.ui.Strings
import com.valrovia.tv.ui.Ui
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class PlayerActivity : Activity() {
    private lateinit var playerView: PlayerView
    private lateinit var overlay: TextView
    private var player: ExoPlayer? = null
    /**
     * Position in Session.playQueue; onCreate clamps it into range and zap wraps it, so current()
     * can index the queue directly.
     */
    private var index = 0
    /**
     * Set only once retries are exhausted; it enables the manual retry paths, suppresses the
     * buffering overlay and blocks saveProgress.
     */
    private var inError = false
    /**
     * Each of these two flags allows its automatic retry once per attempt; play() and the manual
     * retry paths reset them.
     */
    private var triedTsFallback = false
    private var triedDefaultAgent = false
    private var resumeDialog: AlertDialog? = null
    /**
     * Resume key the user already answered, or that started without a prompt, so retries and
     * re-plays of the same item do not ask again.
     */
    private var decidedResumeKey: String? = null
    /**
     * Becomes true when the current item first reaches STATE_READY with a resume key; saveProgress
     * refuses to write until then.
     */
    private var progressReady = false
    private val progressHandler = Handler(Looper.getMainLooper())
    private val epgHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every ten seconds until stopProgress removes it.
     */
    private val saveTick = object : Runnable {
        override fun run() {
            saveProgress(); progressHandler.postDelayed(this, 10_000L) }
    }
    /**
     * Kept so startItem can change the user agent and headers per channel on the factory the
     * player's data sources are built from.
     */
    private var httpFactory: DefaultHttpDataSource.Factory? = null
    private var epgText: String? = null
    /**
     * Cancellation flag handed to the running EPG load; setting it true tells the loader and its
     * UI callback to drop the result.
     */
    private var epgRequest: AtomicBoolean? = null
    /**
     * Bumped to invalidate queued EPG callbacks and delayed hide tasks, which compare it with the
     * value they captured.
     */
    private var epgVersion = 0
    private lateinit var epgButton: Button
    /**
     * Channel the stored track preferences were last applied for; compared by identity in
     * startItem.
     */
    private var trackChannel: Channel? = null
    private var preferredTrackParameters: TrackSelectionParameters? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the intent extra, so a recreated activity keeps the channel the
        // user zapped to.
        index = savedInstanceState?.getInt(EXTRA_INDEX) ?: intent.getIntExtra(EXTRA_INDEX, 0)
        if (Session.playQueue.isEmpty()) { finish(); return }
        index = index.coerceIn(0, Session.playQueue.lastIndex)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        playerView = PlayerView(this).apply {
            keepScreenOn = true
            setShowSubtitleButton(true)
        }
        overlay = Ui.text(this, size = 20f).apply {
            setBackgroundColor(Color.argb(170, 11, 18, 32))
            setPadding(Ui.dp(context, 16), Ui.dp(context, 16), Ui.dp(context, 16), Ui.dp(context, 16))
            isClickable = true; isFocusable = true
            // Tapping retries only in the error state, and clears the 403 flag so the user-agent
            // retry is available again.
            setOnClickListener { if (inError) { triedDefaultAgent = false; play() } }
        }
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        root.addView(playerView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.START; setMargins(Ui.dp(this@PlayerActivity, 48), Ui.dp(this@PlayerActivity, 27), 0, 0)
        })
        epgButton = Ui.button(this, "▦  EPG") { openEpg() }.apply { visibility = View.GONE }
        root.addView(epgButton, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            val m = Ui.dp(this@PlayerActivity, 18); setMargins(m, m, m, 0)
        })
        setContentView(root)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Super runs first so touches still reach the player view; any finger lift then shows the
        // EPG button for six seconds when a guide exists.
        val handled = super.dispatchTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP && ::epgButton.isInitialized && hasEpgForCurrent()) {
            epgButton.visibility = View.VISIBLE
            epgHandler.postDelayed({
                if (!isFinishing) epgButton.visibility = View.GONE
            }, 6_000)
        }
        return handled
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EXTRA_INDEX, index)
    }

    override fun onStart() {
        super.onStart()
        // onCreate already finished on an empty queue, so no player is built.
        if (Session.playQueue.isEmpty()) return
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(HttpSupport.USER_AGENT)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
        httpFactory = http
        val p = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(DefaultDataSource.Factory(this, http)))
            .build()
        val prefs = AppPrefs(this)
        val trackSelection = p.trackSelectionParameters.buildUpon()
        // "auto" leaves ExoPlayer's default; any other value is passed as the preferred audio
        // language.
        prefs.preferredAudio.takeUnless { it == "auto" }?.let(trackSelection::setPreferredAudioLanguage)
        // "off" disables text tracks; a language code prefers it and refuses tracks with an
        // undetermined language.
        when (val subtitles = prefs.preferredSubtitles) {
            "auto" -> Unit
            "off" -> trackSelection.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            else -> trackSelection.setPreferredTextLanguage(subtitles).setSelectUndeterminedTextLanguage(false)
        }
        // Stored, not applied; startItem applies them whenever the playing channel changes.
        preferredTrackParameters = trackSelection.build()
        trackChannel = null
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> if (!inError) showOverlay("${current().name}\nCargando…", -1)
                    Player.STATE_READY -> {
                        // Starts the save tick once per item and only for items with a resume key;
                        // stopProgress resets progressReady for the next item.
                        if (!progressReady && current().resumeKey != null) {
                            progressReady = true
                            progressHandler.removeCallbacks(saveTick)
                            progressHandler.postDelayed(saveTick, 10_000L)
                        }
                        showGuideOverlayIfReady()
                    }
                    // A finished item loses its saved position, so the next open starts from the
                    // beginning.
                    Player.STATE_ENDED -> { current().resumeKey?.let { ResumePositions.clear(this@PlayerActivity, it) }; stopProgress() }
                }
            }
            // Pausing or stalling saves at once instead of waiting for the next tick.
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (!isPlaying) saveProgress() }
            override fun onPlayerError(error: PlaybackException) {
                saveProgress(); stopProgress()
                // Walks the cause chain to find the HTTP status, which may be wrapped in several
                // exceptions.
                val httpStatus = generateSequence<Throwable>(error) { it.cause }
                    .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                    .firstOrNull()?.responseCode
                val currentUrl = current().url
                // The first 403 replays with the alternate user agent, keeps the current TS
                // choice, and retry=true skips the resume prompt.
                if (httpStatus == 403 && !triedDefaultAgent) {
                    triedDefaultAgent = true; play(tsFallback = triedTsFallback, retry = true); return
                }
                // One automatic HLS->TS fallback, then a clear manual state.
                if (!triedTsFallback && currentUrl.contains("/live/") && currentUrl.substringBefore('?').endsWith(".m3u8") &&
                    (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                     error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ||
                     error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ||
                     error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)) {
                    // For example ".../live/7.m3u8?t=1" failing to parse is replayed once as
                    // ".../live/7.ts?t=1" via startItem.
                    triedTsFallback = true; play(tsFallback = true); return
                }
                inError = true
                showOverlay("${current().name}\n${describe(error)}\nToca aquí o pulsa OK para reintentar.", Ui.ERROR)
            }
        })
        playerView.player = p
        player = p
        // A fresh player starts with the channel's own or the default agent.
        triedDefaultAgent = false
        play()
    }

    override fun onStop() {
        // Progress is saved before release because saveProgress reads the player's position.
        saveProgress(); stopProgress()
        resumeDialog?.dismiss(); resumeDialog = null
        playerView.player = null
        player?.release(); player = null
        trackChannel = null
        preferredTrackParameters = null
        // Cancels any in-flight guide load and bumps the version so pending callbacks see they are
        // stale.
        epgRequest?.set(true); epgVersion++
        epgHandler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Channel keys zap, OK retries only in the error state, and everything else goes to the
        // player view's controls and then the default handling.
        if (event.action == KeyEvent.ACTION_DOWN) when (event.keyCode) {
            KeyEvent.KEYCODE_CHANNEL_UP -> { zap(1); return true }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> { zap(-1); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (inError) { triedDefaultAgent = false; play(); return true }
            }
        }
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
    }

    private fun current(): Channel = Session.playQueue[index]

    private fun zap(delta: Int) {
        triedDefaultAgent = false
        val n = Session.playQueue.size
        if (n <= 1) return
        // Saves before moving because saveProgress reads current(); the double modulo wraps
        // negatives, e.g. index 0, delta -1, n 5 gives (-1 % 5 + 5) % 5 = 4.
        saveProgress(); index = ((index + delta) % n + n) % n; play()
    }

    private fun play(tsFallback: Boolean = false, retry: Boolean = false) {
        val p = player ?: return
        // A normal play resets the TS attempt; only the fallback and 403 paths carry it over.
        if (!tsFallback) triedTsFallback = false
        inError = false; stopProgress()
        resumeDialog?.dismiss(); resumeDialog = null
        val ch = current()
        showOverlay("${ch.name}${if (ch.group.isNullOrBlank()) "" else "\n${ch.group}"}\nCargando…", -1)

        val key = ch.resumeKey
        val savedMs = key?.let { ResumePositions.resumeFrom(this, it) }
        // Prompts only when a saved position exists, this is not a retry, and the key has not
        // already been decided.
        if (key != null && savedMs != null && !retry && key != decidedResumeKey) {
            // Stops the previous item so it does not keep playing behind the dialog.
            p.stop(); p.clearMediaItems()
            // Captured so the dialog buttons can tell whether the user zapped away or onStop
            // released the player while it was open.
            val expectedIndex = index
            resumeDialog = AlertDialog.Builder(ContextThemeWrapper(this, R.style.OndaVeoDialog))
                .setTitle(ch.name)
                .setMessage(String.format(Strings.text(this, "Te quedaste en %s."), ResumePolicy.formatTime(savedMs)))
                .setPositiveButton(Strings.text(this, "Continuar")) { _, _ ->
                    resumeDialog = null
                    if (player == null || index != expectedIndex) return@setPositiveButton
                    decidedResumeKey = key
                    startItem(ch, tsFallback, savedMs)
                }
                .setNegativeButton(Strings.text(this, "Desde el principio")) { _, _ ->
                    resumeDialog = null
                    if (player == null || index != expectedIndex) return@setNegativeButton
                    ResumePositions.clear(this, key); decidedResumeKey = key; startItem(ch, tsFallback, 0L)
                }
                .setOnCancelListener { resumeDialog = null; finish() }
                .show()
            return
        }
        // Items without a prompt count as decided, starting at the saved position or 0.
        decidedResumeKey = key
        startItem(ch, tsFallback, savedMs ?: 0L)
    }

    private fun startItem(ch: Channel, tsFallback: Boolean, startMs: Long) {
        val p = player ?: return
        // Reapplies the stored preferences only on a channel change, so selections made with the
        // subtitle button persist across retries of the same channel.
        if (trackChannel !== ch) { preferredTrackParameters?.let(p::setTrackSelectionParameters); trackChannel = ch }
        val metadata = MediaMetadata.Builder().setTitle(ch.name)
        if (!ch.group.isNullOrBlank()) metadata.setArtist(ch.group)
        // Replaces ".m3u8" only when followed by "?" or the end, e.g. "a/b.m3u8?t=1" becomes
        // "a/b.ts?t=1" while "a.m3u8x" is untouched.
        val uri = if (tsFallback) ch.url.replace(Regex("""\.m3u8(?=\?|$)"""), ".ts") else ch.url
        // The header name is matched case-insensitively, so "user-agent" in the channel headers
        // also counts.
        val userAgent = ch.headers.entries.firstOrNull { it.key.equals("User-Agent", true) }?.value
        // After a 403 the alternate agent overrides even the channel's own agent.
        httpFactory?.setUserAgent(when {
            triedDefaultAgent -> COMPAT_USER_AGENT
            else -> userAgent ?: HttpSupport.USER_AGENT
        })
        // The remaining channel headers become default request properties; User-Agent is excluded
        // because it was set above.
        httpFactory?.setDefaultRequestProperties(
            ch.headers.filterKeys { !it.equals("User-Agent", true) }
        )
        val item = MediaItem.Builder().setUri(uri).setMediaMetadata(metadata.build()).apply {
            // An explicit MIME type picks the HLS, TS or MP4 path even when the server's response
            // doesn't identify the format; null leaves inference to the player.
            mimeFor(uri)?.let { setMimeType(it) }
        }.build()
        // A start of 0 uses the item's default position rather than seeking.
        if (startMs > 0) p.setMediaItem(item, startMs) else p.setMediaItem(item)
        p.prepare(); p.playWhenReady = true
        loadCurrentEpg(ch)
    }

    private fun saveProgress() {
        val p = player ?: return
        val key = current().resumeKey ?: return
        // Only persist once the item is ready, playing without error and not live.
        if (!progressReady || inError || p.isCurrentMediaItemLive) return
        val d = p.duration
        // An unknown or non-positive duration is saved as 0; runCatching keeps a failed write from
        // interrupting playback.
        runCatching { ResumePositions.save(this, key, p.currentPosition, if (d == C.TIME_UNSET || d <= 0) 0L else d) }
    }
    private fun stopProgress() { progressHandler.removeCallbacks(saveTick); progressReady = false }

    /**
     * An Xtream EPG id is enough; otherwise only live M3U channels without a resume key, in live
     * content, whose guide playlist has an available EPG qualify.
     */
    private fun hasEpgForCurrent(): Boolean =
        current().xtreamEpgId != null ||
            (current().resumeKey == null && CatalogueSection.of(current()) == CatalogueSection.LIVE &&
                Session.currentContentKind == "live" && Session.guideChannels?.let { Session.playlist(it.first) }?.let(EpgLoader::isAvailable) == true)

    private fun openEpg() {
        // Shows the loaded guide text or a loading line, then hides overlay and button after
        // twelve seconds unless the version changes meanwhile.
        epgText?.takeIf { it.isNotBlank() }?.let { showOverlay("${current().name}\n$it", -1) }
            ?: showOverlay("${current().name}\nCargando ahora y después…", -1)
        epgButton.visibility = View.VISIBLE
        val version = epgVersion
        epgHandler.removeCallbacksAndMessages(null)
        epgHandler.postDelayed({ if (!isFinishing && version == epgVersion) {
            overlay.visibility = View.GONE; epgButton.visibility = View.GONE
        } }, 12_000)
    }

    private fun loadCurrentEpg(channel: Channel) {
        // Cancels the previous request and clears its text and button before deciding whether this
        // channel has a guide.
        epgRequest?.set(true); epgText = null; epgButton.visibility = View.GONE
        epgHandler.removeCallbacksAndMessages(null)
        if (!hasEpgForCurrent()) return
        val request = AtomicBoolean(false)
        epgRequest = request
        // Captured so the background result can be rejected if another channel or onStop bumped
        // the version meanwhile.
        val version = ++epgVersion
        channel.xtreamEpgId?.let { streamId ->
            val account = Session.xtreamEpgAccount ?: return
            Thread({
                // Asks for four entries; runCatching turns a failed fetch into null text rather
                // than a crash.
                val result = runCatching { XtreamClient.shortEpg(account, streamId, 4, request) }
                runOnUiThread {
                    // The result is applied only if not cancelled, the activity is alive, the
                    // version still matches and the same stream id is playing.
                    if (!request.get() && !isFinishing && version == epgVersion && current().xtreamEpgId == streamId) {
                        epgText = result.getOrNull()?.let(::formatXtreamEpg); showGuideOverlayIfReady()
                    }
                }
            }, "valrovia-xtream-epg").start()
            return
        }
        val guidePair = Session.guideChannels ?: return
        val source = Session.playlist(guidePair.first)
        if (source == null || !EpgLoader.isAvailable(source)) return
        val key = EpgLoader.cacheKey(source)
        val cached = Session.epgCache
        // Cached guide is reused for up to GuideActivity.CACHE_MS (3 h) when it belongs to the same
        // source key.
        if (cached != null && cached.first == key && System.currentTimeMillis() - cached.second.fetchedAt < GuideActivity.CACHE_MS) {
            epgText = formatM3uEpg(cached.second, channel); showGuideOverlayIfReady(); return
        }
        val allChannels = guidePair.second
        Thread({
            val result = runCatching { EpgLoader.load(source, allChannels, request) }
            runOnUiThread {
                // A failed load leaves the overlay alone; only a success for the same URL updates
                // the cache and text.
                if (!request.get() && !isFinishing && version == epgVersion && current().url == channel.url) {
                    result.onSuccess { guide ->
                        Session.epgCache = key to guide; epgText = formatM3uEpg(guide, channel); showGuideOverlayIfReady()
                    }
                }
            }
        }, "valrovia-m3u-epg").start()
    }

    private fun formatM3uEpg(guide: EpgGuide, channel: Channel): String? {
        val nowNext = guide.nowNext(channel, System.currentTimeMillis())
        val hour = SimpleDateFormat("HH:mm", Locale.getDefault())
        val lines = buildList {
            // The end time prefers nowEnd, then the programme's stop, else start plus one hour.
            nowNext.now?.let { add("Ahora · ${hour.format(Date(it.start))}–${hour.format(Date(nowNext.nowEnd ?: it.stop ?: it.start + 60 * 60 * 1000))}  ${it.title}") }
            nowNext.next?.let { add("Después · ${hour.format(Date(it.start))}  ${it.title}") }
        }
        // Null when neither a current nor a next programme exists, so callers hide the guide.
        return lines.joinToString("\n").ifBlank { null }
    }

    private fun formatXtreamEpg(programmes: List<EpgProgramme>): String? {
        if (programmes.isEmpty()) return null
        // Sorted by start so endAt can borrow the following programme's start and the first match
        // is the earliest.
        val ordered = programmes.sortedBy { it.start }
        val now = System.currentTimeMillis()
        val currentIndex = ordered.indices.firstOrNull { ordered[it].start <= now && endAt(ordered, it) > now }
        val next = ordered.firstOrNull { it.start > now }
        val hour = SimpleDateFormat("HH:mm", Locale.getDefault())
        return buildList {
            currentIndex?.let { ordered[it].let { p -> add("Ahora · ${hour.format(Date(p.start))}  ${p.title}") } }
            next?.let { add("Después · ${hour.format(Date(it.start))}  ${it.title}") }
        }.joinToString("\n").ifBlank { null }
    }

    /**
     * E.g. no stop and a next programme at 21:00 gives 21:00; the last programme without a stop
     * ends one hour after its start.
     */
    private fun endAt(ordered: List<EpgProgramme>, index: Int): Long =
        ordered[index].stop ?: ordered.getOrNull(index + 1)?.start ?: ordered[index].start + 60 * 60 * 1000

    private fun showGuideOverlayIfReady() {
        // Only over a ready player, so the guide never replaces the loading or error text.
        if (player?.playbackState != Player.STATE_READY) return
        val text = epgText
        if (text.isNullOrBlank()) { overlay.visibility = View.GONE; return }
        showOverlay("${current().name}\n$text", -1)
        val version = epgVersion
        epgHandler.removeCallbacksAndMessages(null)
        // Auto-hides after ten seconds unless invalidated, in error, or no longer ready.
        epgHandler.postDelayed({ if (version == epgVersion && !inError && player?.playbackState == Player.STATE_READY) {
            overlay.visibility = View.GONE; epgButton.visibility = View.GONE
        } }, 10_000)
    }

    /**
     * Callers pass -1, which is Color.WHITE as an int, or Ui.ERROR.
     */
    private fun showOverlay(text: String, color: Int) { overlay.text = text; overlay.setTextColor(color); overlay.visibility = View.VISIBLE }

    /**
     * Only the lowercased path is checked, so "X.M3U8?token=1" maps to HLS while the query is
     * ignored.
     */
    private fun mimeFor(url: String): String? = when (val path = Uri.parse(url).path?.lowercase(Locale.ROOT)) {
        null -> null
        else -> when {
            path.endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
            path.endsWith(".ts") -> MimeTypes.VIDEO_MP2T
            path.endsWith(".mp4") || path.endsWith(".m4v") -> MimeTypes.VIDEO_MP4
            else -> null
        }
    }

    /**
     * Maps error codes to the Spanish messages shown in the error overlay; bad HTTP status uses
     * the response code from the cause chain when one is found.
     */
    private fun describe(e: PlaybackException) = when (e.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Error de red."
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> {
            val httpStatus = generateSequence<Throwable>(e) { it.cause }
                .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                .firstOrNull()?.responseCode
            when {
                httpStatus == 401 -> "Acceso denegado (401). Comprueba la cuenta del proveedor."
                httpStatus == 403 -> "Emisión bloqueada (403). Comprueba permisos o conexiones activas."
                httpStatus == 404 -> "Emisión no encontrada (404). Puede haber cambiado el enlace."
                httpStatus == 429 -> "Demasiadas solicitudes (429). Espera y reintenta."
                httpStatus in 500..599 -> "El servidor de emisión falla temporalmente ($httpStatus)."
                httpStatus == null -> "El servidor rechazó la emisión."
                else -> "El servidor rechazó la emisión ($httpStatus)."
            }
        }
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "Emisión no encontrada."
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "Formato no compatible."
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "Códec no compatible con este dispositivo."
        PlaybackException.ERROR_CODE_DRM_UNSPECIFIED -> "Contenido protegido con DRM: no compatible."
        else -> "No se pudo reproducir (${e.errorCodeName})."
    }

    companion object {
        const val EXTRA_INDEX = "index"
        /**
         * Alternate user agent used once after a 403 response.
         */
        private const val COMPAT_USER_AGENT = "ExoPlayerLib/2.19.1"
    }
}
