// Stand-in for androidx.media3.exoplayer.source (MediaSource, DefaultMediaSourceFactory). Not the
// real library: a media source here only opens its item's URL and reads a few bytes; it parses and
// decodes nothing, whatever the MIME type.
package androidx.media3.exoplayer.source

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import java.io.IOException

interface MediaSource {
    val mediaItem: MediaItem

    /**
     * Stand-in only (not in media3): opens the item, reads at most a few bytes and closes. Blocking;
     * throws the data source's IOException.
     */
    fun probe()

    interface Factory {
        fun createMediaSource(mediaItem: MediaItem): MediaSource
    }
}

class DefaultMediaSourceFactory(context: Context) : MediaSource.Factory {
    private var dataSourceFactory: DataSource.Factory = DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory())

    fun setDataSourceFactory(dataSourceFactory: DataSource.Factory): DefaultMediaSourceFactory =
        apply { this.dataSourceFactory = dataSourceFactory }

    // The data source is made here, so it takes the agent and headers its factories hold now.
    override fun createMediaSource(mediaItem: MediaItem): MediaSource =
        ProbeMediaSource(mediaItem, dataSourceFactory.createDataSource())

    private class ProbeMediaSource(override val mediaItem: MediaItem, private val dataSource: DataSource) : MediaSource {
        override fun probe() {
            val uri = mediaItem.localConfiguration?.uri ?: throw IOException("No URI")
            try {
                dataSource.open(uri)
                dataSource.read(ByteArray(PROBE_BYTES), 0, PROBE_BYTES)
            } finally {
                dataSource.close()
            }
        }
    }

    private companion object {
        const val PROBE_BYTES = 16
    }
}
