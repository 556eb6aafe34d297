/*
 * Robolectric tests for the phone's home screen. The API refuses, so the screen works from the
 * lists that StandIns.licensed puts in Session. start builds the activity, optionally with a route
 * extra, and waits for both the account badge and the licence panel. The opens extension clicks a
 * label and returns the intent that click started. The tests cover tile routing by list type,
 * switching the active list, split screen, the "epg" route with and without a guide, and recovery
 * from an empty API address.
 */
package com.valrovia.mobile

import android.app.AlertDialog
import android.content.Intent
import com.valrovia.testing.Screens
import com.valrovia.testing.StandIns
import com.valrovia.tv.ChannelsActivity
import com.valrovia.tv.FavoritesActivity
import com.valrovia.tv.GuideActivity
import com.valrovia.tv.MultiViewActivity
import com.valrovia.tv.data.AppPrefs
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MobileHomeActivityTest {
    /**
     * The Robolectric application context, used to build intents that carry a route extra.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StandIns.reset()

    private fun start(intent: Intent = Intent(app, MobileHomeActivity::class.java)): MobileHomeActivity {
        val home = Robolectric.buildActivity(MobileHomeActivity::class.java, intent).setup().get()
        // Both texts must be present: the account badge and the licence error. "Necesitas una
        // licencia" also matches the longer "Necesitas una licencia activa" by substring.
        Screens.waitUntil { Screens.shows(home, "Sin licencia activa") && Screens.shows(home, "Necesitas una licencia") }
        return home
    }

    /**
     * Each call reads and consumes the next recorded started intent, so every check sees only the
     * intent its own click caused.
     */
    private fun MobileHomeActivity.opens(text: String): Intent {
        Screens.click(this, text)
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun showsTheLicenceAndTheActiveListAndOpensEachTile() {
        StandIns.useApi()
        StandIns.licensed(StandIns.m3u(), StandIns.xtream())
        val home = start()
        // The licence refuses and the playlists answer 402: the no-licence view, over the session's lists.
        assertTrue(StandIns.api.received.any { it.path.endsWith("/v1/device/playlists") })
        assertTrue(Screens.shows(home, "Lista Valle"))
        // The subtitle joins the list type, the number of lists in Session (2, from the two passed
        // to licensed) and a guide marker.
        assertTrue(Screens.shows(home, "M3U  ·  2 listas  ·  Guía"))

        val live = home.opens("TV en directo")
        assertEquals(ChannelsActivity::class.java.name, live.component!!.className)
        // With the M3U list active, live TV opens ChannelsActivity with the list id and the
        // content kind "live".
        assertEquals("m3u-1", live.getStringExtra("playlist_id"))
        assertEquals("live", live.getStringExtra("valrovia_content_kind"))
        // Films and series come from the Xtream list even while the M3U one is active.
        for ((tile, kind) in listOf("Películas" to "vod", "Series" to "series")) {
            val next = home.opens(tile)
            assertEquals(MobileLibraryActivity::class.java.name, next.component!!.className)
            assertEquals("xt-1", next.getStringExtra("playlist_id"))
            assertEquals(kind, next.getStringExtra("xtream_kind"))
        }
        assertEquals(FavoritesActivity::class.java.name, home.opens("Favoritos").component!!.className)
        assertEquals(MobilePlaylistsActivity::class.java.name, home.opens("Mis listas").component!!.className)
        // The licence badge doubles as the link to the account screen.
        assertEquals(MobileAccountActivity::class.java.name, home.opens("Sin licencia activa").component!!.className)

        // Changing the active list: the single-choice dialog saves it, and live TV then opens it.
        Screens.click(home, "Cambiar ›")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Item 1 is the second entry. The expected id xt-1 shows that the dialog lists the lists
        // in Session order, M3U first and Xtream second.
        shadowOf(dialog).clickOnItem(1)
        Screens.idle()
        assertFalse(dialog.isShowing)
        assertEquals("xt-1", savedDefaultId(home))
        assertTrue(Screens.shows(home, "Valle Xtream"))
        val xtreamLive = home.opens("TV en directo")
        // Once the Xtream list is active, live TV goes through MobileLibraryActivity with the kind
        // "live" instead of ChannelsActivity.
        assertEquals(MobileLibraryActivity::class.java.name, xtreamLive.component!!.className)
        assertEquals("live", xtreamLive.getStringExtra("xtream_kind"))
    }

    @Test
    fun splitScreenOpensOnTheActiveListsChannels() {
        StandIns.useApi()
        StandIns.licensed(StandIns.m3u())
        val home = start()
        Screens.click(home, "Pantalla dividida")
        // The intent is started after background loading, so the test polls with peek, which
        // leaves it recorded, and only then consumes it.
        Screens.waitUntil { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(MultiViewActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // The split-screen channel catalogue is handed over through Session, not in the intent,
        // and the content kind is set to "live" there.
        assertTrue(Session.multiViewCatalog!!.size > 0)
        assertEquals("live", Session.currentContentKind)
    }

    @Test
    fun guideRouteOpensAListThatHasAGuide() {
        StandIns.useApi()
        // With the "epg" route, the first list is skipped because it has no guide address, and the
        // second one opens. Session.guideChannels pairs that list's id with its loaded channels.
        StandIns.licensed(StandIns.m3u("sin-guia", epg = false), StandIns.m3u("con-guia"))
        val home = start(Intent(app, MobileHomeActivity::class.java).putExtra(MobileHomeActivity.EXTRA_NAV_ROUTE, "epg"))
        Screens.waitUntil { shadowOf(home).peekNextStartedActivity() != null }
        val guide = shadowOf(home).nextStartedActivity
        assertEquals(GuideActivity::class.java.name, guide.component!!.className)
        assertEquals("con-guia", guide.getStringExtra("playlist_id"))
        assertEquals("con-guia", Session.guideChannels!!.first)
        assertTrue(Session.guideChannels!!.second.isNotEmpty())
    }

    @Test
    fun guideRouteWithoutAnyGuideExplainsIt() {
        StandIns.useApi()
        StandIns.licensed(StandIns.m3u(epg = false))
        val home = start(Intent(app, MobileHomeActivity::class.java).putExtra(MobileHomeActivity.EXTRA_NAV_ROUTE, "epg"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // When the only list has no guide address, a dialog names that list instead of opening the
        // guide, and its positive button leads to the lists screen.
        assertTrue(shadowOf(dialog).message.toString().contains("«Lista Valle» no tiene dirección de guía EPG"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.idle()
        assertEquals(MobilePlaylistsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun missingApiAddressShowsItsErrorUntilRetryReachesTheApi() {
        AppPrefs(app).setApiBaseUrl("")
        StandIns.licensed(StandIns.m3u())
        // The activity is built directly rather than through start, because start waits for texts
        // that this error state never shows.
        val home = Robolectric.buildActivity(MobileHomeActivity::class.java).setup().get()
        Screens.idle()
        assertTrue(Screens.shows(home, "Falta configurar la conexión"))
        // The missing-address error offers no account action.
        assertFalse(Screens.shows(home, "Abrir Cuenta"))

        // Once the address is set, "Reintentar" reaches the API: the no-licence view and its action.
        StandIns.useApi()
        // The retry click comes after useApi, so the next attempt finds the address saved and
        // reaches the API.
        Screens.click(home, "Reintentar")
        Screens.waitUntil { Screens.shows(home, "Necesitas una licencia activa") }
        assertFalse(Screens.shows(home, "Falta configurar la conexión"))
        assertTrue(Screens.shows(home, "Sin licencia activa"))
        assertEquals(MobileAccountActivity::class.java.name, home.opens("Abrir Cuenta").component!!.className)
    }
}
