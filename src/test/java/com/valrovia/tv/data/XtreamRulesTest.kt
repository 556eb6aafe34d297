package com.valrovia.tv.data

import com.sun.net.httpserver.HttpServer
import com.valrovia.testing.StandIns
import com.valrovia.tv.ui.ensureXtreamAuthenticated
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules T9 and M2 rest on: Xtream URLs, the client's answers and limits, the once-only authentication. */
@RunWith(RobolectricTestRunner::class)
class XtreamRulesTest {

    /** A provider answering with whatever a test sets per path (the stand-in only answers well). */
    private class Reply(val status: Int, val body: String = "", val location: String? = null)

    private val replies = HashMap<String, Reply>()
    private val asked = CopyOnWriteArrayList<String>()
    private lateinit var odd: HttpServer
    private val oddBase get() = "http://127.0.0.1:${odd.address.port}"

    @Before
    fun setUp() {
        StandIns.reset()
        odd = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        odd.createContext("/") { ex ->
            asked.add(ex.requestURI.rawPath + "?" + ex.requestURI.rawQuery)
            val r = replies[ex.requestURI.rawPath] ?: Reply(404)
            r.location?.let { ex.responseHeaders.set("Location", it) }
            val body = r.body.toByteArray()
            ex.sendResponseHeaders(r.status, if (body.isEmpty()) -1 else 0)
            if (body.isNotEmpty()) ex.responseBody.write(body)
            ex.close()
        }
        odd.start()
    }

    @After
    fun tearDown() = odd.stop(0)

    private fun playlist(server: String, user: String = "valle", pass: String = "faro2024") =
        Playlist("xt-rules", "Reglas", PlaylistType.XTREAM, null, null, server, user, pass)

    private fun account(server: String, user: String = "valle", pass: String = "faro2024") =
        XtreamAccount.from(playlist(server, user, pass))

    private fun provider(pass: String = "faro2024", user: String = "valle") = account(StandIns.provider.baseUrl, user, pass)

    /** An account on the odd provider whose API answers [body] at /[name]/player_api.php. */
    private fun odd(name: String, body: String): XtreamAccount {
        replies["/$name/player_api.php"] = Reply(200, body)
        return account("$oddBase/$name")
    }

    private fun refused(message: String, call: () -> Unit) {
        try {
            call()
            fail("expected: $message")
        } catch (e: XtreamException) {
            assertTrue(e.userMessage, e.userMessage.contains(message))
        }
    }

    private val go get() = AtomicBoolean(false)

    @Test
    fun accountBuildsApiListGuideAndStreamUrls() {
        val a = account("http://tv.valle.test:8080/player_api.php")
        assertEquals("http://tv.valle.test:8080", a.base)
        assertEquals("http://tv.valle.test:8080", account("http://tv.valle.test:8080/").base)
        assertEquals("http://tv.valle.test:8080/player_api.php?username=valle&password=faro2024&action=get_vod_streams&category_id=10",
            a.apiUrl("get_vod_streams", "category_id" to "10"))
        assertEquals("http://tv.valle.test:8080/get.php?username=valle&password=faro2024&type=m3u_plus&output=m3u8", a.m3uUrl())
        assertEquals("http://tv.valle.test:8080/xmltv.php?username=valle&password=faro2024", a.xmltvUrl())
        assertEquals("http://tv.valle.test:8080/live/valle/faro2024/101.m3u8", a.liveUrl("101"))
        assertEquals("http://tv.valle.test:8080/movie/valle/faro2024/301.mkv", a.vodUrl("301", "MKV"))
        assertEquals("http://tv.valle.test:8080/movie/valle/faro2024/303.mp4", a.vodUrl("303", null))
        assertEquals("http://tv.valle.test:8080/series/valle/faro2024/4011.mp4", a.episodeUrl("4011", null))

        val spaced = account("https://tv.valle.test", "ana maría", "p&ss/1")
        assertTrue(spaced.apiUrl(null).endsWith("?username=ana+mar%C3%ADa&password=p%26ss%2F1"))
        assertEquals("https://tv.valle.test/live/ana%20mar%C3%ADa/p%26ss%2F1/7.m3u8", spaced.liveUrl("7"))

        for (id in listOf("12a", "", "../1", "1".repeat(21))) refused("Identificador de emisión no válido") { a.liveUrl(id) }
        refused("Abre la serie") { a.urlFor(XtreamItem(XtreamKind.SERIES, "401", "Costa Brava", null, null)) }
        refused("debe empezar por http") { account("ftp://tv.valle.test") }
        refused("Servidor Xtream no válido") { account("http://user:clave@tv.valle.test") }
        refused("Faltan servidor") { account("http://tv.valle.test", pass = "") }
        refused("no es Xtream") { XtreamAccount.from(playlist("http://tv.valle.test").copy(type = PlaylistType.M3U)) }
    }

