/*
 * Runs ChannelsActivity under Robolectric against the M3U list from StandIns. It checks that
 * categories are counted and filtered, that clicking a channel starts PlayerActivity with the
 * chosen channel in Session.playQueue, and that Back steps from channels to categories. Before
 * each test, setUp resets StandIns and empties Favorites; open licenses a list and builds the
 * activity from its id. Each test then waits on Screens for text to appear, types into a search
 * field found by its hint, idles the looper and checks the displayed texts.
 */
package com.valrovia.tv

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.valrovia.testing.Screens
import com.valrovia.testing.StandIns
import com.valrovia.tv.data.Favorites
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** T5: an M3U section of the provider's list, its categories, filters and playing a channel. */
@RunWith(RobolectricTestRunner::class)
class ChannelsActivityTest {
    @Before
    fun setUp() {
        StandIns.reset()
        // Pins of other tests would star the rows.
        Favorites.clear(RuntimeEnvironment.getApplication())
    }

    /**
     * The list is licensed before the build because the intent carries only the id, and setup()
     * runs the activity's lifecycle straight away.
     */
    private fun open(list: Playlist): ChannelsActivity {
        StandIns.licensed(list)
        val intent = Intent(RuntimeEnvironment.getApplication(), ChannelsActivity::class.java)
            .putExtra("playlist_id", list.id)
        return Robolectric.buildActivity(ChannelsActivity::class.java, intent).setup().get()
    }

    /**
     * A pre-order walk that returns v, then every descendant in child order; a view that is not a
     * ViewGroup contributes only itself.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * first throws if no EditText carries this hint, so a renamed hint fails here. Portrait uses
     * "Buscar categoría"; landscape uses "Filtrar categorías" and "Buscar canal o grupo".
     */
    private fun input(a: ChannelsActivity, hint: String): EditText =
        views(a.window.decorView).filterIsInstance<EditText>().first { it.hint.toString() == hint }

    @Test
    fun filtersCategoriesSearchesChannelsAndPlaysOne() {
        val a = open(StandIns.m3u())
        // Category rows read "name   ·   count", with three spaces on each side of the dot. The
        // test waits because the list arrives after the activity is set up.
        Screens.waitUntil { Screens.shows(a, "Deportes   ·   2") }
        // Proves the rows come from the provider's /list.m3u rather than from an earlier test's
        // state.
        assertTrue(StandIns.provider.received.any { it.path == "/list.m3u" })
        // Films and episodes of the list stay out of the live section; the #EXTGRP channel joins "Noticias".
        assertTrue(Screens.shows(a, "Todas las categorías   ·   5 tv en directo"))
        assertTrue(Screens.shows(a, "Noticias   ·   3"))

        // "depor" keeps Deportes and hides Noticias, so the field matches part of the category
        // name.
        input(a, "Buscar categoría").setText("depor")
        Screens.idle()
        assertFalse(Screens.shows(a, "Noticias   ·   3"))
        Screens.click(a, "Deportes   ·   2")
        // Channel rows read "name   ·   category", and the expected list also fixes their order.
        assertEquals(listOf("Valle Deportes   ·   Deportes", "Estadio Directo   ·   Deportes"),
            Screens.texts(a).filter { it.endsWith("·   Deportes") })

        // After a category is opened, the field with the same hint filters its channels by name,
        // so "estadio" leaves only Estadio Directo.
        input(a, "Buscar categoría").setText("estadio")
        Screens.idle()
        assertFalse(Screens.shows(a, "Valle Deportes"))
        Screens.click(a, "Estadio Directo")
        val started = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        // The intent carries a position in Session.playQueue rather than the channel itself; -1 is
        // the default if the extra is missing.
        val index = started.getIntExtra("index", -1)
        assertEquals("Estadio Directo", Session.playQueue[index].name)
        // The Referer header set on the M3U entry travels with the queued channel.
        assertEquals("https://portal.valle.test/", Session.playQueue[index].headers["Referer"])

        // Back from the channels returns to the categories, not out of the screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        Screens.idle()
        assertTrue(Screens.shows(a, "Noticias   ·   3"))
        assertFalse(a.isFinishing)
    }

    @Test
    fun landscapeSidebarAndSearchNarrowTheGrid() {
        // Landscape swaps to a sidebar layout whose summary counts 2 categories and 5 live
        // channels (Noticias 3 plus Deportes 2).
        RuntimeEnvironment.setQualifiers("+land")
        val a = open(StandIns.m3u())
        Screens.waitUntil { Screens.shows(a, "2 categorías · 5 canales") }
        input(a, "Filtrar categorías").setText("noti")
        Screens.idle()
        assertFalse(Screens.texts(a).contains("Deportes"))
        Screens.click(a, "Noticias")
        assertTrue(Screens.shows(a, "3 canales"))
        assertFalse(Screens.shows(a, "Valle Deportes"))

        val search = input(a, "Buscar canal o grupo")
        search.setText("meteo")
        Screens.idle()
        // "1 de 3" means one match among Noticias' three channels, so the search only covers the
        // selected category.
        assertTrue(Screens.shows(a, "1 de 3 canales"))
        search.setText("zzz")
        Screens.idle()
        assertTrue(Screens.shows(a, "Ningún canal coincide con la búsqueda"))
        // Typing the query back must remove the empty-result message, not just add rows.
        search.setText("meteo")
        Screens.idle()
        assertFalse(Screens.shows(a, "Ningún canal coincide"))
        Screens.click(a, "Canal Meteo")
        val started = shadowOf(a).nextStartedActivity
        // Here the queue holds only the filtered channel, so its index is 0.
        assertEquals(listOf("Canal Meteo"), Session.playQueue.map { it.name })
        assertEquals(0, started.getIntExtra("index", -1))
    }

    @Test
    fun emptyListBodyIsReported() {
        // copy keeps the list's id and licence but points it at a path that returns an empty body.
        val a = open(StandIns.m3u().copy(url = StandIns.provider.baseUrl + "/empty.m3u"))
        Screens.waitUntil { Screens.shows(a, "El servidor devolvió una lista vacía") }
    }
}
