/*
 * Tests pinning channels and Xtream items, the FavoritesActivity listing, the MAX_FAVORITES cap,
 * and recovery from a stored value that cannot be read. Favorites keeps its data in preferences
 * and a static cache, so setUp clears both, makes the screen tall and licenses the "m3u-1" and
 * "xt-1" lists. The helpers open the portrait "Noticias" channels, send full key presses,
 * long-press a row through its AdapterView listener, and wait for a toast. Each pin or unpin is
 * confirmed three ways: by its toast, by the "★ " prefix on the row, and by Favorites.all.
 */
package com.valrovia.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import com.valrovia.testing.Screens
import com.valrovia.testing.StandIns
import com.valrovia.tv.data.Channel
import com.valrovia.tv.data.Favorites
import com.valrovia.tv.data.ResumePolicy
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
import org.robolectric.shadows.ShadowToast

/** T6: pinning channels and Xtream items, the favourites screen, and the 500 cap. */
@RunWith(RobolectricTestRunner::class)
class FavoritesActivityTest {
    /**
     * A getter, so each use reads the application Robolectric currently has.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIns.reset()
        // The favourites cache outlives a test's preferences.
        Favorites.clear(app)
        // A screen tall enough for every row.
        RuntimeEnvironment.setQualifiers("h1000dp")
        StandIns.licensed(StandIns.m3u(), StandIns.xtream())
    }

    /** The portrait channel list of the "Noticias" category. */
    private fun newsChannels(): ChannelsActivity {
        // "m3u-1" is the id of StandIns.m3u() as licensed in setUp.
        val a = Robolectric.buildActivity(ChannelsActivity::class.java,
            Intent(app, ChannelsActivity::class.java).putExtra("playlist_id", "m3u-1")).setup().get()
        Screens.waitUntil { Screens.shows(a, "Noticias   ·   3") }
        Screens.click(a, "Noticias   ·   3")
        return a
    }

    /**
     * Sends a key-down and key-up pair, then idles so the resulting toast and redraw can be
     * checked.
     */
    private fun key(a: Activity, code: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        Screens.idle()
    }

    /** Holding OK on the list or grid row showing [text]. */
    private fun longPress(a: Activity, text: String) {
        // !! fails the test at once if no view shows the text.
        var row: View = Screens.find(a.window.decorView, text)!!
        // Climbs from the text view to the row that is a direct child of the list or grid; the
        // cast throws if there is no AdapterView above it.
        while (row.parent !is AdapterView<*>) row = row.parent as View
        val list = row.parent as AdapterView<*>
        val position = list.getPositionForView(row)
        // Calls the listener directly instead of simulating a held key; !! fails if the screen set
        // no long-click listener.
        list.onItemLongClickListener!!.onItemLongClick(list, row, position, list.getItemIdAtPosition(position))
    }

    /**
     * Polls until the latest toast is exactly this text, since the toast may appear only after
     * later work on the looper.
     */
    private fun toast(text: String) = Screens.waitUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun menuBookmarkAndLongPressPinAndUnpinChannels() {
        val a = newsChannels()
        // MENU toggles the pin of the focused row, which is the first row, Valle Noticias.
        key(a, KeyEvent.KEYCODE_MENU)
        toast("★ Añadido a favoritos: Valle Noticias")
        // DPAD_DOWN moves focus to Canal Meteo, and BOOKMARK pins it just as MENU did.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        key(a, KeyEvent.KEYCODE_BOOKMARK)
        toast("★ Añadido a favoritos: Canal Meteo")
        assertTrue(Screens.shows(a, "★ Valle Noticias   ·   Noticias"))
        longPress(a, "★ Canal Meteo")
        toast("Quitado de favoritos: Canal Meteo")
        assertTrue(Screens.shows(a, "★ Valle Noticias"))
        assertFalse(Screens.shows(a, "★ Canal Meteo"))
        // Favorites.all reads the store, so this checks what was saved, not only what the screen
        // shows.
        assertEquals(listOf("Valle Noticias"), Favorites.all(app).map { it.name })
    }

    @Test
    fun landscapeFavouritesEntryKeepsOnlyThePins() {
        RuntimeEnvironment.setQualifiers("+land")
        val a = Robolectric.buildActivity(ChannelsActivity::class.java,
            Intent(app, ChannelsActivity::class.java).putExtra("playlist_id", "m3u-1")).setup().get()
        Screens.waitUntil { Screens.shows(a, "2 categorías · 5 canales") }
        // The "★ Favoritos" entry is absent while nothing is pinned and appears after the first
        // pin.
        assertFalse(Screens.shows(a, "★ Favoritos"))
        longPress(a, "Canal Meteo")
        toast("★ Añadido a favoritos: Canal Meteo")
        Screens.click(a, "★ Favoritos")
        // The favourites entry lists only the pinned channel, which is why Valle Noticias is
        // absent.
        assertTrue(Screens.shows(a, "1 canales"))
        assertFalse(Screens.shows(a, "Valle Noticias"))
        longPress(a, "Canal Meteo")
        toast("Quitado de favoritos: Canal Meteo")
        assertFalse(Screens.shows(a, "Canal Meteo"))
        // Unpinning the last pin leaves the favourites entry open with its empty-category message.
        assertTrue(Screens.shows(a, "No hay canales en esta categoría"))
    }

