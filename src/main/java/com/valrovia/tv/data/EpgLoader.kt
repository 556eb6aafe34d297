package com.valrovia.tv.data

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream
import java.util.zip.ZipException
import javax.net.ssl.SSLException
import org.xmlpull.v1.XmlPullParserException

/**
 * Carga la guía XMLTV de una lista.
 *
 * Rechaza una redirección de HTTPS a HTTP, limita tanto la descarga cruda como
 * el XML descomprimido y rechaza cualquier DTD que no sea una referencia externa
 * de `<!DOCTYPE tv ...>`.
 */
object EpgLoader {

    /** Ventana de programas que se conservan: 12 h. */
    const val WINDOW_MS = 12L * 60L * 60L * 1000L

    /** Límite de la descarga cruda: 30 MiB. */
    const val MAX_DOWNLOAD_BYTES = 30L * 1024L * 1024L

    /** El XML expandido también se acota antes de llegar al parser. */
    const val MAX_XML_BYTES = 120L * 1024L * 1024L

    /** Clave de caché: cambia si cambia la dirección de la guía. */
    fun cacheKey(playlist: Playlist): String =
        "${playlist.id}#${urlFor(playlist)?.hashCode() ?: 0}"

    /** Una lista Xtream tiene guía por defecto; una M3U solo si declara dirección EPG. */
    fun isAvailable(playlist: Playlist?): Boolean =
        playlist?.let { urlFor(it) != null } == true

    /**
     * Canales contra los que se casa la guía. En Xtream se piden solo los
     * elementos en directo del proveedor.
     */
    fun guideChannels(playlist: Playlist): List<Channel> {
        if (playlist.type != PlaylistType.XTREAM) {
            return PlaylistLoader.load(playlist, section = CatalogueSection.LIVE).channels
        }
        val account = XtreamAccount.from(playlist)
        val items = XtreamClient.items(
            account,
            XtreamKind.LIVE,
            null,
            AtomicBoolean(false)
        ).items
        val channels = items.map {
            Channel(
                it.name,
                null,
                null,
                account.liveUrl(it.id),
                it.epgChannelId,
                xtreamEpgId = it.id
            )
        }
        // An empty provider list is an error, so load is never given zero channels from this path.
        if (channels.isEmpty()) {
            throw EpgException("El proveedor no devolvió canales en directo para la guía")
        }
        return channels
    }

    /**
     * Descarga y agrupa la guía contra [channels]. Hace red: ejecutar fuera del
     * hilo principal. [cancelled] se entrega al parser para detener el análisis.
     */
    fun load(playlist: Playlist, channels: List<Channel>, cancelled: AtomicBoolean): EpgGuide {
        val url = urlFor(playlist)
            ?: throw EpgException("Esta lista no tiene dirección de guía")
        if (!url.startsWith("https://", ignoreCase = true) &&
            !url.startsWith("http://", ignoreCase = true)
        ) {
            throw EpgException("La dirección EPG debe empezar por http:// o https://")
        }
        val typedHttps = url.startsWith("https://", ignoreCase = true)
        // En Xtream solo se siguen redirecciones si el usuario escribió una
        // dirección EPG propia.
        val request = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (error: IOException) {
            throw EpgException("La dirección de la guía EPG no es válida")
        } catch (error: ClassCastException) {
            throw EpgException("La dirección de la guía EPG no es válida")
        }
        val now = System.currentTimeMillis()
        // Only programmes between now and now + 12 h are kept, e.g. now = 0 gives the window 0..43
        // 200 000 ms.
        val parser = XmltvParser(channels, now, now + WINDOW_MS, cancelled)
        try {
            request.connectTimeout = 15_000
            request.readTimeout = 45_000
            // For an Xtream guide without a typed address, a 3xx is not followed and ends in the
            // error branch below.
            request.instanceFollowRedirects =
                playlist.type != PlaylistType.XTREAM || playlist.epgUrl?.isNotBlank() == true
            request.useCaches = false
            request.setRequestProperty("User-Agent", HttpSupport.USER_AGENT)
            request.setRequestProperty(
                "Accept",
                "application/xml, text/xml, application/gzip, */*"
            )

            val status = request.responseCode
            val finalUrl = request.url
            // This check runs after `responseCode`, when `request.url` holds the address reached
            // after any redirects.
            if (typedHttps && !finalUrl.protocol.equals("https", ignoreCase = true)) {
                throw EpgException("La guía EPG redirige a una dirección sin HTTPS")
            }
            if (status !in 200..299) {
                val detail = when (status) {
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    HttpURLConnection.HTTP_FORBIDDEN ->
                        "El proveedor rechazó el acceso a la guía EPG ($status)"
                    HttpURLConnection.HTTP_NOT_FOUND ->
                        "La guía EPG no existe en el servidor (404)"
                    else ->
                        "El servidor de la guía EPG respondió con error ($status)"
                }
                throw EpgException(detail)
            }
            try {
                openBody(request.inputStream).use { body -> parser.parse(body) }
            } catch (limit: LimitReached) {
                // Al superar los límites se conserva lo ya leído y la guía queda
                // marcada como truncada.
                parser.markTruncated()
            }
        } catch (error: EpgException) {
            // Rethrown as is so its message is kept rather than replaced by a generic branch
            // below.
            throw error
        } catch (error: SSLException) {
            throw EpgException("Error de seguridad TLS con el servidor de la guía EPG")
        } catch (error: DeclarationRejected) {
            throw EpgException("La guía EPG contiene declaraciones DTD/entidades y se ha rechazado")
        } catch (error: ZipException) {
            throw EpgException("La guía EPG comprimida está dañada")
        } catch (error: XmlPullParserException) {
            throw EpgException("La guía EPG no es un XMLTV válido")
        } catch (error: IOException) {
            throw EpgException("No se pudo descargar la guía EPG. Revisa la red y la URL EPG")
        } finally {
            request.disconnect()
        }

        // This runs outside the try, so a guide cut short by LimitReached still yields what was
        // parsed.
        val guide = parser.result(now)
        // An empty result fails either way. The message says whether the limits stopped parsing
        // first.
        if (guide.channelCount == 0) {
            throw EpgException(
                if (guide.truncated) {
                    "La guía EPG supera los límites antes de encontrar canales de esta lista"
                } else {
                    "La guía EPG no tiene programas actuales para los canales de esta lista"
                }
            )
        }
        return guide
    }

