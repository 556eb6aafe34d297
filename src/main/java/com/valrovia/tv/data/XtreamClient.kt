/*
 * Reads an Xtream Codes API over HTTP(S) and turns its JSON into account checks, category lists,
 * item lists, artwork maps, series episodes and short programme guides. Each public call builds a
 * URL with account.apiUrl and passes a parse lambda to fetch. fetch follows up to three redirects,
 * each vetted by HttpSupport.checkRedirect, and wraps the body in GuardedInputStream, which
 * enforces a byte cap, one total deadline and the caller's cancel flag while JsonReader streams
 * the body. The parse lambdas share readCollection and readFlatObject, which reduce each object
 * element to a flat string map, and they drop duplicate ids through a local seen-set. Any failure,
 * from an HTTP status to malformed JSON, surfaces as an XtreamException carrying a user-facing
 * message.
 */
package com.valrovia.tv.data

import android.os.SystemClock
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import android.util.MalformedJsonException
import java.io.BufferedInputStream
import java.io.EOFException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException

/**
 * Acceso de solo lectura a la API Xtream Codes.
 * El JSON se lee en streaming con [JsonReader], nunca como cadena completa, por lo que el tamaño
 * máximo se aplica también a respuestas sin Content-Length.
 */
object XtreamClient {

    /**
     * Connect and read timeouts apply to each socket operation, while the total timeout becomes
     * one deadline shared by every redirect hop and by reading the body; the EPG trio below is
     * tighter.
     */
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 30_000
    private const val TOTAL_TIMEOUT_MS = 90_000L
    private const val EPG_CONNECT_TIMEOUT_MS = 8_000
    private const val EPG_READ_TIMEOUT_MS = 8_000
    private const val EPG_TOTAL_TIMEOUT_MS = 15_000L
    /** Respuestas de autenticación y categorías. */
    private const val SMALL_BYTES = 2L * 1024 * 1024
    /** Listas de canales, películas o series. */
    private const val LIST_BYTES = 24L * 1024 * 1024
    /** Información de una serie con todos sus episodios. */
    private const val SERIES_INFO_BYTES = 6L * 1024 * 1024
    /** Guía corta de un canal. */
    private const val EPG_BYTES = 256L * 1024
    /**
     * A redirect counter above three ends the request, so the fourth Location header in a chain
     * fails.
     */
    private const val MAX_REDIRECTS = 3
    /**
     * readFlatObject keeps at most 80 fields per object and cuts each value to 512 characters;
     * decodeBase64Text treats a value that reaches that length as possibly cut.
     */
    private const val MAX_FIELDS = 80
    private const val MAX_FIELD = 512
    /**
     * Names longer than this are cut by cleanName.
     */
    private const val MAX_NAME = 150
    /**
     * Accepted range, in seconds since the epoch, for EPG start and stop timestamps; values
     * outside it are discarded.
     */
    private const val MIN_EPOCH_S = 946_684_800L
    private const val MAX_EPOCH_S = 4_102_444_800L
    /**
     * A programme whose stop lies more than one day after its start keeps its start but loses its
     * end.
     */
    private const val MAX_PROGRAMME_MS = 24L * 60 * 60 * 1000

    /**
     * Public caps on result sizes; reaching one of the first three marks the returned list as
     * truncated, and the EPG limit bounds the count sent to the server.
     */
    const val MAX_ITEMS = 20_000
    const val MAX_CATEGORIES = 3_000
    const val MAX_EPISODES = 3_000
    const val MAX_EPG_LIMIT = 12

    /**
     * Strict Base64 alphabet with at most two padding characters, matched before any decoding is
     * attempted.
     */
    private val BASE64 = Regex("^[A-Za-z0-9+/]+={0,2}$")
    /**
     * Control and format characters, which cleanName replaces with spaces before whitespace runs
     * are collapsed.
     */
    private val CONTROL = Regex("[\\p{Cc}\\p{Cf}]")
    private val SPACES = Regex("\\s+")

