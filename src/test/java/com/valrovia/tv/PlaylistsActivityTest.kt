/*
 * Tests the "My playlists" screen with Robolectric. setUp licenses two playlists, m3u-1 and xt-1,
 * into Session and empties favourites. The API refuses both the reload and the delete with the
 * licence message. The tests check the request sent, that Session, favourites and resume points
 * survive a refusal, and the action panel each list opens. panelClick acts on the latest dialog,
 * and assertStarted takes the next started intent off Robolectric's list.
 */
package com.valrovia.tv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import com.valrovia.testing.Screens
import com.valrovia.testing.StandIns
import com.valrovia.tv.data.Channel
import com.valrovia.tv.data.Favorites
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.ResumePolicy
import com.valrovia.tv.data.ResumePositions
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** T11 My playlists. */
@RunWith(RobolectricTestRunner::class)
class PlaylistsActivityTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val refusal = "Hace falta una licencia activa"

    @Before
    fun setUp() {
        StandIns.reset()
        StandIns.useApi()
        StandIns.licensed(StandIns.m3u(), StandIns.xtream())
        // Favourites are emptied so that Favorites.all in a test holds only what that test added.
        Favorites.clear(app)
    }

    @Test
    fun listsShowTheLicenceRefusal() {
        val before = StandIns.api.received.size
        val a = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
        Screens.waitUntil { Screens.shows(a, refusal) }

        // The screen asked the API for the lists even though it then showed the refusal.
        assertTrue(StandIns.api.received.drop(before).any { it.method == "GET" && it.path.endsWith("/v1/device/playlists") })
        // A refused reload keeps the lists the device already had for the other screens.
        assertEquals(listOf("m3u-1", "xt-1"), Session.playlists.map { it.id })
        Screens.click(a, "Añadir lista")
        assertEquals(PlaylistEditActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun choosingAListMakesItTheDefaultAndOffersItsActions() {
        val a = openWithLists()

        Screens.click(a, "Valle Xtream")
        // Tapping a list saves it as the default before its panel is shown.
        assertEquals("xt-1", defaultPlaylist())
        // An Xtream list offers both browsing by category and opening as an M3U list.
        panelClick("Explorar: Directo, Películas y Series")
        assertStarted(a, XtreamCategoriesActivity::class.java, "xt-1")
        Screens.click(a, "Valle Xtream")
        panelClick("Abrir como lista M3U (get.php)")
        assertStarted(a, ChannelsActivity::class.java, "xt-1")

        Screens.click(a, "Lista Valle")
        assertEquals("m3u-1", defaultPlaylist())
        val panel = Screens.texts(ShadowDialog.getLatestDialog().window!!.decorView)
        // An M3U list's panel has no "Explorar" action.
        assertFalse(panel.any { it.startsWith("Explorar") })
        panelClick("Abrir canales")
        assertStarted(a, ChannelsActivity::class.java, "m3u-1")
        Screens.click(a, "Lista Valle")
        panelClick("Editar")
        assertStarted(a, PlaylistEditActivity::class.java, "m3u-1")
    }

    @Test
    fun aRefusedDeleteShowsTheRefusalAndDropsNothing() {
        val channel = Channel("Valle Uno", "Noticias", null, StandIns.provider.baseUrl + "/live/101.ts")
        Favorites.toggle(app, "m3u-1", channel)
        val resume = ResumePolicy.key("m3u-1", ResumePolicy.Kind.MOVIE, "301")
        // The saved point is 120,000 ms, which the check after the refused delete reads back.
        ResumePositions.save(app, resume, 120_000, 0)
        Session.guideChannels = "m3u-1" to listOf(channel)
        val a = openWithLists()
        val before = StandIns.api.received.size

        Screens.click(a, "Lista Valle")
        panelClick("Eliminar")
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("¿Eliminar «Lista Valle»?", shadowOf(confirm).title)
        // The delete request goes out only after the confirm dialog's positive button.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.waitUntil { Screens.shows(a, refusal) }

        // single() requires exactly one DELETE since `before`.
        val delete = StandIns.api.received.drop(before).single { it.method == "DELETE" }
        assertTrue(delete.path.endsWith("/v1/device/playlists/m3u-1"))
        // After the refusal the favourite, the resume point and the guide held in Session all
        // remain.
        assertTrue(Favorites.all(app).any { it.playlistId == "m3u-1" })
        assertEquals(120_000L, ResumePositions.resumeFrom(app, resume))
        assertEquals("m3u-1", Session.guideChannels?.first)
    }

    @Test
    fun deleteCleanupDropsOnlyThatListsFavouritesAndResumePoints() {
        val url = StandIns.provider.baseUrl + "/live/101.ts"
        Favorites.toggle(app, "m3u-1", Channel("Valle Uno", null, null, url))
        Favorites.toggle(app, "xt-1", Channel("Valle Uno", null, null, url))
        val gone = ResumePolicy.key("m3u-1", ResumePolicy.Kind.EPISODE, "4011")
        val kept = ResumePolicy.key("xt-1", ResumePolicy.Kind.EPISODE, "4011")
        ResumePositions.save(app, gone, 90_000, 0)
        ResumePositions.save(app, kept, 90_000, 0)

        // These are the same cleanup calls, made directly, without the API.
        Favorites.removePlaylist(app, "m3u-1")
        ResumePositions.removePlaylist(app, "m3u-1")

        // The two favourites share name and URL, so only the playlist id tells them apart: just
        // xt-1's remains.
        assertEquals(listOf("xt-1"), Favorites.all(app).map { it.playlistId })
        assertNull(ResumePositions.resumeFrom(app, gone))
        // The same episode id under xt-1 keeps its point.
        assertNotNull(ResumePositions.resumeFrom(app, kept))
    }

    /** The screen with the lists a licensed device has in Session; the refused reload keeps them. */
    private fun openWithLists(): PlaylistsActivity {
        val a = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
        // The reload is refused, so the names on screen come from the lists already in Session.
        Screens.waitUntil { Screens.shows(a, refusal) }
        assertTrue(Screens.shows(a, "Valle Xtream"))
        return a
    }

    private fun panelClick(text: String) = Screens.click(ShadowDialog.getLatestDialog().window!!.decorView, text)

    /**
     * The default list is read from the "valrovia_selection" preferences, key "default_playlist".
     */
    private fun defaultPlaylist() =
        app.getSharedPreferences("valrovia_selection", Context.MODE_PRIVATE).getString("default_playlist", null)

    private fun assertStarted(a: PlaylistsActivity, screen: Class<*>, playlistId: String) {
        val next: Intent = shadowOf(a).nextStartedActivity
        assertEquals(screen.name, next.component?.className)
        // The started screen is told which list to open through the "playlist_id" extra.
        assertEquals(playlistId, next.getStringExtra("playlist_id"))
    }
}