    /** La dirección EPG escrita prevalece; en Xtream se usa si no la guía del proveedor. */
    private fun urlFor(playlist: Playlist): String? =
        playlist.epgUrl?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (playlist.type == PlaylistType.XTREAM) {
                // If the account cannot be built there is no guide address, and isAvailable
                // returns false.
                runCatching { XtreamAccount.from(playlist).xmltvUrl() }.getOrNull()
            } else {
                null
            }

    /**
     * Acota la descarga cruda y, ante la firma gzip, descomprime con un límite
     * propio para el XML expandido.
     */
    private fun openBody(raw: InputStream): InputStream {
        val limited = BufferedInputStream(LimitedInputStream(raw, MAX_DOWNLOAD_BYTES), 64 * 1024)
        // Two bytes are read and then reset. On an empty body both reads return -1 and the stream
        // is treated as uncompressed.
        limited.mark(2)
        val first = limited.read()
        val second = limited.read()
        limited.reset()
        // 0x1f 0x8b is the gzip signature.
        val compressed = first == 0x1f && second == 0x8b
        val decoded = if (compressed) {
            // The gzip stream reads from `limited`, so compressed bytes count toward 30 MiB and
            // expanded bytes toward 120 MiB.
            LimitedInputStream(GZIPInputStream(limited, 64 * 1024), MAX_XML_BYTES)
        } else {
            limited
        }
        // The accepted DOCTYPE is blanked before this scanner wraps the stream. Swapping the two
        // wrappers would reject every XMLTV file that declares one.
        return DeclarationRejectingStream(stripExternalXmltvDoctype(decoded))
    }

