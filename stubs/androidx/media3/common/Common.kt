// Stand-in for androidx.media3.common (C, MimeTypes, MediaItem, MediaMetadata, PlaybackException,
// Player, TrackSelectionParameters). Not the real library: it holds only what the apps call, with
// media3's constant values.
package androidx.media3.common

import android.net.Uri

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val TRACK_TYPE_TEXT = 3
}

object MimeTypes {
    const val APPLICATION_M3U8 = "application/x-mpegURL"
    const val VIDEO_MP2T = "video/mp2t"
    const val VIDEO_MP4 = "video/mp4"
}

class MediaMetadata private constructor(val title: CharSequence?, val artist: CharSequence?) {
    class Builder {
        private var title: CharSequence? = null
        private var artist: CharSequence? = null
        fun setTitle(title: CharSequence?): Builder = apply { this.title = title }
        fun setArtist(artist: CharSequence?): Builder = apply { this.artist = artist }
        fun build(): MediaMetadata = MediaMetadata(title, artist)
    }
}

class MediaItem private constructor(val localConfiguration: LocalConfiguration?, val mediaMetadata: MediaMetadata) {
    class LocalConfiguration internal constructor(val uri: Uri, val mimeType: String?)

    class Builder {
        private var uri: String? = null
        private var mimeType: String? = null
        private var mediaMetadata: MediaMetadata = MediaMetadata.Builder().build()
        fun setUri(uri: String?): Builder = apply { this.uri = uri }
        fun setMimeType(mimeType: String?): Builder = apply { this.mimeType = mimeType }
        fun setMediaMetadata(mediaMetadata: MediaMetadata): Builder = apply { this.mediaMetadata = mediaMetadata }
        fun build(): MediaItem = MediaItem(uri?.let { LocalConfiguration(Uri.parse(it), mimeType) }, mediaMetadata)
    }
}

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    /** The constant's name, as media3 gives it ("invalid error code" for others). */
    val errorCodeName: String get() = NAMES[errorCode] ?: "invalid error code"

    companion object {
        const val ERROR_CODE_BEHIND_LIVE_WINDOW = 1002
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
        const val ERROR_CODE_IO_FILE_NOT_FOUND = 2005
        const val ERROR_CODE_PARSING_CONTAINER_MALFORMED = 3001
        const val ERROR_CODE_PARSING_MANIFEST_MALFORMED = 3002
        const val ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003
        const val ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED = 3004
        const val ERROR_CODE_DECODER_INIT_FAILED = 4001
        const val ERROR_CODE_DECODER_QUERY_FAILED = 4002
        const val ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES = 4004
        const val ERROR_CODE_DECODING_FORMAT_UNSUPPORTED = 4005
        const val ERROR_CODE_DRM_UNSPECIFIED = 6000

        private val NAMES = mapOf(
            ERROR_CODE_BEHIND_LIVE_WINDOW to "ERROR_CODE_BEHIND_LIVE_WINDOW",
            ERROR_CODE_IO_NETWORK_CONNECTION_FAILED to "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED",
            ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT to "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT",
            ERROR_CODE_IO_BAD_HTTP_STATUS to "ERROR_CODE_IO_BAD_HTTP_STATUS",
            ERROR_CODE_IO_FILE_NOT_FOUND to "ERROR_CODE_IO_FILE_NOT_FOUND",
            ERROR_CODE_PARSING_CONTAINER_MALFORMED to "ERROR_CODE_PARSING_CONTAINER_MALFORMED",
            ERROR_CODE_PARSING_MANIFEST_MALFORMED to "ERROR_CODE_PARSING_MANIFEST_MALFORMED",
            ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED to "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED",
            ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED to "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED",
            ERROR_CODE_DECODER_INIT_FAILED to "ERROR_CODE_DECODER_INIT_FAILED",
            ERROR_CODE_DECODER_QUERY_FAILED to "ERROR_CODE_DECODER_QUERY_FAILED",
            ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES to "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES",
            ERROR_CODE_DECODING_FORMAT_UNSUPPORTED to "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED",
            ERROR_CODE_DRM_UNSPECIFIED to "ERROR_CODE_DRM_UNSPECIFIED",
        )
    }
}

/** The stand-in keeps the chosen parameters; it has no tracks to select. */
class TrackSelectionParameters internal constructor(
    val preferredAudioLanguages: List<String> = emptyList(),
    val preferredTextLanguages: List<String> = emptyList(),
    val selectUndeterminedTextLanguage: Boolean = false,
    val disabledTrackTypes: Set<Int> = emptySet(),
    val maxVideoWidth: Int = Int.MAX_VALUE,
    val maxVideoHeight: Int = Int.MAX_VALUE,
) {
    fun buildUpon(): Builder = Builder(this)

    class Builder internal constructor(p: TrackSelectionParameters) {
        private var audio = p.preferredAudioLanguages
        private var text = p.preferredTextLanguages
        private var undeterminedText = p.selectUndeterminedTextLanguage
        private var disabled = p.disabledTrackTypes
        private var maxWidth = p.maxVideoWidth
        private var maxHeight = p.maxVideoHeight

        // One overload only: PlayerActivity uses it as a function reference.
        fun setPreferredAudioLanguage(preferredAudioLanguage: String?): Builder =
            apply { audio = listOfNotNull(preferredAudioLanguage) }
        fun setPreferredTextLanguage(preferredTextLanguage: String?): Builder =
            apply { text = listOfNotNull(preferredTextLanguage) }
        fun setSelectUndeterminedTextLanguage(selectUndeterminedTextLanguage: Boolean): Builder =
            apply { undeterminedText = selectUndeterminedTextLanguage }
        fun setTrackTypeDisabled(trackType: Int, disabled: Boolean): Builder =
            apply { this.disabled = if (disabled) this.disabled + trackType else this.disabled - trackType }
        fun setMaxVideoSize(maxVideoWidth: Int, maxVideoHeight: Int): Builder =
            apply { maxWidth = maxVideoWidth; maxHeight = maxVideoHeight }
        fun build(): TrackSelectionParameters =
            TrackSelectionParameters(audio, text, undeterminedText, disabled, maxWidth, maxHeight)
    }
}

interface Player {
    /** Every method has an empty default, as in media3. */
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    // A val plus a separate setter fun: PlayerActivity uses p::setTrackSelectionParameters.
    val trackSelectionParameters: TrackSelectionParameters
    fun setTrackSelectionParameters(parameters: TrackSelectionParameters)
    fun addListener(listener: Listener)
    fun setMediaItem(mediaItem: MediaItem)
    fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long)
    fun prepare()
    fun stop()
    fun clearMediaItems()
    fun release()
    var playWhenReady: Boolean
    /** 0f is muted, 1f full sound. */
    var volume: Float
    val playbackState: Int
    val isPlaying: Boolean
    val isCurrentMediaItemLive: Boolean
    val duration: Long
    val currentPosition: Long

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
