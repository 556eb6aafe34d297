// Stand-in for androidx.media3.exoplayer.ExoPlayer. Not the real library: prepare() opens the
// item's URL over HTTP on a worker thread and reports BUFFERING, then READY or an error, to the
// listeners; it decodes and renders nothing. Position is a clock while playing; duration is unknown.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import java.net.SocketTimeoutException

class ExoPlayer private constructor(looper: Looper, private val mediaSourceFactory: MediaSource.Factory) : Player {
    class Builder(private val context: Context) {
        private var mediaSourceFactory: MediaSource.Factory? = null

        fun setMediaSourceFactory(mediaSourceFactory: MediaSource.Factory): Builder =
            apply { this.mediaSourceFactory = mediaSourceFactory }

        /** Callbacks arrive on the Looper of the thread that builds (the main Looper if it has none). */
        fun build(): ExoPlayer = ExoPlayer(
            Looper.myLooper() ?: Looper.getMainLooper(),
            mediaSourceFactory ?: DefaultMediaSourceFactory(context))
    }

    private val handler = Handler(looper)
    private val listeners = mutableListOf<Player.Listener>()
    // Events wait here so that a listener calling back into the player gets its events after the
    // current ones, in order, as media3's listener set does.
    private val pendingEvents = ArrayDeque<(Player.Listener) -> Unit>()
    private var delivering = false
    private var released = false
    private var mediaItem: MediaItem? = null
    // Bumped by every load, stop, clear and release; a worker result for an older one is dropped.
    private var generation = 0
    private var positionMs = 0L
    private var positionSince = 0L

    override var trackSelectionParameters = TrackSelectionParameters()
        private set
    override var playbackState = Player.STATE_IDLE
        private set
    private var playWhenReadyValue = false
    override var playWhenReady: Boolean
        get() = playWhenReadyValue
        set(value) { if (!released && value != playWhenReadyValue) update(playWhenReady = value) }
    override var volume: Float = 1f
        set(value) { field = value.coerceIn(0f, 1f) }

    override val isPlaying: Boolean get() = playbackState == Player.STATE_READY && playWhenReady

    /** Live is decided from the URI alone: its path contains "/live/" (Xtream live streams). */
    override val isCurrentMediaItemLive: Boolean
        get() = mediaItem?.localConfiguration?.uri?.path?.contains("/live/") == true

    override val duration: Long get() = C.TIME_UNSET

    override val currentPosition: Long
        get() = if (isPlaying) positionMs + (SystemClock.elapsedRealtime() - positionSince) else positionMs

    override fun setTrackSelectionParameters(parameters: TrackSelectionParameters) {
        trackSelectionParameters = parameters
    }

    override fun addListener(listener: Player.Listener) {
        if (!released) listeners += listener
    }

    override fun setMediaItem(mediaItem: MediaItem) = setMediaItem(mediaItem, 0L)

    /** A player that is not idle loads the new item at once, as media3's does; an idle one waits for prepare(). */
    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
        if (released) return
        this.mediaItem = mediaItem
        positionMs = startPositionMs; positionSince = SystemClock.elapsedRealtime()
        if (playbackState != Player.STATE_IDLE) load()
    }

    override fun prepare() {
        if (!released && playbackState == Player.STATE_IDLE && mediaItem != null) load()
    }

    override fun stop() {
        if (released) return
        generation++
        update(state = Player.STATE_IDLE)
    }

    /** Like media3, a player that is not idle ends when its only item goes. */
    override fun clearMediaItems() {
        if (released) return
        generation++
        mediaItem = null
        positionMs = 0L; positionSince = SystemClock.elapsedRealtime()
        update(state = if (playbackState == Player.STATE_IDLE) Player.STATE_IDLE else Player.STATE_ENDED)
    }

    /** No callback follows a release. */
    override fun release() {
        if (released) return
        generation++
        released = true
        listeners.clear(); pendingEvents.clear()
        playbackState = Player.STATE_IDLE
    }

    private fun load() {
        val item = mediaItem ?: return
        val loadGeneration = ++generation
        // Made on this thread, now: it carries the agent and headers the factories hold at prepare.
        val source = mediaSourceFactory.createMediaSource(item)
        update(state = Player.STATE_BUFFERING)
        // A listener may have stopped the player while hearing BUFFERING.
        if (loadGeneration != generation) return
        Thread({
            val error = try { source.probe(); null } catch (e: Exception) { playbackException(e) }
            handler.post {
                if (loadGeneration != generation || released) return@post
                if (error == null) update(state = Player.STATE_READY) else update(state = Player.STATE_IDLE, error = error)
            }
        }, "media3-stand-in-load").apply { isDaemon = true }.start()
    }

    private fun playbackException(e: Exception) = PlaybackException("Source error", e, when (e) {
        is HttpDataSource.InvalidResponseCodeException -> PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
        is SocketTimeoutException -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
        // Refused or unknown hosts, bad redirects and unsupported schemes, as media3's HTTP source reports them.
        else -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
    })

    /** Applies a change, then tells the listeners: the error first, then the state, then isPlaying. */
    private fun update(state: Int = playbackState, playWhenReady: Boolean = this.playWhenReady, error: PlaybackException? = null) {
        val wasPlaying = isPlaying
        val position = currentPosition
        val stateChanged = state != playbackState
        playbackState = state
        playWhenReadyValue = playWhenReady
        val playing = isPlaying
        if (playing != wasPlaying) { positionMs = position; positionSince = SystemClock.elapsedRealtime() }
        if (error != null) pendingEvents.addLast { it.onPlayerError(error) }
        if (stateChanged) pendingEvents.addLast { it.onPlaybackStateChanged(state) }
        if (playing != wasPlaying) pendingEvents.addLast { it.onIsPlayingChanged(playing) }
        if (delivering) return
        delivering = true
        try {
            while (pendingEvents.isNotEmpty()) {
                val event = pendingEvents.removeFirst()
                listeners.toList().forEach { if (!released) event(it) }
            }
        } finally {
            delivering = false
        }
    }
}
