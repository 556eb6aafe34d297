/*
 * Robolectric tests for the bottom bar. A tab either starts its own screen or sends
 * MobileHomeActivity a route extra with CLEAR_TOP and SINGLE_TOP set, so a running home screen is
 * reused and the route reaches it as a new intent; the home screen then opens the matching screen.
 * tap clicks a tab and returns the started intent, or null when none was started. assertHomeRoute
 * checks the target class, the route and both flags. The tests cover the account screen's tabs,
 * how home follows handed routes, the film library without a guide tab, and a TV screen's bar.
 */
package com.valrovia.mobile

import android.app.Activity
import android.content.Intent
import com.valrovia.testing.Screens
import com.valrovia.testing.StandIns
import com.valrovia.tv.ChannelsActivity
import com.valrovia.tv.FavoritesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The bottom bar (NavTab) and the routes MobileHomeActivity takes from it. */
@RunWith(RobolectricTestRunner::class)
class MobileNavTest {
    private val app = RuntimeEnvironment.getApplication()
    private val route = MobileHomeActivity.EXTRA_NAV_ROUTE
    /**
     * The pair of flags a home-route intent must carry; other flags may be set too.
     */
    private val reuse = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

    @Before
    fun setUp() {
        StandIns.reset()
        StandIns.useApi()
    }

    private fun Activity.tap(tab: String): Intent? {
        Screens.click(this, tab)
        return shadowOf(this).nextStartedActivity
    }

    private fun assertHomeRoute(intent: Intent?, expected: String) {
        assertEquals(MobileHomeActivity::class.java.name, intent!!.component!!.className)
        assertEquals(expected, intent.getStringExtra(route))
        // Masking with reuse keeps only these two bits, so the equality holds only when both are
        // set.
        assertEquals(reuse, intent.flags and reuse)
    }

    @Test
    fun tabsStartTheirScreensAndHomeRoutes() {
        val account = Robolectric.buildActivity(MobileAccountActivity::class.java).setup().get()
        Screens.waitUntil { Screens.shows(account, "Sin licencia activa") }
        assertHomeRoute(account.tap("Inicio"), "home")
        assertHomeRoute(account.tap("Guía"), "epg")
        assertHomeRoute(account.tap("Buscar"), "search")
        assertEquals(MobilePlaylistsActivity::class.java.name, account.tap("Listas")!!.component!!.className)
        // The tab of the screen itself starts nothing.
        assertNull(account.tap("Perfil"))
    }

    @Test
    fun homeFollowsTheRoutesItIsHanded() {
        StandIns.licensed(StandIns.m3u())
        val controller = Robolectric.buildActivity(MobileHomeActivity::class.java).setup()
        val home = controller.get()
        Screens.waitUntil { Screens.shows(home, "Sin licencia activa") }
        fun handOver(r: String): Intent? {
            // controller.newIntent delivers the intent to the home screen that is already running,
            // as Android does for a SINGLE_TOP activity at the top of its task.
            controller.newIntent(Intent(app, MobileHomeActivity::class.java).putExtra(route, r).addFlags(reuse))
            Screens.idle()
            return shadowOf(home).nextStartedActivity
        }
        // The "home" route on the home screen starts nothing.
        assertNull(handOver("home"))
        // The "search" route opens the live channel list of the active M3U list.
        handOver("search")!!.let {
            assertEquals(ChannelsActivity::class.java.name, it.component!!.className)
            assertEquals("live", it.getStringExtra("valrovia_content_kind"))
        }
        assertEquals(MobilePlaylistsActivity::class.java.name, handOver("lists")!!.component!!.className)
        assertEquals(MobileAccountActivity::class.java.name, handOver("profile")!!.component!!.className)
    }

    @Test
    fun guideTabIsHiddenWhereTheScreenHasNoGuide() {
        StandIns.licensed(StandIns.xtream())
        val films = Robolectric.buildActivity(
            MobileLibraryActivity::class.java,
            Intent(app, MobileLibraryActivity::class.java).putExtra("playlist_id", "xt-1").putExtra("xtream_kind", "vod"),
        ).setup().get()
        // The tab name is the assertion message, so a failure says which tab is missing.
        for (tab in listOf("Inicio", "Buscar", "Listas", "Perfil")) assertTrue(tab, Screens.shows(films, tab))
        assertFalse(Screens.shows(films, "Guía"))
    }

    @Test
    fun tvScreensInTheMobileAppRouteTheirBarThroughMobileHome() {
        val favourites = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val toHome = favourites.tap("Listas")
        assertHomeRoute(toHome, "lists")
        // MobileHomeActivity, started by that intent, opens the lists.
        val home = Robolectric.buildActivity(MobileHomeActivity::class.java, toHome).setup().get()
        Screens.idle()
        assertEquals(MobilePlaylistsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
