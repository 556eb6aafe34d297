// Stand-in for androidx.media3.datasource (DataSource, HttpDataSource, DefaultHttpDataSource,
// DefaultDataSource). Not the real library: it opens http(s) URLs with HttpURLConnection so the
// player stand-in can report real HTTP outcomes; it never feeds a decoder.
package androidx.media3.datasource

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.URL

/** Stand-in shape: open takes the Uri (media3 takes a DataSpec). */
interface DataSource {
    /** Opens [uri]; returns the body length, or -1 when unknown. Blocking; call off the main thread. */
    fun open(uri: Uri): Long
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
    fun close()

    interface Factory {
        fun createDataSource(): DataSource
    }
}

interface HttpDataSource : DataSource {
    interface Factory : DataSource.Factory

    /** Thrown by open for a final response outside 2xx; the message is media3's. */
    class InvalidResponseCodeException(val responseCode: Int, val responseMessage: String?) :
        IOException("Response code: $responseCode")
}

/**
 * One connection. It keeps the user agent and headers its factory held when it was created, so a
 * factory change after that does not affect it.
 */
class DefaultHttpDataSource private constructor(
    private val userAgent: String?,
    private val requestProperties: Map<String, String>,
    private val connectTimeoutMs: Int,
    private val readTimeoutMs: Int,
    private val allowCrossProtocolRedirects: Boolean,
) : HttpDataSource {
    private var connection: HttpURLConnection? = null
    private var input: InputStream? = null

    override fun open(uri: Uri): Long {
        var url = URL(uri.toString())
        if (!isHttp(url)) throw IOException("Unsupported scheme: ${url.protocol}")
        var redirects = 0
        while (true) {
            val c = url.openConnection() as HttpURLConnection
            connection = c
            c.connectTimeout = connectTimeoutMs
            c.readTimeout = readTimeoutMs
            // Redirects are followed here, so cross-protocol ones can be allowed or refused.
            c.instanceFollowRedirects = false
            requestProperties.forEach { (name, value) -> c.setRequestProperty(name, value) }
            userAgent?.let { c.setRequestProperty("User-Agent", it) }
            val code = c.responseCode
            if (code in REDIRECT_CODES) {
                val location = c.getHeaderField("Location")
                close()
                if (location == null) throw IOException("Null location redirect")
                val next = URL(url, location)
                if (!isHttp(next)) throw IOException("Unsupported protocol redirect: ${next.protocol}")
                if (!allowCrossProtocolRedirects && next.protocol != url.protocol) {
                    throw IOException("Disallowed cross-protocol redirect (${url.protocol} to ${next.protocol})")
                }
                if (++redirects > MAX_REDIRECTS) throw NoRouteToHostException("Too many redirects: $redirects")
                url = next
                continue
            }
            if (code !in 200..299) {
                val message = c.responseMessage
                close()
                throw HttpDataSource.InvalidResponseCodeException(code, message)
            }
            input = c.inputStream
            return c.contentLengthLong
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        (input ?: throw IOException("Not open")).read(buffer, offset, length)

    override fun close() {
        runCatching { input?.close() }
        connection?.disconnect()
        input = null; connection = null
    }

    class Factory : HttpDataSource.Factory {
        private var userAgent: String? = null
        private var requestProperties: Map<String, String> = emptyMap()
        private var connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS
        private var readTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS
        private var allowCrossProtocolRedirects = false

        fun setUserAgent(userAgent: String?): Factory = apply { this.userAgent = userAgent }
        fun setAllowCrossProtocolRedirects(allowCrossProtocolRedirects: Boolean): Factory =
            apply { this.allowCrossProtocolRedirects = allowCrossProtocolRedirects }
        fun setConnectTimeoutMs(connectTimeoutMs: Int): Factory = apply { this.connectTimeoutMs = connectTimeoutMs }
        fun setReadTimeoutMs(readTimeoutMs: Int): Factory = apply { this.readTimeoutMs = readTimeoutMs }
        /** Replaces the previous set, as media3 does. */
        fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>): Factory =
            apply { requestProperties = defaultRequestProperties.toMap() }

        override fun createDataSource(): DefaultHttpDataSource = DefaultHttpDataSource(
            userAgent, requestProperties, connectTimeoutMs, readTimeoutMs, allowCrossProtocolRedirects)
    }

    companion object {
        const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 8_000
        const val DEFAULT_READ_TIMEOUT_MILLIS = 8_000
        private const val MAX_REDIRECTS = 20
        private val REDIRECT_CODES = setOf(300, 301, 302, 303, 307, 308)
        private fun isHttp(url: URL) = url.protocol == "http" || url.protocol == "https"
    }
}

/** Passes http(s) to its upstream; the stand-in reads no other scheme. */
class DefaultDataSource private constructor(private val upstream: DataSource) : DataSource {
    override fun open(uri: Uri): Long {
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") throw IOException("Unsupported scheme: $scheme")
        return upstream.open(uri)
    }
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = upstream.read(buffer, offset, length)
    override fun close() = upstream.close()

    @Suppress("UNUSED_PARAMETER")
    class Factory(context: Context, private val baseDataSourceFactory: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource = DefaultDataSource(baseDataSourceFactory.createDataSource())
    }
}
