/*
 * Drives the Xtream screens under Robolectric in a tall portrait configuration, from the category
 * list through items and series down to the player intent. Each test starts an activity with an
 * intent that names the playlist and the content kind, then waits with Screens.waitUntil for the
 * provider's answers before it clicks or types. Navigation is checked by taking the next started
 * intent from the shadow activity and launching it, so a chain of screens is followed one step at
 * a time. Playback is checked without a player: the index extra of the PlayerActivity intent is
 * looked up in Session.playQueue, and that entry's fields are compared.
 */
package com.valrovia.tv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.valrovia.testing.Screens
import com.valrovia.testing.StandIns
import com.valrovia.tv.data.ResumePolicy
import com.valrovia.tv.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** T9: the Xtream catalogue, from its categories to the player, in portrait and in the landscape browser. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class XtreamScreensTest {

    /**
     * Resetting first keeps Session contents and recorded provider requests from another test out
     * of this one. Licensing one Xtream account gives the intents below a list to open.
     */
    @Before
    fun setUp() {
        StandIns.reset()
        StandIns.licensed(StandIns.xtream())
    }

    /**
     * setup() runs the whole lifecycle through resume and visible, so the returned activity is on
     * screen and has already begun loading.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Every screen here gets playlist_id xt-1 and a kind. A later putExtra with the same key
     * replaces the value, which is how providerRefusalsAreShown opens other lists.
     */
    private fun intent(cls: Class<*>, kind: String) =
        Intent(RuntimeEnvironment.getApplication(), cls).putExtra("playlist_id", "xt-1").putExtra("xtream_kind", kind)

    /** What [from] started, checked to be [cls]. */
    private fun started(from: Activity, cls: Class<*>): Intent =
        shadowOf(from).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }

    /**
     * This uses started, which consumes the intent and checks its class. The
     * peekNextStartedActivity calls in the tests leave the intent queued, so follow can still take
     * it afterwards.
     */
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T = start(cls, started(from, cls))

    /**
     * Depth-first walk that yields the view and then every descendant, so filterIsInstance can
     * reach EditText and ImageView anywhere under the decor view.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Picks the first EditText whose hint matches exactly; first throws if there is none, which
     * fails the test.
     */
    private fun type(a: Activity, hint: String, text: String) {
        views(a.window.decorView).filterIsInstance<EditText>().first { it.hint?.toString() == hint }.setText(text)
        // Idling lets the screen apply the new filter before the next assertion reads the views.
        Screens.idle()
    }

    /**
     * Counts recorded provider requests whose path contains the action, so a reload is proved by a
     * new request rather than by the screen looking the same.
     */
    private fun streamsAsked(action: String) = StandIns.provider.received.count { it.path.contains("action=$action") }

    /** The queue entry the player was asked to play. */
    private fun played(a: Activity) = Session.playQueue[started(a, PlayerActivity::class.java).getIntExtra("index", -1)]

    @Test
    fun liveCategoryToItemsSearchReloadAndPlay() {
        val categories = start(XtreamCategoriesActivity::class.java, intent(XtreamCategoriesActivity::class.java, "live"))
        // Categories arrive asynchronously, and one visible name shows the list has loaded before
        // anything is clicked.
        Screens.waitUntil { Screens.shows(categories, "Deportes") }
        Screens.click(categories, "Noticias")
        // Peek, not take, so follow below still finds this intent.
        val next = shadowOf(categories).peekNextStartedActivity()
        assertEquals("1", next.getStringExtra("xtream_category_id"))
        assertEquals("live", next.getStringExtra("xtream_kind"))

        val items = follow(categories, XtreamItemsActivity::class.java)
        Screens.waitUntil { Screens.shows(items, "Valle Noticias") }
        // The subtitle joins the category with the live label, and channels from other categories
        // must be absent.
        assertTrue(Screens.shows(items, "Noticias · Directo"))
        assertFalse(Screens.shows(items, "Valle Deportes"))
        // The lower-case query still finds Canal Meteo, so the search ignores case, and it hides
        // channels that don't match.
        type(items, "Buscar por nombre", "meteo")
        assertTrue(Screens.shows(items, "Canal Meteo"))
        assertFalse(Screens.shows(items, "Valle Noticias"))
        // Clearing the search first means the item count checked after the reload is not of a
        // filtered list.
        type(items, "Buscar por nombre", "")

        // The count taken before the click is the baseline; the wait needs a further
        // get_live_streams request as well as the full count.
        val asked = streamsAsked("get_live_streams")
        Screens.click(items, "Recargar")
        Screens.waitUntil { streamsAsked("get_live_streams") > asked && Screens.shows(items, "3 elementos") }

        Screens.click(items, "Valle Noticias")
        // A live channel plays from the live path with stream id 101 and its extension. It keeps
        // 101 as its Xtream EPG id and carries no resume key. The session also records the EPG
        // account and the kind.
        val channel = played(items)
        assertEquals("Valle Noticias", channel.name)
        assertEquals(StandIns.provider.baseUrl + "/live/valle/faro2024/101.m3u8", channel.url)
        assertEquals("101", channel.xtreamEpgId)
        assertEquals("valle.noticias", channel.tvgId)
        assertNull(channel.resumeKey)
        assertNotNull(Session.xtreamEpgAccount)
        assertEquals("live", Session.currentContentKind)
    }

    @Test
    fun filmCarriesItsResumeKey() {
        // A vod items screen opens here without a category id, and still lists films.
        val items = start(XtreamItemsActivity::class.java, intent(XtreamItemsActivity::class.java, "vod"))
        Screens.waitUntil { Screens.shows(items, "Risas en Madrid") }
        Screens.click(items, "El último faro")
        // The film uses the movie path with its own container extension. Its resume key is built
        // from the list id, MOVIE and the stream id 301, and it has no EPG id.
        val film = played(items)
        assertEquals(StandIns.provider.baseUrl + "/movie/valle/faro2024/301.mkv", film.url)
        assertEquals(ResumePolicy.key("xt-1", ResumePolicy.Kind.MOVIE, "301"), film.resumeKey)
        assertNull(film.xtreamEpgId)
        assertEquals("vod", Session.currentContentKind)
    }

    @Test
    fun seriesEpisodesBySeasonAndSearch() {
        val items = start(XtreamItemsActivity::class.java, intent(XtreamItemsActivity::class.java, "series"))
        Screens.waitUntil { Screens.shows(items, "Costa Brava") }
        Screens.click(items, "Costa Brava")
        // A series opens its episode screen instead of the player, passing series id 401.
        val next = shadowOf(items).peekNextStartedActivity()
        assertEquals("401", next.getStringExtra("xtream_series_id"))

        val series = follow(items, XtreamSeriesActivity::class.java)
        Screens.waitUntil { Screens.shows(series, "Mar abierto") }
        // The header counts seasons and episodes over the whole series.
        assertTrue(Screens.shows(series, "2 temporadas · 4 episodios"))
        // Each click moves the season button to the next choice and relabels it: from todas to
        // season 1 (only T1 rows, El regreso hidden), then to season 2 (El regreso shown, Llegada
        // hidden), then back to todas after the last season.
        Screens.click(series, "Temporada: todas")
        assertTrue(Screens.shows(series, "T1 · E2   La tormenta"))
        assertFalse(Screens.shows(series, "El regreso"))
        Screens.click(series, "Temporada: 1")
        assertTrue(Screens.shows(series, "El regreso"))
        assertFalse(Screens.shows(series, "Llegada"))
        Screens.click(series, "Temporada: 2")
        assertTrue(Screens.shows(series, "Temporada: todas"))
        // The search works within the current season choice, here all seasons, and Llegada doesn't
        // contain mar.
        type(series, "Buscar episodio", "mar")
        assertFalse(Screens.shows(series, "Llegada"))

        Screens.click(series, "Mar abierto")
        // The queue entry is named series · season and episode · title and plays episode 4022 from
        // the series path. Its resume key uses EPISODE and the episode id, not the series id 401.
        val episode = played(series)
        assertEquals("Costa Brava · T2 E2 · Mar abierto", episode.name)
        assertEquals(StandIns.provider.baseUrl + "/series/valle/faro2024/4022.mp4", episode.url)
        assertEquals(ResumePolicy.key("xt-1", ResumePolicy.Kind.EPISODE, "4022"), episode.resumeKey)
    }

    @Test
    fun landscapeBrowserWithArtwork() {
        // +land turns the same size qualifiers into landscape, where the categories activity shows
        // categories and items together.
        RuntimeEnvironment.setQualifiers("+land")
        val browser = start(XtreamCategoriesActivity::class.java, intent(XtreamCategoriesActivity::class.java, "vod"))
        // The first category opens by itself and its covers come from the provider.
        Screens.waitUntil { Screens.shows(browser, "El último faro") }
        // The second category is listed, but its films are not loaded until it is chosen.
        assertTrue(Screens.shows(browser, "Películas de comedia"))
        assertFalse(Screens.shows(browser, "Risas en Madrid"))
        // This proves the cover for stream 301 was requested from the provider's logo path, not
        // that it was drawn.
        Screens.waitUntil { StandIns.provider.received.any { it.path == "/logo/301.png" } }

        // Choosing another category replaces the items shown, so the first category's film
        // disappears.
        Screens.click(browser, "Películas de comedia")
        Screens.waitUntil { Screens.shows(browser, "Risas en Madrid") }
        assertFalse(Screens.shows(browser, "El último faro"))
        Screens.click(browser, "Risas en Madrid")
        assertEquals(StandIns.provider.baseUrl + "/movie/valle/faro2024/302.mp4", played(browser).url)

        // Back in portrait, a category's grid shows the covers the browser kept.
        RuntimeEnvironment.setQualifiers("+port")
        // A fresh portrait items screen for category 10.
        val items = start(XtreamItemsActivity::class.java,
            intent(XtreamItemsActivity::class.java, "vod").putExtra("xtream_category_id", "10"))
        Screens.waitUntil { Screens.shows(items, "El último faro") }
        // Each ImageView's tag holds the cover address it was bound to. Untagged views are
        // skipped, and the collected list is the failure message.
        val covers = views(items.window.decorView).filterIsInstance<ImageView>().mapNotNull { it.tag }
        assertTrue(covers.toString(), StandIns.provider.baseUrl + "/logo/301.png" in covers)
    }

    @Test
    fun providerRefusalsAreShown() {
        // Two accounts the provider refuses for different reasons, a wrong password and an expired
        // user, replace the licensed list.
        StandIns.licensed(
            StandIns.xtream("xt-bad", password = "x"),
            StandIns.xtream("xt-old").copy(username = "caducado", password = "viejo"),
        )
        // Each list opens the live categories screen in turn. Its refusal must appear as its own
        // message, and no category may be listed.
        for ((id, message) in listOf(
            "xt-bad" to "El proveedor rechazó el usuario o la contraseña de Xtream",
            "xt-old" to "La cuenta Xtream ha caducado según el proveedor",
        )) {
            val screen = start(XtreamCategoriesActivity::class.java,
                intent(XtreamCategoriesActivity::class.java, "live").putExtra("playlist_id", id))
            Screens.waitUntil { Screens.shows(screen, message) }
            assertFalse(Screens.shows(screen, "Noticias"))
        }
    }
}
