/*
 * Robolectric tests for the phone's account screen. Each test clears the shared Session state,
 * saves the API address of StandIns.api, builds the activity and pumps the main looper until the
 * no-licence label appears. The first test checks the licence request, the shortened installation
 * id, the pairing-code request, copying to the clipboard, and the portal and settings intents. The
 * second advances the main looper's clock to watch the code count down, expire and start over.
 * requestCode relies on a screen that start has already loaded.
 */
package com.valrovia.mobile

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.valrovia.testing.Screens
import com.valrovia.testing.StandIns
import com.valrovia.tv.SettingsActivity
import com.valrovia.tv.data.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MobileAccountActivityTest {

    @Before
    fun setUp() = StandIns.reset()

    /**
     * useApi runs before buildActivity, so the API address is already saved when setup() creates
     * and resumes the screen and it begins loading.
     */
    private fun start(): MobileAccountActivity {
        StandIns.useApi()
        val screen = Robolectric.buildActivity(MobileAccountActivity::class.java).setup().get()
        Screens.waitUntil { Screens.shows(screen, "Sin licencia activa") }
        return screen
    }

    /** Asks for a pairing code and returns the one the stand-in handed out, as shown. */
    private fun requestCode(screen: MobileAccountActivity): String {
        Screens.click(screen, "Obtener código")
        Screens.waitUntil { Screens.shows(screen, "Renovar código") }
        assertTrue(StandIns.api.received.any { it.method == "POST" && it.path.endsWith("/v1/device/pairing-code") })
        // The code sits right above its hint.
        val texts = Screens.texts(screen)
        // The code is picked by position: it is the text just before the first hint line, in the
        // depth-first order of Screens.texts. If the hint is missing, indexOfFirst gives -1 and
        // the index -2 throws.
        return texts[texts.indexOfFirst { it.startsWith("Introdúcelo en el portal web") } - 1]
    }

    @Test
    fun showsTheLicencePairsWithACodeAndOpensPortalAndSettings() {
        val screen = start()
        assertTrue(StandIns.api.received.any { it.path.endsWith("/v1/device/license") })
        assertTrue(Screens.shows(screen, "Vincula el móvil para activar la licencia de tu cuenta."))
        val id = AppPrefs(screen).installationId()
        // Only the first 8 characters of the id are shown, followed by an ellipsis, and the full
        // id must appear nowhere on the screen.
        assertTrue(Screens.shows(screen, "Identificador de instalación: ${id.take(8)}…"))
        assertFalse(Screens.shows(screen, id))
        // No code yet: nothing to copy.
        assertFalse(Screens.shows(screen, "Copiar código"))

        val code = requestCode(screen)
        // A pairing code is expected to be 6 to 8 characters long, made of upper-case letters and
        // the digits 2 to 9.
        assertTrue(code.matches(Regex("[A-Z2-9]{6,8}")))
        // A fresh code starts at 10:00, that is 600 seconds.
        assertTrue(Screens.shows(screen, "caduca en 10:00"))
        Screens.click(screen, "Copiar código")
        // The !! fails the test if the copy click put nothing on the Robolectric clipboard.
        val clip = (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(code, clip.getItemAt(0).text.toString())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Código copiado"))

        Screens.click(screen, "Portal web")
        // nextStartedActivity consumes the recorded intent, so the settings check below sees only
        // the intent its own click started.
        val portal = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, portal.action)
        assertEquals("https", portal.data!!.scheme)
        Screens.click(screen, "Abrir ajustes")
        assertEquals(SettingsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun theCodeCountsDownUntilItExpires() {
        val screen = start()
        requestCode(screen)
        // idleFor moves the looper's clock on by 21 seconds and runs the ticks due in that time.
        // 600 − 21 = 579 seconds are left, which is 9 minutes 39 seconds, shown as 9:39.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertTrue(Screens.shows(screen, "caduca en 9:39"))
        // Another 600 seconds makes 621 in all, past the 600-second lifetime. The expired message
        // and the new-code button must show, and the copy button must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600))
        assertTrue(Screens.shows(screen, "El código ha caducado. Pide uno nuevo."))
        assertTrue(Screens.shows(screen, "Obtener código nuevo"))
        assertFalse(Screens.shows(screen, "Copiar código"))
        // A new code starts a fresh countdown.
        val next = requestCode(screen)
        assertTrue(Screens.shows(screen, next))
        assertTrue(Screens.shows(screen, "caduca en 10:00"))
    }
}
