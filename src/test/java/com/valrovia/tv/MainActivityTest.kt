/*
 * Runs MainActivity with StandIns' API turned on. It covers device registration and licence
 * checks, the pairing code with its QR and countdown, the server wallpaper, and how tiles,
 * bottom-bar tabs and the "epg" route choose a playlist and start the next screen. setUp resets
 * StandIns and calls useApi before every test. The routing tests keep home's controller so later
 * intents can reach the running activity through newIntent. assertStarted removes the next started
 * intent and checks its class and string extras. setDefault writes the default list id that home's
 * routing then follows.
 */
package com.valrovia.tv

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.valrovia.testing.Screens
import com.valrovia.testing.StandIns
import com.valrovia.tv.data.AppPrefs
import com.valrovia.tv.data.Session
import com.valrovia.tv.ui.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Home screen (T1–T4, T14): licence, pairing, wallpaper, sections and the bottom bar's routes. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIns.reset()
        StandIns.useApi()
    }

    /**
     * A null intent leaves Robolectric to build the activity with its default intent.
     */
    private fun home(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * This text appears once the licence answer has arrived.
     */
    private fun waitForLicence(a: Activity) = Screens.waitUntil { Screens.shows(a, "Sin licencia activa") }

    /**
     * When nothing started, the failure message lists the screen's texts; each extra is compared
     * as a string, with its key as the message.
     */
    private fun assertStarted(a: Activity, screen: Class<*>, vararg extras: Pair<String, String>): Intent {
        val next = shadowOf(a).nextStartedActivity
        assertNotNull("nothing started, screen shows ${Screens.texts(a)}", next)
        assertEquals(screen.name, next.component?.className)
        extras.forEach { (key, value) -> assertEquals(key, value, next.getStringExtra(key)) }
        return next
    }

    /**
     * commit writes synchronously, so the next tap sees the new default.
     */
    private fun setDefault(id: String) =
        app.getSharedPreferences("valrovia_selection", Context.MODE_PRIVATE).edit().putString("default_playlist", id).commit()

    /** Taps a dashboard tile (its name also shows in the heading above the grid). */
    private fun tap(a: Activity, tile: String) {
        // first throws if no TextView has exactly this text; the click goes to the label's parent,
        // where the tile's click is handled.
        val label = views(a.window.decorView).first { it is TextView && it.text.toString() == tile }
        (label.parent as View).performClick()
        Screens.idle()
    }

    /** Ui.setAppScreen's column: the page, then the bottom bar. */
    private fun appScreen(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    /**
     * A pre-order walk that returns v and all its descendants.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun homeRegistersOnceKeepsTheTokenEncryptedAndShowsTheLicence() {
        // The controller is kept so the activity can be paused and resumed later.
        val controller = home()
        waitForLicence(controller.get())
        // Back in the foreground: the licence is checked again without a second registration.
        controller.pause().resume()
        val prefs = AppPrefs(app)
        val token = prefs.deviceToken!!
        // A lambda, so each call re-filters the received requests while waiting.
        val licenceGets = { StandIns.api.received.filter { it.path.endsWith("/v1/device/license") && it.headers["authorization"] == "Bearer $token" } }
        // Two licence GETs with the same bearer: one from the first start and one from the resume.
        Screens.waitUntil { licenceGets().size == 2 }
        val installation = prefs.installationId()
        // Registrations are recognised by the installation id in the request body; resuming must
        // not add a second.
        val registrations = StandIns.api.received.filter { it.path.endsWith("/v1/devices/register") && installation in it.body }
        assertEquals(1, registrations.size)
        assertEquals("POST", registrations.single().method)
        assertEquals("GET", licenceGets().first().method)
        // The stand-in answers the licence only for a token it issued; the prefs hold it only encrypted.
        val stored = app.getSharedPreferences("valrovia_prefs", Context.MODE_PRIVATE).all.values.map { it.toString() }
        // No stored preference value contains the raw token text.
        assertTrue(stored.none { token in it })
    }

    @Test
    fun withoutAnApiAddressHomeShowsTheErrorAndFocusesSettings() {
        // An empty API address makes the connection setup fail.
        AppPrefs(app).setApiBaseUrl("")
        // A TV is used with the remote's D-pad, not in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        val controller = home()
        val a = controller.get()
        // Without a connection, the licence line shows a dash.
        assertTrue(Screens.shows(a, "No se pudo configurar la conexión. Revisa tu conexión a Internet."))
        assertTrue(Screens.shows(a, "Licencia: —"))
        // Checked on coming back: before its window shows, Robolectric gives the views a phone's touch mode.
        controller.pause().resume()
        val focused = a.window.decorView.findFocus()
        assertNotNull(focused)
        // Focus lands on the settings button, so a D-pad user can reach it at once.
        assertEquals(listOf("Ajustes"), Screens.texts(focused!!))
        focused.performClick()
        assertStarted(a, SettingsActivity::class.java)
    }

    @Test
    fun pairingShowsTheCodeWithQrAndCountdownRenewsCopiesAndOpensThePortal() {
        val a = home().get()
        waitForLicence(a) // a code is not asked for while the licence check is in flight
        Screens.click(a, "Vincular dispositivo")
        Screens.click(a, "Copiar código")
        // Copying before any code exists only shows a toast.
        assertEquals("Primero solicita un código.", ShadowToast.getTextOfLatestToast())
        // The regex matches 6 to 8 characters from uppercase letters and the digits 2–9.
        val code = Regex("[A-Z2-9]{6,8}")
        // single fails if the screen holds more than one ImageView; the QR stays hidden until a
        // code arrives.
        val qr = views(a.window.decorView).filterIsInstance<ImageView>().single()
        assertTrue(!qr.isShown)

        // The texts are recorded first, so the new code is the one text that was not there before.
        var before = Screens.texts(a).toSet()
        Screens.click(a, "Obtener código")
        Screens.waitUntil { Screens.shows(a, "caduca en") }
        val first = Screens.texts(a).single { it !in before && code.matches(it) }
        // The countdown starts at 10:00, or has already ticked into 9:50–9:59.
        assertTrue(Screens.texts(a).any { Regex(".*caduca en (10:00|9:5\\d)").matches(it) })
        assertTrue(qr.isShown && qr.drawable != null)

        before = Screens.texts(a).toSet()
        Screens.click(a, "Renovar código")
        Screens.waitUntil { Screens.texts(a).any { it !in before && code.matches(it) } }
        val second = Screens.texts(a).single { it !in before && code.matches(it) }
        assertNotEquals(first, second)
        val bearer = "Bearer ${AppPrefs(app).deviceToken}"
        // Two pairing-code requests with the device's bearer: one to get the code and one to renew
        // it.
        assertEquals(2, StandIns.api.received.count { it.path.endsWith("/v1/device/pairing-code") && it.headers["authorization"] == bearer })

        Screens.click(a, "Copiar código")
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clipboard holds the renewed code, not the first one.
        assertEquals(second, clip.getItemAt(0).text.toString())

        Screens.click(a, "Portal web")
        val portal = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, portal.action)
        assertEquals("https", portal.data?.scheme)
        assertTrue(portal.data.toString().contains("/portal"))

        // The countdown runs out: the code greys out and its QR goes.
        shadowOf(a.mainLooper).idleFor(Duration.ofSeconds(601))
        assertTrue(Screens.shows(a, "Código caducado. Pulsa «Renovar código»."))
        assertTrue(!qr.isShown)
    }

    @Test
    fun theServersWallpaperBecomesTheHomeBackground() {
        val a = home().get()
        // The page is the first child of the app screen column, and may be wrapped in a
        // ScrollView.
        var page = appScreen(a).getChildAt(0)
        if (page is ScrollView) page = page.getChildAt(0)
        val aurora = Ui.wallpaperBackground(a, "aurora").colors!!
        // Waits until the page's gradient has the same colours that Ui.wallpaperBackground builds
        // for "aurora".
        Screens.waitUntil { (page.background as? GradientDrawable)?.colors?.contentEquals(aurora) == true }
        assertTrue(StandIns.api.received.any { it.method == "GET" && it.path.endsWith("/v1/device/wallpaper") })
    }

    @Test
    fun sectionsOpenOnTheDefaultPlaylist() {
        StandIns.licensed(StandIns.m3u(), StandIns.xtream())
        val a = home().get()
        // No default yet: the first list, which then becomes the default.
        tap(a, "TV en directo")
        assertStarted(a, ChannelsActivity::class.java, "playlist_id" to "m3u-1", "valrovia_content_kind" to "live")
        // The first tap stored "m3u-1" as the default list.
        assertEquals("m3u-1", app.getSharedPreferences("valrovia_selection", 0).getString("default_playlist", null))
        // Films and series come from the Xtream list when the default is M3U.
        tap(a, "Películas")
        assertStarted(a, XtreamCategoriesActivity::class.java, "playlist_id" to "xt-1", "xtream_kind" to "vod")
        tap(a, "Series")
        assertStarted(a, XtreamCategoriesActivity::class.java, "playlist_id" to "xt-1", "xtream_kind" to "series")
    }

    @Test
    fun theDefaultPlaylistChoiceFallsBackToTheFirstList() {
        StandIns.licensed(StandIns.m3u(), StandIns.xtream())
        setDefault("xt-1")
        val a = home().get()
        tap(a, "TV en directo")
        // With an Xtream default, live TV opens XtreamCategoriesActivity with kind "live" instead
        // of ChannelsActivity.
        assertStarted(a, XtreamCategoriesActivity::class.java, "playlist_id" to "xt-1", "xtream_kind" to "live")
        // A default that is gone falls back to the first list; without Xtream, films stay on the M3U list.
        StandIns.licensed(StandIns.m3u())
        setDefault("gone")
        tap(a, "Películas")
        // Films then open ChannelsActivity with content kind "vod".
        assertStarted(a, ChannelsActivity::class.java, "playlist_id" to "m3u-1", "valrovia_content_kind" to "vod")
    }

    @Test
    fun sectionsWithoutPlaylistsAskTheApiAndShowItsRefusal() {
        val a = home().get()
        waitForLicence(a)
        // No list is licensed, so the tile asks the API for playlists and shows its refusal.
        tap(a, "Series")
        Screens.waitUntil { Screens.shows(a, "Hace falta una licencia activa para consultar las listas.") }
        assertTrue(StandIns.api.received.any { it.method == "GET" && it.path.endsWith("/v1/device/playlists") })
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun bottomBarTabsRouteThroughHome() {
        StandIns.licensed(StandIns.m3u())
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The bar is the second child of the settings screen column, after the page.
        val bar = appScreen(settings).getChildAt(1)
        val home = home()
        val m3u = "playlist_id" to "m3u-1"
        // Each entry gives the tab label, the route extra it sends, the screen home then starts
        // and that screen's expected extras.
        val tabs = listOf(
            Triple("Buscar", "search", ChannelsActivity::class.java) to arrayOf(m3u, "valrovia_content_kind" to "live"),
            Triple("Listas", "lists", PlaylistsActivity::class.java) to emptyArray<Pair<String, String>>(),
            Triple("Perfil", "profile", SettingsActivity::class.java) to emptyArray<Pair<String, String>>(),
            Triple("Guía", "epg", GuideActivity::class.java) to arrayOf(m3u),
        )
        for ((tab, extras) in tabs) {
            val (label, route, screen) = tab
            Screens.click(bar, label)
            // A tab on another screen goes through MainActivity with its route in
            // "valrovia_nav_route".
            val tap = assertStarted(settings, MainActivity::class.java, "valrovia_nav_route" to route)
            val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Masking keeps only the two flags under test, so other flags on the intent do not
            // matter.
            assertEquals(flags, tap.flags and flags)
            home.newIntent(tap)
            // Waits because home may start the screen only after later work on the looper.
            Screens.waitUntil { shadowOf(home.get()).peekNextStartedActivity() != null }
            assertStarted(home.get(), screen, *extras)
        }
        Screens.click(bar, "Inicio")
        home.newIntent(assertStarted(settings, MainActivity::class.java, "valrovia_nav_route" to "home"))
        // The "home" route starts nothing new.
        assertNull(shadowOf(home.get()).nextStartedActivity)
        // Home not yet running: it starts with the route and follows it once set up.
        Screens.click(bar, "Listas")
        // A home built from the route intent follows it once set up.
        val fresh = home(assertStarted(settings, MainActivity::class.java)).get()
        assertStarted(fresh, PlaylistsActivity::class.java)
    }

    @Test
    fun theGuideTabOpensAListWithEpg() {
        // The default list has no EPG: the first list with EPG is opened (its channels already cached).
        StandIns.licensed(StandIns.m3u("plain", epg = false), StandIns.m3u("with-epg"))
        setDefault("plain")
        // An empty channel list cached under "with-epg" counts as cached, so the guide opens
        // without fetching first.
        Session.guideChannels = "with-epg" to emptyList()
        val home = home()
        home.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_NAV_ROUTE, "epg"))
        // The default "plain" has no EPG, so the route picks the first list that has one.
        assertStarted(home.get(), GuideActivity::class.java, "playlist_id" to "with-epg")
        // No list has EPG: the error, and nothing opens.
        StandIns.licensed(StandIns.m3u(epg = false))
        home.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_NAV_ROUTE, "epg"))
        // With no EPG list, home shows the error and starts nothing.
        assertTrue(Screens.shows(home.get(), "No hay una lista con URL EPG."))
        assertNull(shadowOf(home.get()).nextStartedActivity)
    }
}
