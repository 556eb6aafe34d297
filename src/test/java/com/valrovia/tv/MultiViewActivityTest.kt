/*
 * Drives the split-screen screen the way a viewer would, with Robolectric. It opens from the home
 * screen, adds channels through the picker dialog, moves the audio between tiles by taps and
 * CH+/CH−, and uses each tile's options dialog. The helpers share one pattern: a dialog is reached
 * as ShadowDialog's latest, its view tree is flattened by views(), and each action ends with
 * Screens.idle() or a wait so the next check sees settled UI. StandIns.reset() runs before each
 * test, and openFromHome must come first in a test because it sets the API, the licence and the
 * playlist.
 */
package com.valrovia.tv

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.valrovia.testing.Screens
import com.valrovia.testing.StandIns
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MultiViewActivityTest {
    /**
     * onScreen keeps only the texts equal to one of these names, in the order Screens.texts
     * returns them. Its lists therefore show which channels are on screen and in what order.
     */
    private val names = listOf("Valle Noticias", "Canal Meteo", "Valle Cine Clásico", "Valle Deportes", "Estadio Directo")

    @Before
    fun setUp() = StandIns.reset()

    /** Home → "Pantalla dividida" → the split screen it starts, with [list] as the only playlist. */
    private fun openFromHome(list: Playlist): ActivityController<MultiViewActivity> {
        // The API and the licensed playlist are set before MainActivity is built, so the home
        // screen starts with the list already in place.
        StandIns.useApi()
        StandIns.licensed(list)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.click(home, "Pantalla dividida")
        var next: Intent? = null
        // Each read of nextStartedActivity takes the next started intent off Robolectric's list.
        // The loop stops on the first one aimed at MultiViewActivity and keeps it in next.
        Screens.waitUntil { next = shadowOf(home).nextStartedActivity; next?.component?.className == MultiViewActivity::class.java.name }
        // The split screen is built from the very intent home started, so it gets whatever extras
        // home put in.
        return Robolectric.buildActivity(MultiViewActivity::class.java, next).setup()
    }

    /**
     * Throws if no dialog has been shown, since getLatestDialog() is then null.
     */
    private fun panel(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Walks the tree depth-first, with each parent before its children, so the list follows layout
     * order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> all(v: View): List<T> = views(v).filterIsInstance<T>()

    /** Chooses [name] in the open channel picker. */
    private fun pick(name: String) {
        val list = all<ListView>(panel()).single()
        // Matching with startsWith lets a row carry more text after the channel name. If no row
        // matches, first throws and the test fails. getView(it, null, list) builds a new row to
        // read, not the one on screen.
        val pos = (0 until list.adapter.count).first { (list.adapter.getView(it, null, list) as TextView).text.startsWith(name) }
        // Clicking with the row's position and id runs the list's item-click listener as a real
        // selection would.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos))
        Screens.idle()
    }

    /**
     * Uses the screen's "Añadir canal" cell, not the option of the same name in a tile's dialog.
     */
    private fun addByCell(a: Activity, name: String) { Screens.click(a, "Añadir canal"); pick(name) }

    /** Opens the options of the audio tile (a tap on it) and chooses [action]. */
    private fun options(a: Activity, tileName: String, action: String) {
        // The tile is tapped first to open its options dialog; only then can panel() find the
        // action inside it.
        tile(a, tileName).performClick(); Screens.idle()
        Screens.click(panel(), action)
    }

    private fun tile(a: Activity, name: String): View {
        var v: View = Screens.find(a.window.decorView, name) ?: error("no $name in ${Screens.texts(a)}")
        // A tile's name is a text inside it, so the loop climbs from that text to the nearest
        // clickable ancestor, which is the tile itself.
        while (!v.isClickable) v = v.parent as View
        return v
    }

    private fun hasAudio(a: Activity, name: String) = "♪ Audio" in Screens.texts(tile(a, name))

    private fun onScreen(a: Activity) = Screens.texts(a).filter { it in names }

    /**
     * Sends only ACTION_DOWN; the screen is expected to act on the key-down alone.
     */
    private fun key(a: Activity, code: Int) { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); Screens.idle() }

    /**
     * Waits until no "Cargando…" text shows anywhere on the screen, in any tile.
     */
    private fun waitLoaded(a: Activity) = Screens.waitUntil { !Screens.shows(a, "Cargando…") }

    @Test
    fun splitScreenFromHomeAddsChangesRemovesAndMovesTheAudio() {
        // The M3U playlist is the one opened from home here.
        val a = openFromHome(StandIns.m3u()).get()
        addByCell(a, "Valle Noticias")
        Screens.click(a, "Añadir canal")
        // Typing "deportes" filters the picker; the "2 canales" label confirms that two channels
        // match before one of them is chosen.
        all<EditText>(panel()).single().setText("deportes")
        Screens.idle()
        assertTrue(Screens.find(panel(), "2 canales") != null)
        pick("Valle Deportes")
        waitLoaded(a)
        assertEquals(listOf("Valle Noticias", "Valle Deportes"), onScreen(a))
        // The first channel added holds the audio while the second one loads.
        assertTrue(hasAudio(a, "Valle Noticias"))

        // Tapping a tile without the audio moves the audio to it. Tapping the audio tile opens its
        // options, as options() relies on.
        tile(a, "Valle Deportes").performClick(); Screens.idle()
        assertTrue(hasAudio(a, "Valle Deportes"))
        assertFalse(hasAudio(a, "Valle Noticias"))

        // CH+ moves the audio tile to the next channel that is not on screen.
        key(a, KeyEvent.KEYCODE_CHANNEL_UP)
        // Only the audio tile changes channel; Valle Noticias stays as the first tile. Each step
        // skips the channel already showing in the other tile.
        assertEquals(listOf("Valle Noticias", "Estadio Directo"), onScreen(a))
        key(a, KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals(listOf("Valle Noticias", "Canal Meteo"), onScreen(a))
        // CH− steps back to the channel CH+ had left, Estadio Directo.
        key(a, KeyEvent.KEYCODE_CHANNEL_DOWN)
        waitLoaded(a)
        assertEquals(listOf("Valle Noticias", "Estadio Directo"), onScreen(a))

        options(a, "Estadio Directo", "Cambiar canal")
        pick("Valle Cine Clásico")
        waitLoaded(a)
        assertEquals(listOf("Valle Noticias", "Valle Cine Clásico"), onScreen(a))
        // No text starting "Emisión" means no tile shows a stream error.
        assertFalse(Screens.shows(a, "Emisión"))

        options(a, "Valle Cine Clásico", "Ver en pantalla completa")
        // Full screen starts PlayerActivity with a play queue holding only that tile's channel.
        val full = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, full.component?.className)
        assertEquals(listOf("Valle Cine Clásico"), Session.playQueue.map { it.name })

        options(a, "Valle Cine Clásico", "Quitar mosaico")
        // After the audio tile is removed, the one left takes the audio.
        assertEquals(listOf("Valle Noticias"), onScreen(a))
        assertTrue(hasAudio(a, "Valle Noticias"))
    }

    @Test
    fun tileErrorsTheFullGridAndARecreatedScreen() {
        // The controller is kept so the test can recreate the activity later and read the new
        // instance.
        val controller = openFromHome(StandIns.xtream())
        var a: Activity = controller.get()
        // Xtream live streams are HLS; this provider serves Canal Meteo only as .ts.
        addByCell(a, "Canal Meteo")
        // The exact message a tile shows when the provider answers 404.
        val notFound = "Emisión no encontrada (404). Puede haber cambiado el enlace."
        Screens.waitUntil { notFound in Screens.texts(tile(a, "Canal Meteo")) }
        addByCell(a, "Valle Noticias")
        // The options dialog of a tile also offers "Añadir canal", which opens the same picker as
        // the cell.
        options(a, "Canal Meteo", "Añadir canal")
        pick("Valle Cine Clásico")
        addByCell(a, "Estadio Directo")
        waitLoaded(a)
        // Each tile shows its own error: Estadio Directo shows the 403 message, and Valle Cine
        // Clásico plays without one.
        assertTrue(Screens.texts(tile(a, "Estadio Directo")).any { it.startsWith("Emisión bloqueada (403)") })
        assertFalse(Screens.texts(tile(a, "Valle Cine Clásico")).any { it.startsWith("Emisión") })
        // With four tiles the "Añadir canal" cell is no longer shown.
        assertFalse(Screens.shows(a, "Añadir canal"))

        options(a, "Canal Meteo", "Añadir canal")
        // The tile option still answers at four tiles, with a toast naming the limit instead of a
        // picker.
        assertEquals("Máximo de emisiones alcanzado: 4", ShadowToast.getTextOfLatestToast())

        // Key 2 moves the audio to the second tile added, Valle Noticias, as the check after
        // recreation expects.
        key(a, KeyEvent.KEYCODE_2)
        val before = onScreen(a)
        // recreate() destroys the activity and builds a new one. The same channels, their order
        // and the audio tile must come back.
        controller.recreate()
        a = controller.get()
        assertEquals(before, onScreen(a))
        assertTrue(hasAudio(a, "Valle Noticias"))
        // After recreation the failing tile asks for its stream again and shows the same 404
        // message.
        Screens.waitUntil { notFound in Screens.texts(tile(a, "Canal Meteo")) }
    }
}