    /**
     * Permite únicamente `<!DOCTYPE tv SYSTEM/PUBLIC ...>` en los primeros 64 KiB
     * y lo sustituye por espacios; cualquier otra declaración se rechaza.
     */
    private fun stripExternalXmltvDoctype(input: InputStream): InputStream {
        val prefix = ByteArrayOutputStream()
        val temp = ByteArray(1024)
        // La codificación se deduce del BOM; sin BOM se asume UTF-8.
        var encoding: Charset = StandardCharsets.UTF_8
        var dtdEnd = -1
        var rootSeen = false
        while (prefix.size() < 64 * 1024 && dtdEnd < 0 && !rootSeen) {
            val bytes = minOf(temp.size, 64 * 1024 - prefix.size())
            val read = input.read(temp, 0, bytes)
            if (read < 0) break
            prefix.write(temp, 0, read)
            val currentBytes = prefix.toByteArray()
            // Only a BOM switches to UTF-16. Anything else is decoded as UTF-8.
            encoding = when {
                currentBytes.size >= 2 &&
                    currentBytes[0] == 0xff.toByte() &&
                    currentBytes[1] == 0xfe.toByte() -> StandardCharsets.UTF_16LE
                currentBytes.size >= 2 &&
                    currentBytes[0] == 0xfe.toByte() &&
                    currentBytes[1] == 0xff.toByte() -> StandardCharsets.UTF_16BE
                else -> StandardCharsets.UTF_8
            }
            val current = String(currentBytes, encoding)
            val start = current.indexOf("<!DOCTYPE", ignoreCase = true)
            if (start >= 0) {
                dtdEnd = declarationEnd(current, start)
            }
            // The root only ends the search when no DOCTYPE has been seen. A DOCTYPE that is open
            // but not yet closed keeps reading until it closes or the 64 KiB cap is hit.
            rootSeen = start < 0 &&
                Regex("<tv(?:\\s|>)", RegexOption.IGNORE_CASE).containsMatchIn(current)
        }
        val prefixBytes = prefix.toByteArray()
        val text = String(prefixBytes, encoding)
        val doctypeStart = text.indexOf("<!DOCTYPE", ignoreCase = true)
        if (doctypeStart < 0) {
            // Without a DOCTYPE the prefix is replayed unchanged. Any later declaration is left to
            // DeclarationRejectingStream.
            return SequenceInputStream(ByteArrayInputStream(prefixBytes), input)
        }
        val end = declarationEnd(text, doctypeStart)
        // A DOCTYPE still unclosed after the 64 KiB prefix is rejected rather than passed through.
        if (end < 0) {
            throw DeclarationRejected()
        }
        val accepted = Regex(
            "(?is)<!DOCTYPE\\s+tv\\s+" +
                "(?:SYSTEM\\s+(?:\"[^\"]*\"|'[^']*')|" +
                "PUBLIC\\s+(?:\"[^\"]*\"|'[^']*')\\s+(?:\"[^\"]*\"|'[^']*'))\\s*>"
        )
        if (!accepted.matches(text.substring(doctypeStart, end))) {
            throw DeclarationRejected()
        }
        // The declaration is overwritten with spaces but its line breaks are kept, so the parser
        // still counts the same lines.
        val safeHeader = text.substring(0, doctypeStart) +
            text.substring(doctypeStart, end)
                .map { if (it == '\n' || it == '\r') it else ' ' }
                .joinToString("")
        // Lo que sigue a la declaración se copia en bytes, sin recodificar un
        // carácter multibyte que haya quedado cortado al final del prefijo.
        val consumed = minOf(text.substring(0, end).toByteArray(encoding).size, prefixBytes.size)
        val filtered = safeHeader.toByteArray(encoding) +
            prefixBytes.copyOfRange(consumed, prefixBytes.size)
        return SequenceInputStream(ByteArrayInputStream(filtered), input)
    }

    /** Posición tras el `>` que cierra la declaración, ignorando los de las comillas; -1 si no cierra. */
    private fun declarationEnd(text: String, start: Int): Int {
        var quote: Char? = null
        for (i in start until text.length) {
            val char = text[i]
            if (quote != null) {
                if (char == quote) quote = null
            } else if (char == '"' || char == '\'') {
                quote = char
            } else if (char == '>') {
                return i + 1
            }
        }
        return -1
    }

    private class DeclarationRejected : IOException()

    private class DeclarationRejectingStream(input: InputStream) : FilterInputStream(input) {
        private var state = 0

        override fun read(): Int {
            val value = super.read()
            if (value >= 0) scan(value)
            return value
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val read = super.read(b, off, len)
            for (i in off until off + maxOf(read, 0)) scan(b[i].toInt() and 0xff)
            return read
        }

        override fun skip(n: Long): Long = run {
            // Skipping goes through read so skipped bytes are still scanned. Each call skips at
            // most 8192 bytes.
            val buffer = ByteArray(n.coerceAtMost(8192L).toInt().coerceAtLeast(1))
            val read = read(buffer, 0, buffer.size)
            if (read < 0) 0L else read.toLong()
        }

        override fun markSupported(): Boolean = false

        /** Rechaza cualquier `<!` seguido de una letra (DOCTYPE, ENTITY, ELEMENT…). */
        private fun scan(value: Int) {
            // Zero bytes are skipped without resetting the state, so a UTF-16 `<`, `!`, letter
            // sequence with interleaved zero bytes is still caught.
            if (value == 0) return
            state = when {
                value == '<'.code -> 1
                state == 1 && value == '!'.code -> 2
                // ORing with 0x20 folds ASCII capitals to lower case. `<!--` comments and
                // `<![CDATA[` pass because `-` and `[` do not land in a..z. State lives in a
                // field, so a match split across two reads is still seen.
                state == 2 && (value or 0x20) in 'a'.code..'z'.code -> throw DeclarationRejected()
                else -> 0
            }
        }
    }

    private class LimitReached : IOException()

    private class LimitedInputStream(
        input: InputStream,
        private val max: Long
    ) : FilterInputStream(input) {
        private var count = 0L

        override fun read(): Int {
            val value = super.read()
            if (value >= 0) add(1L)
            return value
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val read = super.read(b, off, len)
            if (read > 0) add(read.toLong())
            return read
        }

        override fun skip(n: Long): Long = super.skip(n).also {
            if (it > 0L) add(it)
        }

        private fun add(bytes: Long) {
            count += bytes
            // The limit is exceeded only above `max`, so exactly 30 MiB passes and one more byte
            // throws. The chunk that crosses the limit is not returned to the caller.
            if (count > max) throw LimitReached()
        }
    }
}
