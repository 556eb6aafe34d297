package com.valrovia.tv.data

import java.io.FilterReader
import java.io.IOException
import java.io.Reader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException

/**
 * Descarga la lista de una fuente (URL M3U o Xtream) y la parsea.
 *
 * Hardening HTTP:
 *  - redirecciones a mano: se valida cada salto (downgrade https→http, esquemas
 *    no válidos, tope de [MAX_REDIRECTS]) antes de abrirlo;
 *  - tamaño acotado: tope bruto de bytes leídos ([MAX_BYTES]) además del de entradas;
 *  - timeout TOTAL por carga (un servidor "impaciente" no deja el cargando eterno);
 *  - cancelación: si se descarta la carga se corta la lectura.
 *
 * El cuerpo se lee en streaming con un lector acotado; si excede los topes se
 * rechaza explícitamente.
 *
 * Se usan [HttpURLConnection] + redirecciones a mano: la política hay que
 * aplicarla a cada salto.
 */
object PlaylistLoader {

    /**
     * Passed to the parser as its entry cap, separate from the raw byte cap.
     */
    const val MAX_CHANNELS = 30_000

    /** Tope bruto de bytes leídos del cuerpo. */
    const val MAX_BYTES: Long = 160L * 1024 * 1024

    /**
     * Caps the whole load, redirect hops included, while connect and read timeouts only bound
     * single operations.
     */
    private const val TOTAL_TIMEOUT_MS = 180_000L

    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000
    private const val MAX_REDIRECTS = 5

    fun load(
        p: Playlist,
        cancelled: AtomicBoolean? = null,
        section: CatalogueSection? = null,
    ): M3uParser.Result {
        val url = sourceUrl(p)
        val isXtream = p.type == PlaylistType.XTREAM
        val who = if (isXtream) "servidor Xtream" else "servidor de la lista"
        // Checked on the raw string, case-insensitively, before URL parsing, so other schemes
        // never reach openConnection.
        if (!url.startsWith("https://", ignoreCase = true) && !url.startsWith("http://", ignoreCase = true)) {
            throw PlaylistException("La dirección de la lista debe empezar por http:// o https://")
        }
        var current: URL = try {
            URL(url)
        } catch (_: MalformedURLException) {
            throw PlaylistException("La dirección de la lista no es válida")
        }
        // java.net.URL puede quedar sin host (p. ej. "http:///ruta"): se rechaza.
        val h = current.host
        if (h == null || h.isBlank()) {
            throw PlaylistException("La dirección de la lista no es válida")
        }
        // 180_000 ms × 1_000_000 = 1.8e11 ns from now.
        val deadline = System.nanoTime() + TOTAL_TIMEOUT_MS * 1_000_000L
        var redirects = 0

        // Cancellation is rechecked before every hop, and a flag already set before the first hop
        // exits without opening a connection.
        while (cancelled?.get() != true) {
            // Compared by subtraction, which stays correct if nanoTime wraps.
            if (System.nanoTime() - deadline > 0L) throw PlaylistException(timeoutMessage(who))

            // A connection that is not HTTP makes the cast yield null and is rejected.
            val conn = try {
                (current.openConnection() as? HttpURLConnection)
                    ?: throw PlaylistException("La dirección de la lista no es válida")
            } catch (_: IOException) {
                throw PlaylistException("La dirección de la lista no es válida")
            }
            try {
                conn.requestMethod = "GET"
                conn.connectTimeout = CONNECT_TIMEOUT_MS
                conn.readTimeout = READ_TIMEOUT_MS
                // Redirects are taken by hand so nextHop vets every hop before it is opened.
                conn.instanceFollowRedirects = false
                conn.useCaches = false
                conn.setRequestProperty("User-Agent", HttpSupport.USER_AGENT)
                conn.setRequestProperty("Accept", "*/*")

                val code = conn.responseCode
                // 304 skips the redirect path and ends in messageForStatus.
                if (code in 300..399 && code != 304) {
                    val location = conn.getHeaderField("Location")
                    // Counted before nextHop, so with MAX_REDIRECTS = 5 the sixth redirect is
                    // refused.
                    redirects++
                    current = nextHop(current, location, code, redirects)
                    continue
                }
                if (code !in 200..299) {
                    throw PlaylistException(messageForStatus(code, isXtream))
                }
                // TOPE BRUTO de bytes + timeout total + cancelación cooperativa
                // (ver HttpSupport.GuardedStream).
                val body = HttpSupport.GuardedStream(
                    conn.inputStream, MAX_BYTES, deadline, cancelled
                ).buffered(64 * 1024)
                // Sniffed before the reader is built, so HTML, JSON, XMLTV or an empty body fail
                // with a specific message.
                val kind = HttpSupport.sniff(body)
                val bodyProblem = bodyKindProblem(kind, isXtream)
                if (bodyProblem != null) throw PlaylistException(bodyProblem)

                val r = BoundedPlaylistReader(body.reader(Charsets.UTF_8)).buffered(8 * 1024).use {
                    // Se parsea en streaming limitado a MAX_CHANNELS entradas y,
                    // si se pide, solo a la sección indicada.
                    M3uParser.parse(
                        it,
                        MAX_CHANNELS,
                        section,
                    )
                }
                if (!r.hasStreams) {
                    throw PlaylistException(
                        if (kind != HttpSupport.BodyKind.M3U) {
                            if (isXtream) {
                                "El proveedor Xtream no devolvió una lista M3U. Revisa usuario, contraseña y estado de la cuenta"
                            } else {
                                "La respuesta no es una lista M3U válida. Revisa la dirección"
                            }
                        } else {
                            "La lista no contiene canales reproducibles"
                        }
                    )
                }
                return r
            } catch (e: PlaylistException) {
                // Caught first so messages built above pass out unchanged.
                throw e
            } catch (_: HttpSupport.BodyTooLarge) {
                throw PlaylistException(tooLargeMessage())
            } catch (_: HttpSupport.DeadlineExceeded) {
                throw PlaylistException(timeoutMessage(who))
            } catch (_: HttpSupport.Cancelled) {
                throw PlaylistException("Carga cancelada")
            } catch (tls: SSLException) {
                throw PlaylistException(tlsProblem(tls, who))
            } catch (e: IOException) {
                throw PlaylistException(networkProblem(e, who))
            } catch (_: IllegalArgumentException) {
                // Fallos de la petición que no son IOException (argumentos ilegales).
                throw PlaylistException("La dirección de la lista no es válida")
            } finally {
                // Runs on every exit, including the continue after a redirect, so each hop's
                // connection is released.
                conn.disconnect()
            }
        }
        // Reached only when the loop sees the cancel flag set.
        throw PlaylistException("Carga cancelada")
    }

