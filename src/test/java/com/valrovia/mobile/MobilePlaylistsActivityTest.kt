/*
 * Robolectric tests for the phone's playlist manager. start saves the API address, puts an M3U and
 * an Xtream list in Session, builds the screen and waits for the licence error; the API refuses,
 * and the screen still lists the lists from Session. card climbs from a list's name to its card,
 * so actions are clicked inside the right card. more opens that card's panel, a separate dialog,
 * and clicks an action in it. The tests cover the active marker, add, open, edit, open as M3U, and
 * a delete the API refuses.
 */
package com.valrovia.mobile

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.valrovia.testing.Screens
import com.valrovia.testing.StandIns
import com.valrovia.tv.ChannelsActivity
import com.valrovia.tv.PlaylistEditActivity
import com.valrovia.tv.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MobilePlaylistsActivityTest {

    @Before
    fun setUp() = StandIns.reset()

    private fun start(): MobilePlaylistsActivity {
        StandIns.useApi()
        StandIns.licensed(StandIns.m3u(), StandIns.xtream())
        val screen = Robolectric.buildActivity(MobilePlaylistsActivity::class.java).setup().get()
        Screens.waitUntil { Screens.shows(screen, "Necesitas una licencia activa") }
        return screen
    }

    /** The card of the list called [name]: the nearest parent that also holds its buttons. */
    private fun card(screen: MobilePlaylistsActivity, name: String): View {
        var v: View = Screens.find(screen.window.decorView, name)!!
        // Screens.find searches the whole subtree, so the climb stops at the first ancestor
        // holding any "Más" text. With one such button per card, that ancestor is the card itself.
        while (Screens.find(v, "Más") == null) v = v.parent as View
        return v
    }

    /** Opens the "⋯ Más" panel of [name] and chooses [action] in it. */
    private fun MobilePlaylistsActivity.more(name: String, action: String) {
        Screens.click(card(this, name), "Más")
        // The panel is its own dialog window, so the click searches that window's decor view, not
        // the activity's.
        Screens.click(ShadowDialog.getLatestDialog().window!!.decorView, action)
    }

    /**
     * Each call consumes the next recorded intent, so each check sees only the intent its own
     * click started.
     */
    private fun MobilePlaylistsActivity.started(): Intent = shadowOf(this).nextStartedActivity

    @Test
    fun listsThePlaylistsBehindTheRefusalAndOffersTheirActions() {
        val screen = start()
        assertTrue(StandIns.api.received.any { it.method == "GET" && it.path.endsWith("/v1/device/playlists") })
        assertTrue(Screens.shows(screen, "Lista Valle"))
        assertTrue(Screens.shows(screen, "M3U  ·  con guía EPG"))
        assertTrue(Screens.shows(screen, "Valle Xtream"))
        // The "★ Activa" marker is searched for inside one card only, so the check shows which
        // list is the active one.
        assertTrue(Screens.find(card(screen, "Lista Valle"), "★ Activa") != null)

        Screens.click(screen, "Añadir lista")
        screen.started().let {
            assertEquals(PlaylistEditActivity::class.java.name, it.component!!.className)
            // No playlist_id extra means the edit screen opens to add a new list.
            assertNull(it.getStringExtra("playlist_id"))
        }
        // Opening a list makes it the active one.
        Screens.click(card(screen, "Valle Xtream"), "Abrir")
        screen.started().let {
            assertEquals(MobileLibraryActivity::class.java.name, it.component!!.className)
            assertEquals("xt-1", it.getStringExtra("playlist_id"))
            // An Xtream list opens in the library on its live kind, not in ChannelsActivity.
            assertEquals("live", it.getStringExtra("xtream_kind"))
        }
        assertEquals("xt-1", savedDefaultId(screen))
        // Clicking the M3U card's name also opens the list, here in ChannelsActivity.
        Screens.click(screen, "Lista Valle")
        screen.started().let {
            assertEquals(ChannelsActivity::class.java.name, it.component!!.className)
            assertEquals("m3u-1", it.getStringExtra("playlist_id"))
        }

        screen.more("Valle Xtream", "Usar como lista activa")
        assertEquals("xt-1", savedDefaultId(screen))
        assertTrue(Screens.find(card(screen, "Valle Xtream"), "★ Activa") != null)
        // Only one card carries the marker at a time: setting the Xtream list active removes it
        // from the M3U card.
        assertNull(Screens.find(card(screen, "Lista Valle"), "★ Activa"))

        screen.more("Valle Xtream", "Editar")
        screen.started().let {
            assertEquals(PlaylistEditActivity::class.java.name, it.component!!.className)
            assertEquals("xt-1", it.getStringExtra("playlist_id"))
        }
        // "Abrir como lista M3U" opens the Xtream list's id in the M3U channel screen.
        screen.more("Valle Xtream", "Abrir como lista M3U")
        screen.started().let {
            assertEquals(ChannelsActivity::class.java.name, it.component!!.className)
            assertEquals("xt-1", it.getStringExtra("playlist_id"))
        }
    }

    @Test
    fun deleteRefusedByTheApiKeepsTheListAndItsLocalData() {
        val screen = start()
        // Guide data tied to m3u-1 is stored first, so the test can see whether the refused delete
        // cleared it.
        Session.guideChannels = "m3u-1" to emptyList()
        screen.more("Lista Valle", "Eliminar")
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("¿Eliminar «Lista Valle»?", shadowOf(confirm).title.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // idle runs what the confirm click posted to the main looper before the waits begin.
        Screens.idle()
        // The DELETE is sent in the background, so the test waits until StandIns.api has recorded
        // it.
        Screens.waitUntil { StandIns.api.received.any { it.method == "DELETE" && it.path.endsWith("/v1/device/playlists/m3u-1") } }
        // The test also waits for the "Eliminando" progress text to disappear, so the assertions
        // below see the final state.
        Screens.waitUntil { Screens.shows(screen, "Necesitas una licencia activa") && !Screens.shows(screen, "Eliminando") }
        // The 402 stops the delete before any local cleanup; the card stays and the panel offers the account.
        assertEquals("m3u-1", Session.guideChannels!!.first)
        // Both lists are still in Session after the refusal.
        assertEquals(2, Session.playlists.size)
        assertTrue(Screens.shows(screen, "Lista Valle"))
        Screens.click(screen, "Abrir Cuenta")
        assertEquals(MobileAccountActivity::class.java.name, screen.started().component!!.className)
    }
}