    @Test
    fun authenticateAcceptsOnlyAnActiveXtreamAccount() {
        XtreamClient.authenticate(provider(), go)
        refused("rechazó el usuario o la contraseña") { XtreamClient.authenticate(provider("x"), go) }
        refused("ha caducado") { XtreamClient.authenticate(provider("viejo", "caducado"), go) }
        refused("no responde como una API Xtream") {
            XtreamClient.authenticate(odd("noauth", """{"user_info":{"status":"Active"}}"""), go)
        }
        refused("página web") { XtreamClient.authenticate(odd("web", "<!DOCTYPE html><html></html>"), go) }
        refused("(404)") { XtreamClient.authenticate(account("$oddBase/nada"), go) }
    }

    @Test
    fun categoriesAndItemsAreParsedFilteredAndCapped() {
        val live = XtreamClient.categories(provider(), XtreamKind.LIVE, go)
        assertEquals(listOf(XtreamCategory("1", "Noticias"), XtreamCategory("2", "Deportes")), live.items)
        assertFalse(live.truncated)
        val films = XtreamClient.items(provider(), XtreamKind.VOD, null, go).items
        assertEquals(listOf("301" to "mkv", "302" to "mp4", "303" to null), films.map { it.id to it.ext })
        assertEquals("valle.noticias", XtreamClient.items(provider(), XtreamKind.LIVE, "1", go).items.first().epgChannelId)

        // With a category asked for, an item listed under another one is dropped; one with none is kept.
        val mixed = odd("mixed", """[{"stream_id":5,"name":" Uno\u0007  bis ","category_id":"1"},
            {"stream_id":6,"name":"Dos","category_id":"2"},{"stream_id":7,"title":"Tres"},
            {"stream_id":5,"name":"Repetido","category_id":"1"},{"stream_id":"x9","name":"Malo"},{"stream_id":8}]""")
        assertEquals(listOf("5" to "Uno bis", "7" to "Tres", "8" to "Directo 8"),
            XtreamClient.items(mixed, XtreamKind.LIVE, "1", go).items.map { it.id to it.name })
        refused("Categoría no válida") { XtreamClient.items(mixed, XtreamKind.LIVE, "1 OR 1", go) }
        refused("rechazó el usuario") {
            XtreamClient.categories(odd("gone", """{"user_info":{"auth":0}}"""), XtreamKind.LIVE, go)
        }

        val many = (1..3001).joinToString(",", "[", "]") { """{"category_id":"$it","category_name":"C$it"}""" }
        val capped = XtreamClient.categories(odd("many", many), XtreamKind.VOD, go)
        assertEquals(3000, capped.items.size)
        assertTrue(capped.truncated)
        refused("demasiado grande") {
            XtreamClient.categories(odd("huge", "[" + " ".repeat(2 * 1024 * 1024) + "]"), XtreamKind.VOD, go)
        }
    }

