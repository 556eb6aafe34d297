/*
 * Robolectric tests for the phone's Xtream library, run at a fixed portrait size of 411×891 dp
 * with one Xtream list in Session pointing at StandIns.provider. library builds the screen with
 * the list id and kind extras. search finds the EditText by its hint anywhere in the view tree,
 * sets its text and runs the looper so the filter applies. The tests check category listing and
 * filtering, the intents for one category and for all, the retry after a refused login, and the
 * landscape layout, where a series opens straight from the library.
 */
package com.valrovia.mobile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.valrovia.testing.Screens
import com.valrovia.testing.StandIns
import com.valrovia.tv.XtreamItemsActivity
import com.valrovia.tv.XtreamSeriesActivity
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
import org.robolectric.annotation.Config

/** M2: the phone's Xtream library: a list's categories for a kind, their filter, opening one, the landscape browser. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MobileLibraryActivityTest {

    @Before
    fun setUp() {
        // Session is cleared first, so nothing left by an earlier test survives, and then the
        // default Xtream list is added.
        StandIns.reset()
        StandIns.licensed(StandIns.xtream())
    }

    private fun library(kind: String, playlistId: String = "xt-1"): MobileLibraryActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MobileLibraryActivity::class.java)
            .putExtra("playlist_id", playlistId).putExtra("xtream_kind", kind)
        return Robolectric.buildActivity(MobileLibraryActivity::class.java, intent).setup().get()
    }

    /**
     * views flattens the tree depth-first and includes hidden views, unlike Screens.texts, which
     * skips any view that is not visible.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun search(a: Activity, text: String) {
        // first throws NoSuchElementException if no EditText carries that hint.
        views(a.window.decorView).filterIsInstance<EditText>().first { it.hint?.toString() == "Buscar categoría" }.setText(text)
        Screens.idle()
    }

    @Test
    fun categoriesFilterAndOpen() {
        val screen = library("vod")
        // The count of 2 covers the action and comedy categories only, not the "Todas las
        // categorías" row shown with them.
        Screens.waitUntil { Screens.shows(screen, "2 categorías de Películas") }
        assertTrue(Screens.shows(screen, "Todas las categorías"))
        assertTrue(Screens.shows(screen, "Películas de acción"))

        // The upper-case query still matches, so the filter ignores case, and while a query is set
        // the all-categories row is hidden.
        search(screen, "COMEDIA")
        assertTrue(Screens.shows(screen, "Películas de comedia"))
        assertFalse(Screens.shows(screen, "Películas de acción"))
        assertFalse(Screens.shows(screen, "Todas las categorías"))
        search(screen, "western")
        // A query with no match shows a message that quotes it.
        assertTrue(Screens.shows(screen, "Ninguna categoría coincide con «western»"))

        search(screen, "comedia")
        Screens.click(screen, "Películas de comedia")
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(XtreamItemsActivity::class.java.name, next.component!!.className)
        assertEquals("xt-1", next.getStringExtra("playlist_id"))
        assertEquals("vod", next.getStringExtra("xtream_kind"))
        // The category's id ("11" for comedy) and its name are passed as string extras, together
        // with the list id and the kind.
        assertEquals("11", next.getStringExtra("xtream_category_id"))
        assertEquals("Películas de comedia", next.getStringExtra("xtream_category_name"))

        search(screen, "")
        Screens.click(screen, "Todas las categorías")
        // The all-categories row opens the same screen with no category id extra.
        assertNull(shadowOf(screen).nextStartedActivity.getStringExtra("xtream_category_id"))
    }

    @Test
    fun refusalOffersRetry() {
        // licensed replaces Session.playlists, so only the list "xt-bad" remains, and the provider
        // rejects its password "x".
        StandIns.licensed(StandIns.xtream("xt-bad", password = "x"))
        val screen = library("live", "xt-bad")
        Screens.waitUntil { Screens.shows(screen, "El proveedor rechazó el usuario o la contraseña de Xtream") }
        assertTrue(Screens.shows(screen, "No se pudo cargar la lista"))
        // The retry is proven by counting provider requests that carry that password before and
        // after the click. The count must grow.
        val asked = StandIns.provider.received.count { it.path.contains("password=x") }
        Screens.click(screen, "Reintentar")
        Screens.waitUntil { StandIns.provider.received.count { it.path.contains("password=x") } > asked }
    }

    @Test
    fun landscapeBrowser() {
        // "+land" adds landscape to the width and height qualifiers from @Config, before the
        // activity is built.
        RuntimeEnvironment.setQualifiers("+land")
        val screen = library("series")
        Screens.waitUntil { Screens.shows(screen, "Costa Brava") }
        assertTrue(Screens.shows(screen, "Series de drama"))
        Screens.click(screen, "Costa Brava")
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(XtreamSeriesActivity::class.java.name, next.component!!.className)
        // The series id "401" comes from the provider's series data.
        assertEquals("401", next.getStringExtra("xtream_series_id"))
    }
}