    /** Valida un salto de redirección y lo traduce a error. */
    private fun nextHop(current: URL, location: String?, code: Int, redirects: Int): URL {
        // A 3xx with a missing or blank Location header is an error, not a stop.
        if (location.isNullOrBlank()) {
            throw PlaylistException("El servidor de la lista redirige ($code) sin indicar destino")
        }
        if (redirects > MAX_REDIRECTS) {
            throw PlaylistException("El servidor de la lista redirige demasiadas veces")
        }
        val next = try {
            // Relative Location values resolve against the current hop.
            URL(current, location.trim())
        } catch (_: MalformedURLException) {
            throw PlaylistException("El servidor de la lista redirige a una dirección no válida")
        }
        return when (HttpSupport.checkRedirect(current, next, true)) {
            HttpSupport.RedirectVerdict.OK,
            HttpSupport.RedirectVerdict.OTHER_HOST -> next // otro host: se permite
            HttpSupport.RedirectVerdict.DOWNGRADE ->
                throw PlaylistException("El servidor de la lista redirige de HTTPS a HTTP sin cifrar; se ha bloqueado")
            // Esquema no admitido: se bloquea por completo.
            HttpSupport.RedirectVerdict.BAD_PROTOCOL ->
                throw PlaylistException("El servidor de la lista redirige a una dirección no válida")
        }
    }