    @Test
    fun favouritesScreenListsPinsPlaysAndRemovesOne() {
        StandIns.useApi()
        // Opens the "vod" items of Xtream category 10 so that a film can be pinned next to a live
        // channel.
        val films = Robolectric.buildActivity(XtreamItemsActivity::class.java, Intent(app, XtreamItemsActivity::class.java)
            .putExtra("playlist_id", "xt-1").putExtra("xtream_kind", "vod")
            .putExtra("xtream_category_id", "10").putExtra("xtream_category_name", "Películas de acción")).setup().get()
        Screens.waitUntil { Screens.shows(films, "El último faro") }
        longPress(films, "El último faro")
        toast("★ Añadido a favoritos: El último faro")
        longPress(newsChannels(), "Valle Noticias")
        toast("★ Añadido a favoritos: Valle Noticias")

        val a = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        // The FavoritesActivity shows the API's licence refusal, yet the pins made above still
        // list below it.
        Screens.waitUntil { Screens.shows(a, "Hace falta una licencia activa para consultar las listas.") }
        assertTrue(Screens.shows(a, "★ El último faro   ·   Películas de acción"))
        // Each pin shows its source list's name, and an Xtream pin also shows its kind.
        assertTrue(Screens.shows(a, "Lista: Valle Xtream   ·   Xtream Películas"))
        assertTrue(Screens.shows(a, "★ Valle Noticias   ·   Noticias"))
        assertTrue(Screens.shows(a, "Lista: Lista Valle"))

        // The session's lists stand for the account's while the API refuses.
        Screens.click(a, "Valle Noticias")
        Screens.waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val played = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, played.component?.className)
        assertEquals("Valle Noticias", Session.playQueue[played.getIntExtra("index", -1)].name)
        Screens.click(a, "El último faro")
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // A pinned film plays alone, and its queue entry carries the ResumePolicy key built from
        // the list id, MOVIE and item id "301".
        assertEquals(ResumePolicy.key("xt-1", ResumePolicy.Kind.MOVIE, "301"), Session.playQueue.single().resumeKey)

        key(a, KeyEvent.KEYCODE_MENU)
        // MENU opens a dialog for the focused row; item 1 removes that pin, which is El último
        // faro here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        Screens.waitUntil { !Screens.shows(a, "El último faro") }
        // The count line drops to the single remaining pin.
        assertTrue(Screens.shows(a, "1 favoritos"))
        assertEquals(listOf("Valle Noticias"), Favorites.all(app).map { it.name })
    }

    @Test
    fun fullListRefusesANewPinButStillUnpins() {
        val a = newsChannels()
        longPress(a, "Valle Noticias")
        toast("★ Añadido a favoritos: Valle Noticias")
        // Distinct URLs under the list id "otra" make each toggle a new pin, so with the one made
        // above the store holds exactly MAX_FAVORITES.
        repeat(Favorites.MAX_FAVORITES - 1) {
            Favorites.toggle(app, "otra", Channel("Canal $it", null, null, "http://otra.test/$it.ts"))
        }
        longPress(a, "Canal Meteo")
        // The cap refuses the pin with a toast that names 500, and the row gets no star.
        toast("Has alcanzado el máximo de 500 favoritos")
        assertFalse(Screens.shows(a, "★ Canal Meteo"))
        longPress(a, "★ Valle Noticias")
        toast("Quitado de favoritos: Valle Noticias")
        // Unpinning still works at the cap, leaving MAX_FAVORITES - 1 pins.
        assertEquals(Favorites.MAX_FAVORITES - 1, Favorites.all(app).size)
    }

    @Test
    fun unreadableStoreIsReportedAndReplacedByTheNextPin() {
        // commit writes synchronously, so the value is stored before the cache is dropped below.
        app.getSharedPreferences("valrovia_favorites", Context.MODE_PRIVATE).edit()
            .putString("favorites_enc_v1", "v1:AAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit()
        // A new process reads the store again.
        Favorites::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
        val a = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        // The screen reports that the store could not be read and was reset.
        Screens.waitUntil { Screens.shows(a, "No se pudieron leer los favoritos guardados (se restablecieron).") }

        // toggle returns true when it adds a pin, even straight after a failed read.
        assertTrue(Favorites.toggle(app, "m3u-1", Channel("Valle Noticias", "Noticias", null, "http://valle.test/101.ts")))
        assertFalse(Favorites.unreadable)
        // Dropping the cache again forces a read from preferences, which proves the new pin
        // replaced the unreadable value.
        Favorites::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
        assertEquals(listOf("Valle Noticias"), Favorites.all(app).map { it.name })
    }
}
