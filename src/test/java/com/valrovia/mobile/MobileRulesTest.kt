/*
 * Rule checks for MobileLogic and MobileUi.friendly that build no screen. They pin down the
 * licence label for each status string, the fallback when the saved active-list id is missing, the
 * countdown format, and how each exception type and status code maps to a FriendlyError's title,
 * detail and ErrorAction. StandIns.m3u and StandIns.xtream are used only to build Playlist values
 * to compare.
 */
package com.valrovia.mobile

import com.valrovia.testing.StandIns
import com.valrovia.tv.data.ApiException
import com.valrovia.tv.data.EpgException
import com.valrovia.tv.data.PlaylistException
import com.valrovia.tv.data.XtreamException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the mobile screens rest on: MobileLogic and MobileUi.friendly. */
@RunWith(RobolectricTestRunner::class)
class MobileRulesTest {

    @Test
    fun licenseLabelMatchesAnyCaseAndKeepsUnknownStatuses() {
        // Status matching ignores case, so "ANNUAL" and "Lifetime" still map to their labels.
        assertEquals("Anual activa", MobileLogic.licenseLabel("ANNUAL"))
        assertEquals("Prueba activa", MobileLogic.licenseLabel("trial"))
        assertEquals("Vitalicia", MobileLogic.licenseLabel("Lifetime"))
        assertEquals("Activa", MobileLogic.licenseLabel("active"))
        assertEquals("Caducada", MobileLogic.licenseLabel("expired"))
        // An empty status and "inactive" both give the no-licence text, while an unknown status
        // such as "suspendida" is shown as received.
        assertEquals("Sin licencia activa", MobileLogic.licenseLabel(""))
        assertEquals("Sin licencia activa", MobileLogic.licenseLabel("inactive"))
        assertEquals("suspendida", MobileLogic.licenseLabel("suspendida"))
    }

    @Test
    fun pickDefaultFallsBackToTheFirstList() {
        val m3u = StandIns.m3u()
        val xtream = StandIns.xtream()
        // An id that is found returns that list; an unknown or null id returns the first list; an
        // empty list returns null.
        assertEquals(xtream, MobileLogic.pickDefault(listOf(m3u, xtream), "xt-1"))
        assertEquals(m3u, MobileLogic.pickDefault(listOf(m3u, xtream), "borrada"))
        assertEquals(m3u, MobileLogic.pickDefault(listOf(m3u, xtream), null))
        assertNull(MobileLogic.pickDefault(emptyList(), "xt-1"))
    }

    @Test
    fun countdownShowsMinutesAndSecondsUntilNothingIsLeft() {
        // 160 s is 2 × 60 + 40, so it shows "2:40". Seconds are padded to two digits (5 gives
        // "0:05"), minutes are not capped at 59 (3700 s gives "61:40"), and zero or a negative
        // value gives null.
        assertEquals("2:40", MobileLogic.countdown(160))
        assertEquals("0:05", MobileLogic.countdown(5))
        assertEquals("61:40", MobileLogic.countdown(3700))
        assertNull(MobileLogic.countdown(0))
        assertNull(MobileLogic.countdown(-3))
    }

    @Test
    fun apiErrorsMapToTheirTitleAndAction() {
        // ApiException takes a message and a status code, and the helper defaults the message so
        // only the code varies.
        fun api(code: Int, msg: String = "mensaje") = MobileUi.friendly(ApiException(msg, code))
        assertEquals(ErrorAction.ACCOUNT, api(401).action)
        assertEquals("Este móvil aún no está autorizado", api(401).title)
        // 402 and 403 share the licence title and both send the user to the account.
        for (code in listOf(402, 403)) {
            assertEquals("Necesitas una licencia activa", api(code).title)
            assertEquals(ErrorAction.ACCOUNT, api(code).action)
        }
        assertEquals(ErrorAction.PLAYLISTS, api(404).action)
        assertEquals(ErrorAction.RETRY, api(429).action)
        assertEquals("El servicio de OndaVeo no responde", api(503).title)
        // For 503, the detail includes the code in parentheses.
        assertTrue(api(503).detail.contains("(503)"))
        // Code 0 is a connection failure: its message is shown, or a hint when it is blank.
        assertEquals("No hay conexión con OndaVeo", api(0).title)
        assertEquals("mensaje", api(0).detail)
        assertEquals("Comprueba tu conexión Wi\u2011Fi o de datos.", api(0, " ").detail)
        // Any other code shows the API's own message.
        val other = api(418, "Datos raros")
        assertEquals("No se pudo completar la operación", other.title)
        assertEquals("Datos raros", other.detail)
        assertEquals(ErrorAction.RETRY, other.action)
    }

    @Test
    fun otherFailuresMapToProviderGuideMemoryOrGenericErrors() {
        for (e in listOf(PlaylistException("Sin respuesta."), XtreamException("Sin respuesta."))) {
            val f = MobileUi.friendly(e)
            assertEquals("No se pudo cargar la lista", f.title)
            // A provider failure keeps its own message at the start of the detail, followed by a
            // space and more text.
            assertTrue(f.detail.startsWith("Sin respuesta. "))
            assertEquals(ErrorAction.PLAYLISTS, f.action)
        }
        val epg = MobileUi.friendly(EpgException("Guía vacía"))
        assertEquals(FriendlyError("No se pudo cargar la guía", "Guía vacía", ErrorAction.RETRY), epg)
        // OutOfMemoryError is an Error, not an Exception, and still maps to a FriendlyError; it
        // sends the user to the lists rather than offering a retry.
        assertEquals(ErrorAction.PLAYLISTS, MobileUi.friendly(OutOfMemoryError()).action)
        val other = MobileUi.friendly(IllegalStateException("interno"))
        assertEquals("Algo no ha ido bien", other.title)
        assertEquals(ErrorAction.RETRY, other.action)
    }
}
