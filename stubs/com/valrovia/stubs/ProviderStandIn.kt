// Stand-in for third-party IPTV providers, which can't be reached here: a plain M3U list with its
// XMLTV guide, and an Xtream Codes server (player_api.php, get.php, xmltv.php) with its stream
// URLs. Everything it answers is built from stubs/provider-catalogue.json and the request.
package com.valrovia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves plain HTTP on a random loopback port and logs each request, with its query, before
 * answering; any method but GET gets 405. Each answer is rebuilt per request from the catalogue
 * loaded at start. The M3U lists and Xtream player_api answers come from its channels, films and
 * series. The XMLTV guide places programmes relative to the current minute, so their times move
 * with the clock. /list.m3u writes stream URLs with the fixed pair m3u/m3u, which only the stream
 * route accepts without an account. That route then applies the item's tsOnly, limited, userAgent,
 * referrer and origin rules, answering 404 or 403 on a mismatch. Absolute URLs in answers use the
 * request's Host header, or the bound loopback address without one.
 */
class ProviderStandIn {

    /** One request as received: path includes the query; header names are lower-case. */
    data class Received(val method: String, val path: String, val headers: Map<String, String>)

    private class Programme(val tvgId: String, val start: Long, val stop: Long, val title: String, val desc: String)

    private val log = CopyOnWriteArrayList<Received>()
    val received: List<Received> get() = log

