/*
 * Tests the loaders and the store under the channel, guide and favourites screens against real
 * HTTP. Known catalogue routes come from the StandIns provider, and a loopback HttpServer serves
 * any body a test builds. PlaylistLoader turns M3U into channels by section and its refusals into
 * PlaylistException messages. EpgLoader reads plain or gzip XMLTV, matches programmes to channels
 * and refuses inline DTD declarations. Favorites keeps pins per list, keyed by a fingerprint of
 * the address, and is cleared before each test so every test starts with no pins.
 */
package com.valrovia.tv.data

import com.sun.net.httpserver.HttpServer
import com.valrovia.testing.StandIns
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under channels, guide and favourites: M3U parsing, body sniffing, XMLTV matching and the favourites store. */
@RunWith(RobolectricTestRunner::class)
class PlaylistRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Serves one body at /body on loopback, for cases the provider's stand-in has no route for. */
    private var server: HttpServer? = null

    /**
     * Stops any earlier server, so only one runs. Port 0 lets the system pick a free port, read
     * back for the returned address, and backlog 0 means the system default.
     */
    private fun serve(body: String): String {
        server?.stop(0)
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/body") { ex ->
            val bytes = body.toByteArray()
            // The length is the byte count, not the character count, so accented bodies are sent
            // whole.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/body"
    }

    @Before
    fun setUp() {
        StandIns.reset()
        Favorites.clear(app)
    }

    @After
    fun tearDown() {
        // Stops the last server, so its port and thread don't outlive the test.
        server?.stop(0)
    }

    /**
     * The default M3U list with only its address replaced.
     */
    private fun m3u(url: String) = StandIns.m3u().copy(url = url)

    /**
     * The userMessage of a PlaylistException thrown by load, or null when load succeeds or throws
     * something else.
     */
    private fun loadError(url: String): String? =
        (runCatching { PlaylistLoader.load(m3u(url)) }.exceptionOrNull() as? PlaylistException)?.userMessage

    @Test
    fun providerListSplitsSectionsWithGroupsAndHeaders() {
        // A section filter returns only that section's channels, in playlist order.
        val live = PlaylistLoader.load(StandIns.m3u(), section = CatalogueSection.LIVE).channels
        assertEquals(listOf("Valle Noticias", "Canal Meteo", "Valle Cine Clásico", "Valle Deportes", "Estadio Directo"), live.map { it.name })
        val (news, weather, _, sport, stadium) = live
        assertEquals("valle.noticias", news.tvgId)
        assertEquals("Noticias", weather.group) // from #EXTGRP
        assertEquals(mapOf("User-Agent" to "ValleSport/1.0"), sport.headers) // from #EXTVLCOPT
        assertEquals(mapOf("Referer" to "https://portal.valle.test/"), stadium.headers) // from the url|header tail
        // The header tail is cut from the address, which still ends with the .ts file.
        assertTrue(stadium.url, stadium.url.endsWith("/live/m3u/m3u/202.ts"))

        val films = PlaylistLoader.load(StandIns.m3u(), section = CatalogueSection.MOVIES).channels
        assertEquals(listOf("El último faro", "Risas en Madrid", "Tormenta de arena"), films.map { it.name })
        val episodes = PlaylistLoader.load(StandIns.m3u(), section = CatalogueSection.SERIES).channels
        assertEquals(4, episodes.size)
        // All four episodes share one drama group.
        assertTrue(episodes.all { it.group == "Series de drama" })
    }

    @Test
    fun m3uLinesOutsideTheProviderShapes() {
        // Each entry tries one line form: a tail that isn't headers, groups that mention films or
        // series, a bare mkv address, a VLC option plus a header tail, and an rtmp address
        // followed by a second address.
        val url = serve(
            """
            #EXTM3U
            #EXTINF:-1 group-title="Cine",Uno
            http://h.test/a.ts|token=abc
            #EXTINF:-1 group-title="Mis películas",Dos
            http://h.test/b.ts
            #EXTINF:-1,Tres
            http://h.test/c.mkv
            #EXTINF:-1 group-title="Series y películas",Cuatro
            http://h.test/d.ts
            #EXTINF:-1,Cinco
            #EXTVLCOPT:http-referrer=https://r.test/
            http://h.test/e.ts|User-Agent=UA/1
            #EXTINF:-1,Seis
            rtmp://h.test/f
            http://h.test/g.ts
            """.trimIndent(),
        )
        val channels = PlaylistLoader.load(m3u(url)).channels
        assertEquals(listOf("Uno", "Dos", "Tres", "Cuatro", "Cinco", "Canal 6"), channels.map { it.name })
        // A tail that is not all headers stays part of the address.
        assertEquals("http://h.test/a.ts|token=abc", channels[0].url)
        // Expected sections: Cine alone stays live, a group naming películas is films, an mkv
        // without a group is a film, Series y películas is series, and an ungrouped .ts is live.
        assertEquals(
            listOf(CatalogueSection.LIVE, CatalogueSection.MOVIES, CatalogueSection.MOVIES, CatalogueSection.SERIES, CatalogueSection.LIVE),
            channels.take(5).map(CatalogueSection::of),
        )
        // Cinco's http-referrer option becomes Referer and is merged with the User-Agent from the
        // tail.
        assertEquals(mapOf("Referer" to "https://r.test/", "User-Agent" to "UA/1"), channels[4].headers)
        // The rtmp line is dropped with its #EXTINF; the next address gets a numbered name.
        assertEquals("http://h.test/g.ts", channels[5].url)
    }

    @Test
    fun bodiesThatAreNotPlaylistsGetTheirOwnMessages() {
        val base = StandIns.provider.baseUrl
        // Each provider route answers with another kind of body, or with 404, and each gets its
        // own message instead of a generic parse failure.
        assertEquals("El servidor devolvió una página web en lugar de una lista M3U. Revisa la dirección", loadError("$base/page.html"))
        assertEquals("El servidor devolvió una lista vacía", loadError("$base/empty.m3u"))
        assertEquals("La dirección es una guía EPG (XMLTV), no una lista de canales", loadError("$base/guide.xml"))
        assertEquals("El servidor respondió con datos JSON en lugar de una lista M3U", loadError("$base/player_api.php"))
        assertEquals("La lista no existe en el servidor (404)", loadError("$base/none.m3u"))
    }

    @Test
    fun xmltvPlainAndGzipMatchChannelsByIdThenByName() {
        // Channel 0 can match only through its padded, capitalised tvg-id, since its name differs.
        // Channel 1 has no id, so it must match by name.
        val channels = listOf(
            Channel("Noticias 24h", null, null, "http://h.test/1.ts", tvgId = " Valle.Noticias "),
            Channel("Valle Deportes HD", null, null, "http://h.test/2.ts"),
            Channel("Canal Meteo", null, null, "http://h.test/3.ts", tvgId = "otro.id"),
            Channel("Sin guía", null, null, "http://h.test/4.ts", tvgId = "valle.clasico"),
        )
        // The plain and gzip guides must give the same results, with path as the assertion
        // message.
        for (path in listOf("/guide.xml", "/guide.xml.gz")) {
            val list = StandIns.m3u().copy(epgUrl = StandIns.provider.baseUrl + path)
            val guide = EpgLoader.load(list, channels, AtomicBoolean(false))
            val now = System.currentTimeMillis()
            val news = guide.nowNext(channels[0], now)
            assertEquals(path, "Informativo matinal", news.now?.title)
            assertEquals(path, "Debate abierto", news.next?.title)
            assertEquals(path, "Fútbol: Valle - Costa", guide.nowNext(channels[1], now).now?.title)
            // A tvg-id without programmes falls back to the display name.
            assertEquals(path, "El tiempo", guide.nowNext(channels[2], now).now?.title)
            // A matched id that has no programmes means no data.
            assertFalse(path, guide.hasData(channels[3]))
        }
    }

    @Test
    fun onlyAnExternalXmltvDoctypeIsAccepted() {
        // UTC stamps with an explicit +0000 offset, and a programme running from ten minutes
        // before now to ten minutes after, so nowNext finds it at any clock time.
        val stamp = SimpleDateFormat("yyyyMMddHHmmss").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        fun xml(doctype: String) = """<?xml version="1.0" encoding="UTF-8"?>
            $doctype
            <tv><channel id="c1"><display-name>Uno</display-name></channel>
            <programme start="${stamp.format(Date(now - 600_000))} +0000" stop="${stamp.format(Date(now + 600_000))} +0000" channel="c1"><title>Ahora</title></programme></tv>"""
        val channels = listOf(Channel("Uno", null, null, "http://h.test/1.ts", tvgId = "c1"))
        fun load(doctype: String) =
            EpgLoader.load(StandIns.m3u().copy(epgUrl = serve(xml(doctype))), channels, AtomicBoolean(false))

        // An external SYSTEM reference loads normally. An internal subset with an entity, or an
        // entity declared after the doctype, is refused with EpgException.
        assertEquals("Ahora", load("<!DOCTYPE tv SYSTEM \"xmltv.dtd\">").nowNext(channels[0], now).now?.title)
        for (doctype in listOf("<!DOCTYPE tv [<!ENTITY x \"y\">]>", "<!DOCTYPE tv SYSTEM \"xmltv.dtd\"><!ENTITY x \"y\">")) {
            val error = runCatching { load(doctype) }.exceptionOrNull() as? EpgException
            assertEquals(doctype, "La guía EPG contiene declaraciones DTD/entidades y se ha rechazado", error?.userMessage)
        }
    }

    @Test
    fun favouritesArePerListRelinkedToANewAddressAndDroppedWithTheirList() {
        val news = Channel("Valle Noticias", "Noticias", null, "http://h.test/101.ts", tvgId = "valle.noticias")
        val sport = Channel("Valle Deportes", "Deportes", null, "http://h.test/201.ts")
        // toggle returns true when it pins and false when it unpins. The same channel pinned in
        // lists a and b makes two pins.
        assertTrue(Favorites.toggle(app, "a", news))
        assertTrue(Favorites.toggle(app, "a", sport))
        assertTrue(Favorites.toggle(app, "b", news))
        // The same address with spaces is the same pin: it unpins.
        assertFalse(Favorites.toggle(app, "b", news.copy(url = " http://h.test/101.ts ")))

        // The provider moved the channel: the pin follows it, in place, keeping when it was added.
        val old = Favorites.all(app).first { it.name == "Valle Noticias" }
        // Same tvg-id, new name and new address.
        val moved = news.copy(name = "Valle Noticias HD", url = "http://h.test/101-hd.ts")
        Favorites.relink(app, old, moved)
        val pins = Favorites.all(app)
        assertEquals(listOf("Valle Noticias HD", "Valle Deportes"), pins.map { it.name })
        // The relinked pin keeps its addedAt, and list a's fingerprints now cover the new address.
        assertEquals(old.addedAt, pins[0].addedAt)
        assertEquals(setOf(Favorites.fingerprint(moved.url), Favorites.fingerprint(sport.url)), Favorites.fingerprintsFor(app, "a"))
        // Relinking onto an address already pinned leaves one pin there.
        Favorites.relink(app, pins[1], moved)
        // Moving the sport pin onto the new address leaves one pin there; b's news pin was removed
        // earlier.
        assertEquals(listOf("Valle Noticias HD"), Favorites.all(app).map { it.name })

        // After b pins sport, removing list a leaves only b's pins.
        assertTrue(Favorites.toggle(app, "b", sport))
        Favorites.removePlaylist(app, "a")
        assertEquals(listOf("b"), Favorites.all(app).map { it.playlistId })
    }
}
