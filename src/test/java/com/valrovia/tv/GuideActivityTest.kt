/*
 * Opens GuideActivity three ways: from ChannelsActivity's guide key, from the home "Guía" tab with
 * an Xtream list, and directly in landscape with Session.guideChannels already filled. The tests
 * check the now/next rows, the channel panel and Xtream's short-EPG fallback. They also check the
 * landscape filter and refresh, and that "Ver canal" starts PlayerActivity with the channel's
 * position in Session.playQueue. The guide helper checks that an intent targets GuideActivity
 * before building from it. panel returns the latest dialog's views, where a clicked channel or
 * programme shows its panel.
 */
package com.valrovia.tv

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import com.valrovia.testing.Screens
import com.valrovia.testing.StandIns
import com.valrovia.tv.data.EpgLoader
import com.valrovia.tv.data.Favorites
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
import org.robolectric.shadows.ShadowDialog

/** T7: the XMLTV guide of a live list, as a now/next list, a landscape grid and a channel's programme panel. */
@RunWith(RobolectricTestRunner::class)
class GuideActivityTest {
    @Before
    fun setUp() {
        StandIns.reset()
        // Pins of other tests would star the rows.
        Favorites.clear(RuntimeEnvironment.getApplication())
        // A screen tall enough for every row of the five-channel guide.
        RuntimeEnvironment.setQualifiers("h1000dp")
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Checking the class first means a wrong started screen fails here rather than inside the
     * build.
     */
    private fun guide(started: Intent): GuideActivity {
        assertEquals(GuideActivity::class.java.name, started.component?.className)
        return Robolectric.buildActivity(GuideActivity::class.java, started).setup().get()
    }

    /**
     * window!! fails if no dialog has been shown yet.
     */
    private fun panel(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun shows(v: View, text: String) = Screens.find(v, text) != null

    /**
     * Only a key-down is sent, through onKeyDown directly, so the activity acts on the press
     * itself.
     */
    private fun guideKey(a: ChannelsActivity) =
        a.onKeyDown(KeyEvent.KEYCODE_GUIDE, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE))

    @Test
    fun guideKeyOpensNowAndNextThenPlaysTheChannel() {
        // Two lists are licensed; "m3u-2" has the same channels but no EPG address.
        StandIns.licensed(StandIns.m3u(), StandIns.m3u(id = "m3u-2", epg = false))
        val noEpg = Robolectric.buildActivity(ChannelsActivity::class.java,
            Intent(app, ChannelsActivity::class.java).putExtra("playlist_id", "m3u-2")).setup().get()
        Screens.waitUntil { Screens.shows(noEpg, "Noticias   ·   3") }
        guideKey(noEpg)
        // A list without EPG ignores the guide key and starts nothing.
        assertNull(shadowOf(noEpg).nextStartedActivity)

        val channels = Robolectric.buildActivity(ChannelsActivity::class.java,
            Intent(app, ChannelsActivity::class.java).putExtra("playlist_id", "m3u-1")).setup().get()
        Screens.waitUntil { Screens.shows(channels, "Noticias   ·   3") }
        guideKey(channels)
        val a = guide(shadowOf(channels).nextStartedActivity)
        // The rows follow the status line on the next layout pass.
        Screens.waitUntil { Screens.shows(a, "Guía de 3 canales") && Screens.shows(a, "Estadio Directo") }
        val rows = Screens.texts(a)
        val news = rows.indexOf("Valle Noticias   ·   Noticias")
        assertTrue(rows.toString(), news >= 0)
        // Only the prefix and the title are fixed, so whatever the row shows between them may
        // vary.
        assertTrue(rows[news + 1], rows[news + 1].startsWith("Ahora ") && rows[news + 1].endsWith("Informativo matinal"))
        assertTrue(rows[news + 2], rows[news + 2].startsWith("Después ") && rows[news + 2].endsWith("Debate abierto"))
        // A channel with no programmes gets a placeholder row instead of now/next rows.
        assertEquals("Sin datos de guía para este canal", rows[rows.indexOf("Valle Cine Clásico   ·   Noticias") + 1])

        Screens.click(a, "Valle Deportes")
        // Clicking a channel opens a dialog panel with its programmes.
        assertTrue(shows(panel(), "Fútbol: Valle - Costa"))
        Screens.click(panel(), "Ver canal")
        val started = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertEquals("Valle Deportes", Session.playQueue[started.getIntExtra("index", -1)].name)
    }

    @Test
    fun guideTabOnXtreamFallsBackToShortEpgAndPlays() {
        StandIns.useApi()
        StandIns.licensed(StandIns.xtream())
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        Screens.click(home.get(), "Guía")
        // The tab's intent is handed back to the same home through newIntent, which then starts
        // the guide.
        home.newIntent(shadowOf(home.get()).nextStartedActivity)
        var started: Intent? = null
        // also keeps the intent, because nextStartedActivity removes it once read.
        Screens.waitUntil { shadowOf(home.get()).nextStartedActivity?.also { started = it } != null }
        val a = guide(started!!)
        Screens.waitUntil { Screens.shows(a, "Guía de 3 canales") }
        // For an Xtream list, the guide is fetched from the provider's xmltv.php.
        assertTrue(StandIns.provider.received.any { it.path.startsWith("/xmltv.php?") })

        // A channel the XMLTV guide covers does not ask the provider's short EPG.
        val before = StandIns.provider.received.size
        Screens.click(a, "Valle Noticias")
        assertTrue(shows(panel(), "Informativo matinal"))
        Screens.click(panel(), "Cerrar")
        assertFalse(StandIns.provider.received.drop(before).any { it.path.contains("get_short_epg") })

        // Channel 103 has no XMLTV programmes: the panel asks get_short_epg, which has none for it either.
        Screens.click(a, "Valle Cine Clásico")
        val panel = panel()
        Screens.waitUntil { shows(panel, "Sin programación disponible.") }
        // The short EPG request names the channel through stream_id=103.
        assertTrue(StandIns.provider.received.any { it.path.contains("action=get_short_epg") && it.path.contains("stream_id=103") })
        Screens.click(panel, "Ver canal")
        val play = shadowOf(a).nextStartedActivity
        assertEquals("Valle Cine Clásico", Session.playQueue[play.getIntExtra("index", -1)].name)
        // Playing from this panel leaves the Xtream account set in Session.xtreamEpgAccount.
        assertNotNull(Session.xtreamEpgAccount)
    }

    @Test
    fun landscapeGridFiltersRefreshesAndOpensAProgramme() {
        RuntimeEnvironment.setQualifiers("+land")
        val list = StandIns.m3u()
        StandIns.licensed(list)
        // Filling Session.guideChannels for the list's id lets the guide start with no
        // ChannelsActivity before it.
        Session.guideChannels = list.id to EpgLoader.guideChannels(list)
        val a = guide(Intent(app, GuideActivity::class.java).putExtra("playlist_id", list.id))
        // The landscape grid starts filtered to the 3 channels that have guide data.
        Screens.waitUntil { Screens.shows(a, "Mostrando 3 canales") }
        assertFalse(Screens.shows(a, "Valle Cine Clásico"))
        Screens.click(a, "✓ Solo con guía")
        assertTrue(Screens.shows(a, "Mostrando 5 canales"))
        assertTrue(Screens.shows(a, "Valle Cine Clásico"))
        assertTrue(Screens.shows(a, "Todo"))

        val fetches = StandIns.provider.received.count { it.path == "/guide.xml" }
        Screens.click(a, "Actualizar")
        // Refresh must fetch /guide.xml exactly once more and draw the programmes again.
        Screens.waitUntil { StandIns.provider.received.count { it.path == "/guide.xml" } == fetches + 1 && Screens.shows(a, "Debate abierto") }

        // Clicking a programme cell opens a panel with its description and a button that plays its
        // channel.
        Screens.click(a, "Debate abierto")
        assertTrue(shows(panel(), "Tertulia sobre la actualidad."))
        Screens.click(panel(), "Ver canal")
        val started = shadowOf(a).nextStartedActivity
        assertEquals("Valle Noticias", Session.playQueue[started.getIntExtra("index", -1)].name)
    }
}