    private lateinit var cat: JSONObject
    private lateinit var server: HttpServer
    private lateinit var executor: ExecutorService

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): ProviderStandIn {
        cat = JSONObject(File(System.getProperty("user.dir"), "stubs/provider-catalogue.json").readText())
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        executor = Executors.newCachedThreadPool { Thread(it, "provider-standin").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val uri = ex.requestURI
        val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() }
        log.add(Received(ex.requestMethod, uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""), headers))
        if (ex.requestMethod != "GET") return text(ex, 405, "Method not allowed")
        val base = "http://" + (headers["host"] ?: "127.0.0.1:${server.address.port}")
        val q = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        val parts = uri.rawPath.split('/').drop(1).map(::decode)
        when {
            uri.rawPath == "/list.m3u" -> send(ex, 200, M3U, m3u(base, "m3u", "m3u", "ts").toByteArray())
            uri.rawPath == "/guide.xml" -> send(ex, 200, XML, guide())
            uri.rawPath == "/guide.xml.gz" -> send(ex, 200, "application/gzip", gzip(guide()))
            uri.rawPath == "/player_api.php" -> playerApi(ex, q, base)
            uri.rawPath == "/get.php" -> denied(q["username"], q["password"], false)?.let { text(ex, it, "Access denied") }
                ?: send(ex, 200, M3U, m3u(base, q.getValue("username"), q.getValue("password"), if (q["output"] == "ts") "ts" else "m3u8").toByteArray())
            uri.rawPath == "/xmltv.php" -> denied(q["username"], q["password"], false)?.let { text(ex, it, "Access denied") }
                ?: send(ex, 200, XML, guide())
            parts.size == 4 && parts[0] in setOf("live", "movie", "series") -> stream(ex, parts, headers)
            parts.size == 2 && parts[0] == "logo" && all().any { it.str("logo") == "/logo/${parts[1]}" } ->
                send(ex, 200, "image/png", png(parts[1]))
            uri.rawPath == "/page.html" -> send(ex, 200, "text/html; charset=utf-8", page().toByteArray())
            uri.rawPath == "/empty.m3u" -> send(ex, 200, M3U, ByteArray(0))
            else -> text(ex, 404, "Not found")
        }
    }

    // --- Catalogue ---

    private fun objects(key: String, from: JSONObject = cat): List<JSONObject> =
        from.optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull(a::optJSONObject) }.orEmpty()

    private fun JSONObject.str(key: String): String? = optString(key).takeIf { has(key) && it.isNotEmpty() }

    private fun episodes(series: JSONObject): List<Pair<Int, JSONObject>> =
        objects("seasons", series).flatMap { s -> objects("episodes", s).map { s.optInt("season") to it } }

    private fun all() = objects("channels") + objects("films") + objects("series")

    private fun categoryName(key: String, id: String) = objects(key).firstOrNull { it.str("id") == id }?.str("name") ?: ""

    private fun logo(base: String, o: JSONObject) = o.str("logo")?.let { if (it.startsWith("/")) base + it else it }

    private fun account(user: String?, pass: String?) =
        objects("accounts").firstOrNull { it.str("username") == user && it.str("password") == pass }

    private fun active(account: JSONObject) = account.optString("status").equals("Active", ignoreCase = true)

    /** Null when allowed; 401 for unknown credentials, 403 for an account that is not active. */
    private fun denied(user: String?, pass: String?, plainList: Boolean): Int? {
        if (plainList && user == "m3u" && pass == "m3u") return null
        val account = account(user, pass) ?: return 401
        return if (active(account)) null else 403
    }

    /** Programmes placed around the current minute, from the catalogue's offsets and lengths. */
    private fun programmes(): List<Programme> {
        val now = System.currentTimeMillis() / 60_000 * 60_000
        val all = cat.optJSONObject("programmes") ?: return emptyList()
        return all.keys().asSequence().toList().flatMap { tvgId ->
            objects(tvgId, all).map {
                val start = now + it.optLong("offset") * 60_000
                Programme(tvgId, start, start + it.optLong("length") * 60_000, it.optString("title"), it.optString("description"))
            }
        }.sortedBy { it.start }
    }

    // --- Lists and guide ---

    private fun m3u(base: String, user: String, pass: String, liveExt: String): String = buildString {
        val u = enc(user)
        val p = enc(pass)
        fun extinf(tvgId: String?, name: String, logo: String?, group: String?) {
            append("#EXTINF:-1")
            tvgId?.let { append(" tvg-id=\"").append(it).append('"') }
            append(" tvg-name=\"").append(name).append('"')
            logo?.let { append(" tvg-logo=\"").append(it).append('"') }
            group?.let { append(" group-title=\"").append(it).append('"') }
            append(',').append(name).append('\n')
        }
        append("#EXTM3U\n")
        for (c in objects("channels")) {
            val group = categoryName("liveCategories", c.optString("category"))
            val extgrp = c.optBoolean("extgrp")
            extinf(c.str("tvgId"), c.optString("name"), logo(base, c), group.takeUnless { extgrp })
            if (extgrp) append("#EXTGRP:").append(group).append('\n')
            c.str("userAgent")?.let { append("#EXTVLCOPT:http-user-agent=").append(it).append('\n') }
            append("$base/live/$u/$p/${c.optString("id")}.$liveExt")
            val tail = listOfNotNull(c.str("referrer")?.let { "Referer=$it" }, c.str("origin")?.let { "Origin=$it" })
            if (tail.isNotEmpty()) append('|').append(tail.joinToString("&"))
            append('\n')
        }
        for (f in objects("films")) {
            extinf(null, f.optString("name"), logo(base, f), categoryName("vodCategories", f.optString("category")))
            append("$base/movie/$u/$p/${f.optString("id")}.${f.str("ext") ?: "mp4"}\n")
        }
        for (s in objects("series")) {
            val group = categoryName("seriesCategories", s.optString("category"))
            for ((season, e) in episodes(s)) {
                val name = "%s S%02dE%02d %s".format(s.optString("name"), season, e.optInt("episode_num"), e.optString("title"))
                extinf(null, name, logo(base, s), group)
                append("$base/series/$u/$p/${e.optString("id")}.${e.str("ext") ?: "mp4"}\n")
            }
        }
    }

    private fun guide(): ByteArray = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<tv generator-info-name=\"").append(xml(cat.optString("provider"))).append("\">\n")
        for (c in objects("channels")) {
            val tvgId = c.str("tvgId") ?: continue
            append("  <channel id=\"${xml(tvgId)}\"><display-name>${xml(c.optString("name"))}</display-name></channel>\n")
        }
        for (p in programmes()) {
            append("  <programme start=\"${XMLTV_TIME.format(Instant.ofEpochMilli(p.start))}\"")
            append(" stop=\"${XMLTV_TIME.format(Instant.ofEpochMilli(p.stop))}\" channel=\"${xml(p.tvgId)}\">")
            append("<title>${xml(p.title)}</title><desc>${xml(p.desc)}</desc></programme>\n")
        }
        append("</tv>\n")
    }.toByteArray()

    private fun page() = cat.optString("provider").let {
        "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>${xml(it)}</title></head>" +
            "<body><h1>${xml(it)}</h1></body></html>\n"
    }

    // --- Xtream API ---

    private fun playerApi(ex: HttpExchange, q: Map<String, String>, base: String) {
        val account = account(q["username"], q["password"])
            ?: return json(ex, JSONObject().put("user_info", JSONObject().put("auth", 0)))
        val action = q["action"]
        if (action == null || !active(account)) {
            val port = base.substringAfterLast(':')
            val userInfo = JSONObject().put("auth", 1).put("status", account.optString("status"))
                .put("username", account.optString("username"))
            val serverInfo = JSONObject().put("url", base.removePrefix("http://").substringBeforeLast(':'))
                .put("port", port).put("server_protocol", "http")
                .put("timestamp_now", System.currentTimeMillis() / 1000)
            return json(ex, JSONObject().put("user_info", userInfo).put("server_info", serverInfo))
        }
        val category = q["category_id"]
        fun inCategory(o: JSONObject) = category == null || o.optString("category") == category
        val answer: Any = when (action) {
            "get_live_categories" -> categories("liveCategories")
            "get_vod_categories" -> categories("vodCategories")
            "get_series_categories" -> categories("seriesCategories")
            "get_live_streams" -> JSONArray(objects("channels").filter(::inCategory).mapIndexed { i, c ->
                JSONObject().put("num", i + 1).put("name", c.optString("name")).put("stream_type", "live")
                    .put("stream_id", num(c.optString("id"))).put("stream_icon", logo(base, c) ?: "")
                    .put("epg_channel_id", c.str("tvgId")).put("category_id", c.optString("category"))
            })
            "get_vod_streams" -> JSONArray(objects("films").filter(::inCategory).mapIndexed { i, f ->
                JSONObject().put("num", i + 1).put("name", f.optString("name")).put("stream_type", "movie")
                    .put("stream_id", num(f.optString("id"))).put("stream_icon", logo(base, f) ?: "")
                    .put("category_id", f.optString("category")).put("container_extension", f.str("ext"))
            })
            "get_series" -> JSONArray(objects("series").filter(::inCategory).mapIndexed { i, s ->
                JSONObject().put("num", i + 1).put("name", s.optString("name"))
                    .put("series_id", num(s.optString("id"))).put("cover", logo(base, s) ?: "")
                    .put("category_id", s.optString("category"))
            })
            "get_series_info" -> objects("series").firstOrNull { it.optString("id") == q["series_id"] }?.let { s ->
                val seasons = JSONObject()
                for ((season, e) in episodes(s)) {
                    val list = seasons.optJSONArray(season.toString()) ?: JSONArray().also { seasons.put(season.toString(), it) }
                    list.put(
                        JSONObject().put("id", e.optString("id")).put("episode_num", e.optInt("episode_num"))
                            .put("title", e.optString("title")).put("container_extension", e.str("ext") ?: "mp4")
                            .put("season", season),
                    )
                }
                JSONObject().put("info", JSONObject().put("name", s.optString("name")).put("cover", logo(base, s) ?: "")
                    .put("category_id", s.optString("category"))).put("episodes", seasons)
            } ?: JSONArray()
            "get_short_epg" -> {
                val tvgId = objects("channels").firstOrNull { it.optString("id") == q["stream_id"] }?.str("tvgId")
                val limit = q["limit"]?.toIntOrNull()?.coerceAtLeast(1) ?: 4
                val now = System.currentTimeMillis()
                val listings = programmes().filter { it.tvgId == tvgId && it.stop > now }.take(limit).map {
                    JSONObject().put("title", b64(it.title)).put("description", b64(it.desc))
                        .put("start_timestamp", (it.start / 1000).toString()).put("stop_timestamp", (it.stop / 1000).toString())
                }
                JSONObject().put("epg_listings", JSONArray(listings))
            }
            else -> JSONArray()
        }
        json(ex, answer)
    }

    private fun categories(key: String) = JSONArray(objects(key).map {
        JSONObject().put("category_id", it.optString("id")).put("category_name", it.optString("name")).put("parent_id", 0)
    })

    // --- Streams ---

    private fun stream(ex: HttpExchange, parts: List<String>, headers: Map<String, String>) {
        val (kind, user, pass, file) = parts
        denied(user, pass, true)?.let { return text(ex, it, "Access denied") }
        val id = file.substringBeforeLast('.')
        val ext = file.substringAfterLast('.', "").lowercase()
        val item = when (kind) {
            "live" -> objects("channels").firstOrNull { it.optString("id") == id }
            "movie" -> objects("films").firstOrNull { it.optString("id") == id }
            else -> objects("series").flatMap { episodes(it) }.map { it.second }.firstOrNull { it.optString("id") == id }
        } ?: return text(ex, 404, "Not found")
        if (item.optBoolean("tsOnly") && ext == "m3u8") return text(ex, 404, "Not found")
        if (item.optBoolean("limited") && headers["user-agent"] != "ExoPlayerLib/2.19.1") return text(ex, 403, "Forbidden")
        for ((field, header) in listOf("userAgent" to "user-agent", "referrer" to "referer", "origin" to "origin")) {
            val wanted = item.str(field) ?: continue
            if (headers[header] != wanted) return text(ex, 403, "Forbidden")
        }
        // Unlike a real provider, no stream here carries audio or video: the HLS playlist, the two
        // TS packets and the MP4 boxes are built from the item's id and name alone.
        when (ext) {
            "m3u8" -> {
                // A live HLS window of three 6-second segments that point back at the .ts route.
                val seq = System.currentTimeMillis() / 6000
                val body = buildString {
                    append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:$seq\n")
                    for (n in seq until seq + 3) append("#EXTINF:6.0,\n$id.ts?seq=$n\n")
                }
                send(ex, 200, "application/x-mpegURL", body.toByteArray())
            }
            // Two MPEG-TS null packets (PID 0x1FFF).
            "ts" -> send(ex, 200, "video/mp2t", ByteArray(376) { i ->
                when (i % 188) {
                    0 -> 0x47
                    1 -> 0x1F
                    2 -> 0xFF
                    3 -> 0x10 or (i / 188)
                    else -> 0xFF
                }.toByte()
            })
            // An ISO BMFF 'ftyp' box followed by a 'free' box naming the item.
            else -> send(ex, 200, "video/mp4", box("ftyp", "isom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp42".toByteArray()) +
                box("free", "${item.optString("name", item.optString("title"))} ($kind $id)".toByteArray().copyOf(240)))
        }
    }

    private fun box(type: String, payload: ByteArray): ByteArray {
        val size = payload.size + 8
        return byteArrayOf((size ushr 24).toByte(), (size ushr 16).toByte(), (size ushr 8).toByte(), size.toByte()) +
            type.toByteArray() + payload
    }

    private fun png(name: String): ByteArray {
        val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
        val rgb = name.hashCode() and 0xFFFFFF
        for (x in 0 until 4) for (y in 0 until 4) image.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    // --- Helpers ---

    private fun json(ex: HttpExchange, body: Any) = send(ex, 200, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun text(ex: HttpExchange, status: Int, message: String) =
        send(ex, status, "text/plain; charset=utf-8", "$status $message\n".toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun gzip(bytes: ByteArray) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    private fun num(id: String): Any = id.toLongOrNull() ?: id

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        private const val M3U = "audio/x-mpegurl; charset=utf-8"
        private const val XML = "application/xml; charset=utf-8"
        private val XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
    }
}