    @Test
    fun seriesEpisodesFromEveryShape() {
        val costa = XtreamClient.seriesEpisodes(provider(), "401", go).items
        assertEquals(listOf("4011", "4012", "4021", "4022"), costa.map { it.id })
        assertEquals(XtreamEpisode("4011", 1, 1, "Llegada", "mkv"), costa.first())

        // The episode's own season wins over the key it is listed under; a plain array has no key.
        val keyed = odd("keyed", """{"episodes":{"2":[{"id":"21","episode_num":"2","title":"B"},
            {"id":"20","episode_num":1,"title":"A","season":"1","container_extension":"MKV"}]}}""")
        assertEquals(listOf(XtreamEpisode("20", 1, 1, "A", "mkv"), XtreamEpisode("21", 2, 2, "B", "mp4")),
            XtreamClient.seriesEpisodes(keyed, "9", go).items)
        val plain = odd("plain", """{"episodes":[{"id":"31","episode_num":4}]}""")
        assertEquals(listOf(XtreamEpisode("31", 0, 4, "Episodio 4", "mp4")), XtreamClient.seriesEpisodes(plain, "9", go).items)
        assertTrue(XtreamClient.seriesEpisodes(odd("none", "[]"), "9", go).items.isEmpty())
        refused("Serie no válida") { XtreamClient.seriesEpisodes(plain, "9b", go) }
    }

    @Test
    fun shortEpgDecodesBase64Text() {
        val now = XtreamClient.shortEpg(provider(), "101", 4, go).first()
        assertEquals("Informativo matinal", now.title)
        assertEquals("Las noticias del día.", now.desc)

        fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        val epg = odd("epg", """{"epg_listings":[
            {"title":"Sin cifrar","description":"${b64("Café y tertulia")}","start_timestamp":"1700003600","stop_timestamp":"1700007200"},
            {"title":"${b64("Año nuevo")}","start_timestamp":1700000000,"stop_timestamp":1700003600},
            {"title":"Sin hora","start_timestamp":"ayer"}]}""")
        val listings = XtreamClient.shortEpg(epg, "101", 50, go)
        assertEquals(listOf("Año nuevo", "Sin cifrar"), listings.map { it.title })
        assertEquals("Café y tertulia", listings[1].desc)
        assertEquals(1_700_000_000_000L, listings[0].start)
        assertTrue(asked.last(), asked.last().endsWith("&action=get_short_epg&stream_id=101&limit=12"))
    }

    @Test
    fun redirectsStayOnTheSameServer() {
        replies["/ok/player_api.php"] = Reply(200, """{"user_info":{"auth":1,"status":"Active"}}""")
        replies["/hop/player_api.php"] = Reply(302, location = "/ok/player_api.php?username=valle&password=faro2024")
        XtreamClient.authenticate(account("$oddBase/hop"), go)
        assertTrue(asked.last().startsWith("/ok/player_api.php"))

        val before = StandIns.provider.received.size
        replies["/port/player_api.php"] = Reply(302, location = StandIns.provider.baseUrl + "/player_api.php")
        refused("redirige a otro servidor") { XtreamClient.authenticate(account("$oddBase/port"), go) }
        replies["/host/player_api.php"] = Reply(302, location = "http://tv.valle.test/player_api.php")
        refused("redirige a otro servidor") { XtreamClient.authenticate(account("$oddBase/host"), go) }
        assertEquals(before, StandIns.provider.received.size)

        replies["/loop/player_api.php"] = Reply(301, location = "/loop/player_api.php")
        asked.clear()
        refused("redirige demasiadas veces") { XtreamClient.authenticate(account("$oddBase/loop"), go) }
        assertEquals(4, asked.size)
    }

    @Test
    fun anAccountIsAuthenticatedOncePerPlaylist() {
        fun checks() = StandIns.provider.received.count { it.path.startsWith("/player_api.php") && "action=" !in it.path }
        val good = StandIns.xtream("once-" + System.nanoTime())
        val before = checks()
        repeat(2) { ensureXtreamAuthenticated(good, XtreamAccount.from(good), go) }
        assertEquals(before + 1, checks())

        // A refusal is not remembered: the next try asks again.
        val bad = StandIns.xtream("once-bad-" + System.nanoTime(), password = "x")
        repeat(2) { refused("rechazó") { ensureXtreamAuthenticated(bad, XtreamAccount.from(bad), go) } }
        assertEquals(before + 3, checks())
    }
}