    /**
     * Returns normally or throws. Only a top-level user_info object is read and every other key is
     * skipped. An auth value of 1 or true goes on to the status check, while 0, false or an empty
     * value rejects the credentials. Anything else, including a missing user_info, is taken as a
     * server that does not speak the Xtream API.
     */
    fun authenticate(account: XtreamAccount, cancelled: AtomicBoolean) {
        fetch(account.apiUrl(null), SMALL_BYTES, cancelled) { reader ->
            if (reader.peek() != JsonToken.BEGIN_OBJECT) throw invalid()
            var auth: Boolean? = null
            var status: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == "user_info" && reader.peek() == JsonToken.BEGIN_OBJECT) {
                    val info = readFlatObject(reader)
                    auth = parseAuth(info["auth"])
                    status = info["status"]
                } else reader.skipValue()
            }
            reader.endObject()
            when (auth) {
                true -> checkStatus(status)
                false -> throw authRejected()
                null -> throw XtreamException("El servidor no responde como una API Xtream. Revisa la dirección del servidor")
            }
        }
    }

    /**
     * Fetches the category list for the kind. Ids must pass isValidId and only the first
     * occurrence of an id is kept. A blank or missing name falls back to the id; for example, id
     * 12 with an empty name becomes Categoría 12.
     */
    fun categories(
        account: XtreamAccount,
        kind: XtreamKind,
        cancelled: AtomicBoolean,
    ): XtreamList<XtreamCategory> {
        val out = ArrayList<XtreamCategory>()
        val seen = HashSet<String>()
        var truncated = false
        fetch(account.apiUrl(kind.categoriesAction), SMALL_BYTES, cancelled) { reader ->
            readCollection(reader) { o ->
                if (out.size >= MAX_CATEGORIES) {
                    // Returning false from the callback makes readCollection return at once, so
                    // the rest of the body is never parsed.
                    truncated = true
                    return@readCollection false
                }
                val id = o["category_id"]?.trim()?.takeIf(XtreamAccount::isValidId)
                if (id != null && seen.add(id)) {
                    out.add(XtreamCategory(id, cleanName(o["category_name"]) ?: "Categoría $id"))
                }
                true
            }
        }
        return XtreamList(out, truncated)
    }

    fun items(
        account: XtreamAccount,
        kind: XtreamKind,
        categoryId: String?,
        cancelled: AtomicBoolean,
    ): XtreamList<XtreamItem> {
        // The id is checked before any request, so an invalid category never reaches the URL.
        if (categoryId != null && !XtreamAccount.isValidId(categoryId)) {
            throw XtreamException("Categoría no válida")
        }
        // Series listings identify entries by series_id; live and VOD listings use stream_id.
        val idField = if (kind == XtreamKind.SERIES) "series_id" else "stream_id"
        val args = if (categoryId == null) emptyArray() else arrayOf("category_id" to categoryId)
        val out = ArrayList<XtreamItem>()
        val seen = HashSet<String>()
        var truncated = false

        fetch(account.apiUrl(kind.streamsAction, *args), LIST_BYTES, cancelled) { reader ->
            readCollection(reader) { o ->
                if (out.size >= MAX_ITEMS) {
                    truncated = true
                    return@readCollection false
                }
                val id = o[idField]?.trim()?.takeIf(XtreamAccount::isValidId)
                val listedCategory = o["category_id"]?.trim()
                // Drops entries that name a different category from the requested one, while
                // entries without a category_id are kept. Example: requested 5, and an entry says
                // 7, so it is skipped; an entry with no such field passes.
                val belongsToRequested = categoryId == null || listedCategory == null || listedCategory == categoryId
                // The stored category is kept only when it is a valid id, so an entry can pass the
                // filter above yet be stored with a null category.
                val category = listedCategory?.takeIf(XtreamAccount::isValidId)
                if (belongsToRequested && id != null && seen.add(id)) {
                    // The name falls back from name to title to the kind's label plus the id. The
                    // extension is read only for VOD, and the EPG channel id only for live,
                    // limited to 1..200 characters.
                    out.add(
                        XtreamItem(
                            kind = kind,
                            id = id,
                            name = cleanName(o["name"]) ?: cleanName(o["title"]) ?: "${kind.label} $id",
                            categoryId = category,
                            ext = if (kind == XtreamKind.VOD)
                                XtreamAccount.cleanExt(o["container_extension"]) else null,
                            epgChannelId = if (kind == XtreamKind.LIVE)
                                o["epg_channel_id"]?.trim()?.takeIf { it.length in 1..200 } else null,
                        ),
                    )
                }
                true
            }
        }
        return XtreamList(out, truncated)
    }

    /**
     * Image URL per item id for a listing (the same action as [items]): `stream_icon` for live and
     * films, `cover` for series. Only http(s) addresses are kept.
     */
    fun artwork(
        account: XtreamAccount,
        kind: XtreamKind,
        categoryId: String?,
        cancelled: AtomicBoolean,
    ): Map<String, String> {
        if (categoryId != null && !XtreamAccount.isValidId(categoryId)) {
            throw XtreamException("Categoría no válida")
        }
        val idField = if (kind == XtreamKind.SERIES) "series_id" else "stream_id"
        val imageField = if (kind == XtreamKind.SERIES) "cover" else "stream_icon"
        val args = if (categoryId == null) emptyArray() else arrayOf("category_id" to categoryId)
        // Keyed by id, so a later duplicate overwrites an earlier image. Entries are not filtered
        // by their listed category_id here, and there is no truncation flag: the map simply stops
        // growing at MAX_ITEMS entries.
        val out = HashMap<String, String>()
        fetch(account.apiUrl(kind.streamsAction, *args), LIST_BYTES, cancelled) { reader ->
            readCollection(reader) { o ->
                if (out.size >= MAX_ITEMS) return@readCollection false
                val id = o[idField]?.trim()?.takeIf(XtreamAccount::isValidId)
                val image = o[imageField]?.trim()?.takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }
                if (id != null && image != null) out[id] = image
                true
            }
        }
        return out
    }

    fun seriesEpisodes(
        account: XtreamAccount,
        seriesId: String,
        cancelled: AtomicBoolean,
    ): XtreamList<XtreamEpisode> {
        // Validation precedes the request, as in items.
        if (!XtreamAccount.isValidId(seriesId)) throw XtreamException("Serie no válida")
        val out = ArrayList<XtreamEpisode>()
        val seen = HashSet<String>()
        var truncated = false
        fetch(
            account.apiUrl("get_series_info", "series_id" to seriesId),
            SERIES_INFO_BYTES,
            cancelled,
        ) { reader ->
            try {
                readSeriesInfo(reader) { o, seasonKey ->
                    if (out.size >= MAX_EPISODES) {
                        truncated = true
                        // StopParsing leaves readSeriesInfo and its nested readCollection in one
                        // step, abandoning the remaining JSON; the catch below turns it into a
                        // normal return with the episodes gathered so far.
                        throw StopParsing()
                    }
                    val id = o["id"]?.trim()?.takeIf(XtreamAccount::isValidId) ?: return@readSeriesInfo
                    if (!seen.add(id)) return@readSeriesInfo
                    // The season comes from the episode's own field when it is an integer in
                    // 0..9999, otherwise from the enclosing season key, otherwise 0. Example:
                    // under key "2", a season of "x" gives 2, and an episode in a plain array with
                    // no season field gives 0.
                    val season = o["season"]?.trim()?.toIntOrNull()?.takeIf { it in 0..<10_000 }
                        ?: seasonKey ?: 0
                    // Episode numbers that are not integers, or fall outside 0..99999, become 0,
                    // and the fallback title uses that number.
                    val number = o["episode_num"]?.trim()?.toIntOrNull()?.takeIf { it in 0..<100_000 } ?: 0
                    val title = cleanName(o["title"]) ?: "Episodio $number"
                    val extension = XtreamAccount.cleanExt(o["container_extension"]) ?: XtreamAccount.DEFAULT_EXT
                    out.add(XtreamEpisode(id, season, number, title, extension))
                }
            } catch (_: StopParsing) {
                // Se alcanzó el máximo de episodios; el resto de la respuesta se ignora.
            }
        }
        // Sorting follows parsing because season keys and episodes may arrive in any order. The
        // list sort is stable, so episodes with the same season and number keep their response
        // order.
        out.sortWith(compareBy({ it.season }, { it.episode }))
        return XtreamList(out, truncated)
    }

    /**
     * Walks a get_series_info object and calls onEpisode for each episode object, passing the
     * season key when the episodes are grouped under one. Three shapes are read: an object of
     * season keys mapping to arrays or objects, an array of episode objects, and an array of
     * arrays. A user_info whose auth parses to false aborts the request.
     */
    private fun readSeriesInfo(
        reader: JsonReader,
        onEpisode: (Map<String, String>, Int?) -> Unit,
    ) {
        // Una respuesta en forma de array no contiene episodios.
        when (reader.peek()) {
            JsonToken.BEGIN_ARRAY -> {
                reader.skipValue()
                return
            }
            JsonToken.BEGIN_OBJECT -> Unit
            else -> throw invalid()
        }
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when {
                name == "user_info" && reader.peek() == JsonToken.BEGIN_OBJECT -> {
                    if (parseAuth(readFlatObject(reader)["auth"]) == false) throw authRejected()
                }
                name == "episodes" && reader.peek() == JsonToken.BEGIN_OBJECT -> {
                    // Las claves son números de temporada; el campo "season" de cada episodio
                    // tiene prioridad sobre ellas.
                    reader.beginObject()
                    while (reader.hasNext()) {
                        // A non-numeric key gives null, leaving the season to the episode's field
                        // or to 0.
                        val seasonKey = reader.nextName().trim().toIntOrNull()
                        // Values that are not collections are skipped, so readCollection never
                        // receives a scalar, which it would reject as invalid.
                        if (reader.peek() !in COLLECTION_TOKENS) {
                            reader.skipValue()
                            continue
                        }
                        readCollection(reader) { o ->
                            onEpisode(o, seasonKey)
                            true
                        }
                    }
                    reader.endObject()
                }
                // Episodios como array de objetos o de colecciones.
                name == "episodes" && reader.peek() == JsonToken.BEGIN_ARRAY -> {
                    reader.beginArray()
                    while (reader.hasNext()) when (reader.peek()) {
                        JsonToken.BEGIN_OBJECT -> onEpisode(readFlatObject(reader), null)
                        JsonToken.BEGIN_ARRAY -> readCollection(reader) { o ->
                            onEpisode(o, null)
                            true
                        }
                        else -> reader.skipValue()
                    }
                    reader.endArray()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
    }

    /**
     * Fetches up to limit programmes for one live stream, using the EPG timeouts and byte cap. The
     * limit is clamped to 1..12, so 0 becomes 1 and 50 becomes 12. The result is sorted by start
     * time and holds one entry per start.
     */
    fun shortEpg(
        account: XtreamAccount,
        streamId: String,
        limit: Int,
        cancelled: AtomicBoolean,
    ): List<EpgProgramme> {
        if (!XtreamAccount.isValidId(streamId)) throw XtreamException("Canal no válido")
        val requested = limit.coerceIn(1, MAX_EPG_LIMIT)
        val out = ArrayList<EpgProgramme>(requested)
        fetch(
            account.apiUrl("get_short_epg", "stream_id" to streamId, "limit" to requested.toString()),
            EPG_BYTES,
            cancelled,
            EPG_CONNECT_TIMEOUT_MS,
            EPG_READ_TIMEOUT_MS,
            EPG_TOTAL_TIMEOUT_MS,
        ) { reader ->
            // [] o null significan que no hay EPG.
            try {
                when (reader.peek()) {
                    JsonToken.BEGIN_OBJECT -> {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            val fieldName = reader.nextName()
                            when {
                                fieldName == "user_info" && reader.peek() == JsonToken.BEGIN_OBJECT -> {
                                    if (parseAuth(readFlatObject(reader)["auth"]) == false) {
                                        throw authRejected()
                                    }
                                }
                                fieldName == "epg_listings" &&
                                    reader.peek() in COLLECTION_TOKENS -> {
                                    readCollection(reader) { o ->
                                        if (out.size >= MAX_EPG_LIMIT * 2) throw StopParsing()
                                        epgProgramme(o)?.let(out::add)
                                        true
                                    }
                                }
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                    }
                    // An empty array or null means there is no guide, so a bare array is skipped
                    // rather than read as listings.
                    JsonToken.BEGIN_ARRAY, JsonToken.NULL -> reader.skipValue()
                    else -> throw invalid()
                }
            } catch (_: StopParsing) {
                // Se llegó al tope de entradas; el resto de la respuesta se ignora.
            }
        }
        // After sorting, distinctBy keeps the first programme for each start time, so two listings
        // sharing a start collapse into one.
        if (out.size > 1) out.sortBy { it.start }
        return out.distinctBy { it.start }
    }

    /**
     * Turns one listing into a programme, or returns null when the start is missing, non-numeric
     * or out of range. Seconds become milliseconds. A stop at or before the start, or more than 24
     * hours after it (for example, start S and stop S plus 90000 s), leaves end null while the
     * programme is still kept.
     */
    private fun epgProgramme(o: Map<String, String>): EpgProgramme? {
        val startSeconds = o["start_timestamp"]?.trim()?.toLongOrNull()
            ?.takeIf { it in MIN_EPOCH_S..MAX_EPOCH_S } ?: return null
        val start = startSeconds * 1000L
        val end = o["stop_timestamp"]?.trim()?.toLongOrNull()
            ?.takeIf { it in MIN_EPOCH_S..MAX_EPOCH_S }?.times(1000L)
            ?.takeIf { it > start && it - start <= MAX_PROGRAMME_MS }
        val title = epgText(o["title"], XmltvParser.MAX_TITLE) ?: "Sin título"
        val description = epgText(o["description"], XmltvParser.MAX_DESC)
        return EpgProgramme(start, end, title, description)
    }

    /**
     * Trims the value, tries Base64 decoding, then runs XmltvParser.clean with max as the length
     * limit. Empty results become null, so the caller applies its own fallback, such as Sin título
     * for the title.
     */
    private fun epgText(raw: String?, max: Int): String? {
        val candidate = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val decoded = decodeBase64Text(candidate)
        // title/description pueden venir en Base64; si no se decodifican como texto válido,
        // se usan tal cual.
        return XmltvParser.clean(decoded ?: candidate, max).takeIf { it.isNotEmpty() }
    }

    /**
     * Returns decoded text only when the candidate is strict Base64, at least 4 characters long in
     * a multiple of 4, and decodes to UTF-8 with no control characters other than newline,
     * carriage return and tab. Otherwise it returns null.
     */
    private fun decodeBase64Text(candidate: String): String? {
        // A value reaching MAX_FIELD characters may be the cut remnant of a longer field, so it
        // gets a relaxed ending: trailing characters beyond a multiple of four are dropped first.
        val atFieldCap = candidate.length >= MAX_FIELD
        val aligned = if (atFieldCap) candidate.dropLast(candidate.length % 4) else candidate
        if (aligned.length < 4 || aligned.length % 4 != 0 || !BASE64.matches(aligned)) return null
        val bytes = try {
            Base64.decode(aligned, Base64.NO_WRAP)
        } catch (_: IllegalArgumentException) {
            return null
        }
        // Un campo recortado a su longitud máxima puede terminar a mitad de un carácter UTF-8.
        val maximumDrop = minOf(if (atFieldCap) 3 else 0, bytes.size - 1)
        for (drop in 0..maximumDrop) {
            val text = strictUtf8(bytes, bytes.size - drop) ?: continue
            // The first length that decodes is final: control characters there reject the whole
            // value instead of a shorter length being tried.
            if (text.any { it.isISOControl() && it != '\n' && it != '\r' && it != '\t' }) return null
            return text
        }
        return null
    }

    /**
     * Decodes the first length bytes as UTF-8 and returns null on any malformed sequence instead
     * of inserting replacement characters, which is how the caller tells text from arbitrary
     * bytes.
     */
    private fun strictUtf8(bytes: ByteArray, length: Int): String? = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes, 0, length))
            .toString()
    } catch (_: CharacterCodingException) {
        null
    }

    /**
     * Performs one GET, following redirects by hand, and returns whatever parse produces from the
     * guarded body. The deadline is computed once at entry and is shared by every hop and by the
     * body read.
     */
    private fun <T> fetch(
        url: String,
        maxBytes: Long,
        cancelled: AtomicBoolean,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
        totalTimeoutMs: Long = TOTAL_TIMEOUT_MS,
        parse: (JsonReader) -> T,
    ): T {
        val deadline = SystemClock.elapsedRealtime() + totalTimeoutMs
        var current = url
        var redirects = 0

        while (true) {
            if (cancelled.get()) throw XtreamException("Carga cancelada")
            // Cancellation and the deadline are checked before each hop; while the body is read,
            // GuardedInputStream checks them on every read.
            if (SystemClock.elapsedRealtime() > deadline) throw timeout()
            val connection = open(current)
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = connectTimeoutMs
                connection.readTimeout = readTimeoutMs
                // Redirects are not followed automatically, so each target can pass
                // HttpSupport.checkRedirect before it is requested.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.setRequestProperty("User-Agent", HttpSupport.USER_AGENT)
                connection.setRequestProperty("Accept", "application/json")

                val status = connection.responseCode
                // 304 is left out of the redirect branch, so it ends as an unexpected-status error
                // below.
                if (status in 300..<400 && status != 304) {
                    val location = connection.getHeaderField("Location")
                    if (location.isNullOrBlank()) {
                        throw XtreamException("El proveedor Xtream redirige ($status) sin indicar destino")
                    }
                    redirects += 1
                    if (redirects > MAX_REDIRECTS) {
                        throw XtreamException("El proveedor Xtream redirige demasiadas veces")
                    }
                    val base = URL(current)
                    val next = try {
                        // A relative Location is resolved against the current URL; a malformed one
                        // raises MalformedURLException, which is an IOException.
                        URL(base, location.trim())
                    } catch (_: IOException) {
                        throw invalidRedirect()
                    }
                    // Only an OK verdict continues the loop. continue still runs the finally
                    // block, so each hop's connection is disconnected.
                    when (HttpSupport.checkRedirect(base, next, false)) {
                        HttpSupport.RedirectVerdict.OK -> {
                            current = next.toString()
                            continue
                        }
                        HttpSupport.RedirectVerdict.DOWNGRADE -> throw XtreamException(
                            "El proveedor Xtream redirige de HTTPS a HTTP " +
                                "sin cifrar; se ha bloqueado para proteger las credenciales",
                        )
                        HttpSupport.RedirectVerdict.OTHER_HOST -> throw XtreamException(
                            "El proveedor Xtream redirige a otro servidor; " +
                                "se ha bloqueado para proteger las credenciales",
                        )
                        HttpSupport.RedirectVerdict.BAD_PROTOCOL -> throw invalidRedirect()
                    }
                }

                if (status !in 200..<300) throw XtreamException(messageForStatus(status))

                val declared = connection.contentLength
                // A declared length above the cap fails before reading. An unknown length is
                // reported as -1 and passes, leaving enforcement to GuardedInputStream.
                if (declared.toLong() > maxBytes) throw tooLarge()

                val raw = connection.inputStream
                val limited = GuardedInputStream(raw, maxBytes, deadline, cancelled)
                return readJson(limited, parse)
            } catch (e: XtreamException) {
                throw e
            } catch (_: TooLarge) {
                throw tooLarge()
            } catch (_: Timeout) {
                throw timeout()
            } catch (_: Cancelled) {
                throw XtreamException("Carga cancelada")
            } catch (_: MalformedJsonException) {
                throw invalid()
            } catch (_: EOFException) {
                throw invalid()
            } catch (_: IllegalStateException) {
                // Estructura JSON incoherente.
                throw invalid()
            } catch (_: NumberFormatException) {
                throw invalid()
            } catch (e: SSLException) {
                throw XtreamException(tlsProblem(e, "servidor Xtream"))
            } catch (e: IOException) {
                throw XtreamException(networkProblem(e, "servidor Xtream"))
            } catch (_: IllegalArgumentException) {
                throw XtreamException("Servidor Xtream no válido")
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Parses the URL and opens a connection, accepting only http and https in any letter case.
     * Malformed URLs and connections that are not HTTP end in the same user-facing error.
     */
    private fun open(url: String): HttpURLConnection {
        val parsed = try {
            URL(url)
        } catch (_: IOException) {
            throw XtreamException("Servidor Xtream no válido")
        }
        if (!parsed.protocol.equals("https", true) && !parsed.protocol.equals("http", true)) {
            throw XtreamException("Protocolo Xtream no compatible")
        }
        return try {
            parsed.openConnection() as? HttpURLConnection
                ?: throw XtreamException("Servidor Xtream no válido")
        } catch (_: IOException) {
            throw XtreamException("Servidor Xtream no válido")
        }
    }

    /**
     * Rejects empty and HTML bodies through HttpSupport.sniff, skips a UTF-8 byte order mark, and
     * runs parse over a strict JsonReader. The reader is closed afterwards, and closing it also
     * closes the guarded stream.
     */
    private fun <T> readJson(input: InputStream, parse: (JsonReader) -> T): T {
        val buffered = BufferedInputStream(input, 32 * 1024)
        when (HttpSupport.sniff(buffered)) {
            HttpSupport.BodyKind.EMPTY -> throw XtreamException(
                "El proveedor Xtream devolvió una respuesta vacía. Revisa usuario, contraseña y estado de la cuenta",
            )
            HttpSupport.BodyKind.HTML -> throw XtreamException(
                "El servidor devolvió una página web en lugar de la API Xtream. " +
                    "Revisa la dirección (puerto y http/https)",
            )
            else -> Unit
        }
        // The mark allows rewinding after three bytes are read. Example: a body starting with {"a
        // is read as three bytes that are not EF BB BF, so the stream is reset and JsonReader sees
        // the brace. A body yielding no bytes at all is invalid.
        buffered.mark(3)
        val bom = ByteArray(3)
        var count = 0
        while (count < 3) {
            val read = buffered.read(bom, count, 3 - count)
            if (read < 0) break
            count += read
        }
        // Se salta un BOM UTF-8 inicial; sin él se vuelve al principio.
        if (count == 0) throw invalid()
        if (count != 3 || bom[0] != 0xEF.toByte() || bom[1] != 0xBB.toByte() || bom[2] != 0xBF.toByte()) {
            buffered.reset()
        }
        // Strict mode rejects non-standard JSON, such as unquoted names; the resulting
        // MalformedJsonException becomes the invalid-response error in fetch.
        return JsonReader(InputStreamReader(buffered, Charsets.UTF_8)).use { reader ->
            reader.isLenient = false
            parse(reader)
        }
    }

    /**
     * Accepts a list given either as an array of objects or as an object whose values are objects
     * under any keys. Non-object elements are skipped, null yields nothing, and any other token is
     * invalid. When onObject returns false, the method returns at once and leaves the reader
     * inside the collection, so callers stop reading after that.
     */
    private fun readCollection(
        reader: JsonReader,
        onObject: (Map<String, String>) -> Boolean,
    ) {
        when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue()
                        continue
                    }
                    val item = readFlatObject(reader)
                    if (name == "user_info") {
                        // user_info no es un elemento; solo se comprueba la autenticación.
                        if (parseAuth(item["auth"]) == false) throw authRejected()
                    } else if (!onObject(item)) return
                }
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> {
                reader.beginArray()
                while (reader.hasNext()) {
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        val item = readFlatObject(reader)
                        if (!onObject(item)) return
                    } else reader.skipValue()
                }
                reader.endArray()
            }
            JsonToken.NULL -> reader.nextNull()
            else -> throw invalid()
        }
    }

    /**
     * Reads one object into a map of strings: strings and numbers as their text, booleans as true
     * or false, and null or nested values dropped. Once 80 fields are stored, further keys are
     * ignored, including repeats of stored keys; below that, a repeated key overwrites the earlier
     * value.
     */
    private fun readFlatObject(reader: JsonReader): Map<String, String> {
        val values = HashMap<String, String>()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            var value: String? = null
            when (reader.peek()) {
                JsonToken.NULL -> reader.nextNull()
                JsonToken.STRING, JsonToken.NUMBER -> value = reader.nextString()
                JsonToken.BOOLEAN -> value = reader.nextBoolean().toString()
                else -> reader.skipValue()
            }
            if (value != null && values.size < MAX_FIELDS) values[key] = value.take(MAX_FIELD)
        }
        reader.endObject()
        return values
    }

    /**
     * Three-way result: true for 1 or true, false for 0, false or an empty value, and null for a
     * missing value or anything else. For example, " TRUE " gives true and "2" gives null.
     */
    private fun parseAuth(value: String?): Boolean? = when (value?.trim()?.lowercase()) {
        "1", "true" -> true
        "0", "", "false" -> false
        else -> null
    }

    /**
     * A missing or empty status counts as active; expired, disabled and banned get specific
     * messages, and any other value a generic one.
     */
    private fun checkStatus(status: String?) {
        when (status?.trim()?.lowercase()) {
            null, "active", "" -> Unit
            "expired" -> throw XtreamException("La cuenta Xtream ha caducado según el proveedor")
            "disabled", "banned" -> throw XtreamException("La cuenta Xtream está desactivada según el proveedor")
            else -> throw XtreamException("La cuenta Xtream no está activa según el proveedor")
        }
    }

    /**
     * Example: two spaces, News, a NUL, a tab, HD and a space become "News HD", because each
     * control character turns into a space before runs collapse and the ends are trimmed. A value
     * made only of spaces or controls becomes null, so callers use their fallback name.
     */
    private fun cleanName(raw: String?): String? = raw
        ?.replace(CONTROL, " ")
        ?.replace(SPACES, " ")
        ?.trim()
        ?.take(MAX_NAME)
        ?.takeIf(String::isNotEmpty)

    /**
     * Maps a status outside 2xx to a message; 401 and 403 share one text, and every 5xx code
     * shares the server-error text.
     */
    private fun messageForStatus(status: Int): String = when {
        status == 401 || status == 403 ->
            "El proveedor Xtream rechazó el acceso ($status). Revisa usuario, contraseña o estado de la cuenta"
        status == 404 -> "El servidor no ofrece la API Xtream (404). Revisa la dirección del servidor"
        status == 429 -> "El proveedor Xtream limita las peticiones (429). Espera un momento"
        status in 500..<600 -> "El servidor Xtream respondió con error ($status)"
        else -> "El servidor Xtream respondió con un código inesperado ($status)"
    }

    private fun timeout() = XtreamException("El proveedor Xtream tarda demasiado en responder")

    private fun invalid() = XtreamException("La respuesta del proveedor Xtream no es válida")

    private fun invalidRedirect() = XtreamException("El proveedor Xtream redirige a una dirección no válida")

    private fun authRejected() =
        XtreamException("El proveedor rechazó el usuario o la contraseña de Xtream")

    private fun tooLarge() =
        XtreamException("La respuesta del proveedor Xtream es demasiado grande y se ha rechazado")

    /**
     * These extend IOException so they can leave GuardedInputStream through JsonReader's reads;
     * fetch maps each one to its user-facing XtreamException.
     */
    private class Timeout : IOException()
    private class Cancelled : IOException()
    private class TooLarge : IOException()
    // Control de flujo interno de un bloque `try`; no llega a salir de XtreamClient.
    private class StopParsing : RuntimeException()

    /**
     * Every read and skip first checks cancellation and the deadline, then adds the bytes returned
     * to a running total, and passing max throws TooLarge. This bounds responses that declare no
     * Content-Length. Example: with the 256 KiB EPG cap, the read that brings the total to 262145
     * bytes throws.
     */
    private class GuardedInputStream(
        input: InputStream,
        private val max: Long,
        private val deadline: Long,
        private val cancelled: AtomicBoolean,
    ) : FilterInputStream(input) {
        private var count = 0L

        override fun read(): Int {
            check()
            return super.read().also { if (it >= 0) add(1) }
        }

        override fun read(destination: ByteArray, offset: Int, length: Int): Int {
            check()
            return super.read(destination, offset, length).also { if (it > 0) add(it.toLong()) }
        }

        override fun skip(bytes: Long): Long {
            check()
            return super.skip(bytes).also { if (it > 0) add(it) }
        }

        private fun check() {
            if (cancelled.get()) throw Cancelled()
            if (SystemClock.elapsedRealtime() > deadline) throw Timeout()
        }

        private fun add(bytes: Long) {
            count += bytes
            if (count > max) throw TooLarge()
        }
    }

    /**
     * Tokens that open a collection readCollection accepts; values starting with any other token
     * are skipped before reaching it.
     */
    private val COLLECTION_TOKENS = setOf(JsonToken.BEGIN_ARRAY, JsonToken.BEGIN_OBJECT)
}
