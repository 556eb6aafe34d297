/*
 * Tests the playlist add and edit form with Robolectric. field() finds inputs by hint prefix,
 * hidden or not, and "Guardar" runs the form's checks before anything is sent. Each test notes
 * StandIns.api's received size first, so only this test's requests are counted. The API refuses
 * saves with the licence message, so the tests check the JSON body that was sent and that the form
 * stays open.
 */
package com.valrovia.tv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import com.valrovia.testing.Screens
import com.valrovia.testing.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** T12 Playlist editor. */
@RunWith(RobolectricTestRunner::class)
class PlaylistEditActivityTest {
    /**
     * The text shown when the API refuses for want of a licence.
     */
    private val refusal = "Hace falta una licencia activa"

    @Before
    fun setUp() {
        StandIns.reset()
        // Every test in this class points the app at StandIns.api before the form is built.
        StandIns.useApi()
    }

    @Test
    fun createM3uSendsTheFormAndShowsTheRefusal() {
        val a = Robolectric.buildActivity(PlaylistEditActivity::class.java).setup().get()
        assertTrue(Screens.shows(a, "Añadir lista"))
        val before = StandIns.api.received.size

        // The name has spaces around it; the body below shows them trimmed.
        field(a, "Nombre").setText("  Lista Valle ")
        field(a, "URL M3U").setText(StandIns.provider.baseUrl + "/list.m3u")
        Screens.click(a, "Guardar")
        Screens.waitUntil { Screens.shows(a, refusal) }

        // single() requires exactly one POST to the playlists path since `before`.
        val post = StandIns.api.received.drop(before).single { it.method == "POST" && it.path.endsWith("/v1/device/playlists") }
        val body = JSONObject(post.body)
        assertEquals("Lista Valle", body.getString("name"))
        assertEquals("m3u", body.getString("type"))
        assertEquals(StandIns.provider.baseUrl + "/list.m3u", body.getString("url"))
        // An empty EPG field is sent as a JSON null, not left out of the body.
        assertTrue(body.has("epgUrl") && body.isNull("epgUrl"))
        // The refused save stays on the form, ready to try again.
        assertFalse(a.isFinishing)
        // The button is enabled again after the refusal.
        assertTrue(Screens.find(a.window.decorView, "Guardar")!!.isEnabled)
    }

    @Test
    fun createXtreamSendsOnlyItsFields() {
        val a = Robolectric.buildActivity(PlaylistEditActivity::class.java).setup().get()
        val before = StandIns.api.received.size

        Screens.click(a, "Xtream Codes")
        // Choosing Xtream Codes hides the M3U field. field() still finds it because it does not
        // check visibility.
        assertEquals(View.GONE, field(a, "URL M3U").visibility)
        field(a, "Nombre").setText("Valle Xtream")
        field(a, "Servidor").setText(StandIns.provider.baseUrl + "/")
        field(a, "Usuario").setText(" valle ")
        field(a, "Contraseña").setText("faro2024")
        Screens.click(a, "Guardar")
        Screens.waitUntil { Screens.shows(a, refusal) }

        val body = JSONObject(StandIns.api.received.drop(before).single { it.path.endsWith("/v1/device/playlists") }.body)
        assertEquals("xtream", body.getString("type"))
        // The trailing slash of the server address is dropped before sending.
        assertEquals(StandIns.provider.baseUrl, body.getString("serverUrl"))
        // The user is trimmed; the password is sent as typed.
        assertEquals("valle", body.getString("username"))
        assertEquals("faro2024", body.getString("password"))
        // An Xtream body has no M3U "url" key.
        assertFalse(body.has("url"))
    }

    @Test
    fun theFormChecksItsFieldsBeforeSending() {
        val a = Robolectric.buildActivity(PlaylistEditActivity::class.java).setup().get()
        val before = StandIns.api.received.size
        // Each tap of "Guardar" must show the expected message. On failure the assertion prints
        // every text on screen.
        fun save(expected: String) {
            Screens.click(a, "Guardar")
            assertTrue(Screens.texts(a).toString(), Screens.shows(a, expected))
        }

        // The checks run in this order: name, M3U URL scheme, then the EPG URL, checked only once
        // it is filled in. A javascript: address fails the scheme check.
        save("Indica un nombre")
        field(a, "Nombre").setText("Lista Valle")
        field(a, "URL M3U").setText("javascript:alert(1)")
        save("La URL M3U debe empezar por http:// o https://")
        field(a, "URL M3U").setText("https://lista.example/list.m3u")
        field(a, "URL EPG").setText("guia.example/guide.xml")
        save("La URL EPG debe empezar por http:// o https://")

        // With Xtream chosen, the M3U fields no longer count and the server is checked first.
        Screens.click(a, "Xtream Codes")
        save("El servidor debe empezar por http:// o https://")
        // The scheme alone is refused: a host must follow it.
        field(a, "Servidor").setText("https://")
        save("El servidor debe empezar por http:// o https://")
        field(a, "Servidor").setText("https://xtream.example")
        save("Indica el usuario")
        field(a, "Usuario").setText("valle")
        // The password is checked last, after the user.
        save("Indica la contraseña")

        // None of the refused saves sent a request.
        assertEquals(before, StandIns.api.received.size)
        Screens.click(a, "Cancelar")
        assertTrue(a.isFinishing)
    }

    @Test
    fun editFillsTheFormAndKeepsAnEmptyPassword() {
        StandIns.licensed(StandIns.m3u(), StandIns.xtream())
        // An id matching no playlist in Session closes the form straight away.
        val gone = Robolectric.buildActivity(PlaylistEditActivity::class.java, edit("borrada")).setup().get()
        assertTrue(gone.isFinishing)

        val a = Robolectric.buildActivity(PlaylistEditActivity::class.java, edit("xt-1")).setup().get()
        assertTrue(Screens.shows(a, "Editar lista"))
        assertTrue((Screens.find(a.window.decorView, "Xtream Codes") as RadioButton).isChecked)
        assertEquals(View.GONE, field(a, "URL M3U").visibility)
        assertEquals("Valle Xtream", field(a, "Nombre").text.toString())
        assertEquals(StandIns.provider.baseUrl, field(a, "Servidor").text.toString())
        assertEquals("valle", field(a, "Usuario").text.toString())
        // In edit mode the password field starts empty, and its hint says an empty field keeps the
        // old one.
        assertEquals("", field(a, "Contraseña (vacío = no cambiar)").text.toString())

        // Saving an edit passes the checks without a password. Its PATCH cannot reach the API
        // stand-in here: the JDK's HttpURLConnection refuses that method.
        Screens.click(a, "Guardar")
        // The wait ends once the "Guardando…" text has gone.
        Screens.waitUntil { !Screens.shows(a, "Guardando…") }
        assertFalse(Screens.shows(a, "Indica la contraseña"))
        // The form does not close after this save.
        assertFalse(a.isFinishing)
    }

    private fun edit(id: String) =
        Intent(RuntimeEnvironment.getApplication(), PlaylistEditActivity::class.java).putExtra("playlist_id", id)

    /** The form's field whose hint starts with [hint], shown or not. */
    private fun field(a: Activity, hint: String): EditText {
        fun walk(v: View): EditText? = when {
            // Matching by prefix lets "Contraseña" find the edit-mode field too. The walk is
            // depth-first, so the first match in layout order wins.
            v is EditText && v.hint?.startsWith(hint) == true -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) }
            else -> null
        }
        // An AssertionError makes a missing field a test failure that names the hint.
        return walk(a.window.decorView) ?: throw AssertionError("no field \"$hint\"")
    }
}