    /** Mensaje de error según el tipo de cuerpo detectado, o null si es aceptable. */
    private fun bodyKindProblem(kind: HttpSupport.BodyKind, isXtream: Boolean): String? = when (kind) {
        HttpSupport.BodyKind.EMPTY -> if (isXtream) {
            "El proveedor Xtream devolvió una lista vacía. Revisa usuario, contraseña y estado de la cuenta"
        } else {
            "El servidor devolvió una lista vacía"
        }
        HttpSupport.BodyKind.HTML ->
            "El servidor devolvió una página web en lugar de una lista M3U. Revisa la dirección" +
                (if (isXtream) " (puerto y http/https)" else "")
        HttpSupport.BodyKind.XMLTV -> "La dirección es una guía EPG (XMLTV), no una lista de canales"
        HttpSupport.BodyKind.JSON -> if (isXtream) {
            "El proveedor Xtream respondió con datos en lugar de la lista. Revisa usuario, contraseña y estado de la cuenta"
        } else {
            "El servidor respondió con datos JSON en lugar de una lista M3U"
        }
        HttpSupport.BodyKind.M3U,
        HttpSupport.BodyKind.OTHER -> null
    }

    /** Mensaje para el usuario según el código HTTP de respuesta. */
    private fun messageForStatus(code: Int, isXtream: Boolean): String = when {
        code == 401 || code == 403 -> if (isXtream) {
            "El proveedor Xtream rechazó el acceso ($code). Revisa usuario, contraseña, estado de la cuenta o conexiones simultáneas"
        } else {
            "El proveedor rechazó el acceso a la lista ($code). Revisa los datos"
        }
        code == 404 -> if (isXtream) {
            "El servidor no ofrece la lista Xtream (404). Revisa la dirección del servidor"
        } else {
            "La lista no existe en el servidor (404)"
        }
        code == 407 -> "La red exige autenticación de proxy (407)"
        code == 410 -> "La lista ya no está disponible en el servidor (410)"
        code == 429 -> "El servidor de la lista limita las peticiones (429). Espera un momento"
        code in 500..599 -> "El servidor de la lista respondió con error ($code)"
        // Only 304 gets here, since every other 3xx goes through nextHop.
        code in 300..399 -> "El servidor de la lista respondió con una redirección no admitida ($code)"
        else -> "El servidor de la lista respondió con un código inesperado ($code)"
    }

    /** URL real de descarga según el tipo de origen. */
    fun sourceUrl(p: Playlist): String = when (p.type) {
        PlaylistType.M3U -> {
            // A null URL becomes empty and is rejected just like a blank one.
            val url = p.url?.trim().orEmpty()
            if (url.isEmpty()) {
                throw PlaylistException("La lista no tiene URL")
            }
            url
        }
        PlaylistType.XTREAM -> {
            try {
                XtreamAccount.from(p).m3uUrl()
            } catch (e: XtreamException) {
                throw PlaylistException(e.userMessage)
            }
        }
    }

    private fun tooLargeMessage(): String =
        "No se encontraron entradas de esta sección antes del límite de lectura de ${MAX_BYTES / (1024 * 1024)} MB"

    private fun timeoutMessage(who: String): String =
        "La descarga tarda demasiado (más de ${TOTAL_TIMEOUT_MS / 1000} s) en el $who. Reintenta o consulta al proveedor."

    /**
     * Rechaza las líneas de más de 65 536 caracteres mientras el parser lee.
     */
    private class BoundedPlaylistReader(input: Reader) : FilterReader(input) {
        /**
         * Kept across read calls, so a line split over several buffers is counted whole.
         */
        private var lineLength = 0

        override fun read(): Int = super.read().also { value ->
            if (value >= 0) checkCharacter(value.toChar())
        }

        override fun read(buffer: CharArray, offset: Int, length: Int): Int {
            val count = super.read(buffer, offset, length)
            // At end of stream count is -1, end falls below offset and no character is checked.
            val end = offset + count
            for (index in offset until end) checkCharacter(buffer[index])
            return count
        }

        private fun checkCharacter(character: Char) {
            // A lone CR also ends a line, and CRLF just resets twice.
            if (character == '\n' || character == '\r') {
                lineLength = 0
                return
            }
            lineLength += 1
            // Up to 65_536 characters per line pass, and the 65_537th throws.
            if (lineLength > 65_536) {
                throw PlaylistException("La lista contiene una línea demasiado larga")
            }
        }
    }
}
