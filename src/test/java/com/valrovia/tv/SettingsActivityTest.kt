/*
 * Tests the settings screen with Robolectric: language, preferred audio and subtitles, default
 * playlist, VPN rows, installation ID and the API address row. Choices are made through
 * single-choice alert dialogs by pick(), or a text dialog by enterAddress(), and are then checked
 * in AppPrefs and on a freshly opened screen. With useApi set, the screen's API call is refused
 * with the licence message, so open() waits for that text before any test acts.
 */
package com.valrovia.tv

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import android.widget.EditText
import com.valrovia.testing.Screens
import com.valrovia.testing.StandIns
import com.valrovia.tv.data.AppPrefs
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

/** T13 Settings, with the API address row. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val refusal = "Hace falta una licencia activa"

    @Before
    fun setUp() {
        StandIns.reset()
        StandIns.useApi()
    }

    @Test
    fun choosingALanguageBringsTheScreenBackTranslated() {
        // The controller is kept because a language change replaces the activity, and screen.get()
        // then returns the new one.
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        Screens.waitUntil { Screens.shows(screen.get(), refusal) }

        // Each triple gives the language button's label in the current language, the language to
        // pick and texts expected afterwards. The steps chain: Spanish to English, to Portuguese,
        // to Italian.
        listOf(
            Triple("Idioma · Español", "English", listOf("⚙  Settings", "Language · English", "Preferred audio · Automatic",
                "Android VPN settings", "OndaVeo does not create its own VPN tunnel", "Installation ID: ", "Profile")),
            Triple("Language · English", "Português", listOf("⚙  Definições", "Idioma · Português", "Áudio preferido", "ID de instalação: ")),
            Triple("Idioma · Português", "Italiano", listOf("⚙  Impostazioni", "Lingua · Italiano", "Audio preferito", "ID installazione: ")),
        ).forEach { (button, language, shown) ->
            val before = screen.get()
            Screens.click(before, button)
            pick(language)
            val after = screen.get()
            // A new instance shows the screen was recreated, not relabelled in place.
            assertTrue(after !== before)
            Screens.waitUntil { Screens.shows(after, refusal) }
            shown.forEach { assertTrue("$it in ${Screens.texts(after)}", Screens.shows(after, it)) }
        }
        // The last choice, Italian, is stored as "it".
        assertEquals("it", AppPrefs(app).language)
    }

    @Test
    fun audioAndSubtitlePreferencesAreKept() {
        val a = open()
        Screens.click(a, "Audio preferido · Automático")
        pick("English")
        Screens.click(a, "Subtítulos preferidos · Automático")
        // "Desactivados" is the second item, at index 1, of the subtitles dialog.
        assertEquals("Desactivados", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items[1])
        pick("Desactivados")

        // The choices are stored as codes: "en" for English audio and "off" for no subtitles.
        assertEquals("en", AppPrefs(app).preferredAudio)
        assertEquals("off", AppPrefs(app).preferredSubtitles)
        // A newly opened screen shows the saved choices, so they were persisted.
        val again = open()
        assertTrue(Screens.shows(again, "Audio preferido · English"))
        assertTrue(Screens.shows(again, "Subtítulos preferidos · Desactivados"))
    }

    @Test
    fun defaultPlaylistIsChosenFromTheLoadedLists() {
        val empty = open()
        // Without lists there is nothing to choose from.
        Screens.click(empty, "Lista predeterminada")
        // With no lists in Session, the row shows this advice instead of a picker.
        assertTrue(Screens.shows(empty, "Añade primero una lista."))

        // A licensed device's lists in Session; the refused reload keeps them.
        StandIns.licensed(StandIns.m3u(), StandIns.xtream())
        val a = open()
        Screens.click(a, "Lista predeterminada")
        // Picker items read "name · type".
        pick("Valle Xtream · Xtream Codes")
        // Mode 0 is MODE_PRIVATE; the key is the one the playlists screen writes.
        assertEquals("xt-1", app.getSharedPreferences("valrovia_selection", 0).getString("default_playlist", null))
        assertTrue(Screens.shows(a, "★ Lista predeterminada: Valle Xtream"))
    }

    @Test
    fun vpnAppsVpnSettingsAndInstallationId() {
        val pm = shadowOf(app.packageManager)
        // A launcher activity is registered for a VPN app's package, so the screen finds that app
        // installed.
        val surfshark = ComponentName("com.surfshark.vpnclient.android", "com.surfshark.vpnclient.android.Main")
        pm.addActivityIfNotPresent(surfshark)
        pm.addIntentFilterForActivity(surfshark, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val a = open()

        Screens.click(a, "Surfshark")
        // For an installed app, the row starts that app's launcher activity.
        assertEquals(surfshark, shadowOf(a).nextStartedActivity.component)
        Screens.click(a, "NordVPN")
        // For an app that is not installed, the row opens its store page with ACTION_VIEW.
        val store = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.nordvpn.android"), store.data)
        // No store on the device: the advice instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        Screens.click(a, "NordVPN")
        assertTrue(Screens.shows(a, "Instala la VPN desde la tienda de aplicaciones del dispositivo."))
        // Nor VPN settings: the screen stays with the advice.
        Screens.click(a, "Ajustes VPN de Android")
        assertTrue(Screens.shows(a, "Instala la VPN desde la tienda de aplicaciones del dispositivo."))
        // Turned off again, so the next tap starts its intent normally.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)

        Screens.click(a, "Ajustes VPN de Android")
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(a).nextStartedActivity.action)
        val id = AppPrefs(app).installationId()
        // Only the first 8 characters of the installation ID show, then an ellipsis, never the
        // whole ID.
        assertTrue(Screens.shows(a, "Identificador de instalación: ${id.take(8)}…"))
        assertFalse(Screens.shows(a, id))
    }

    @Test
    fun apiAddressIsSetInItsRowAndTheHomeRegistersThere() {
        // The address is set to "" so the screen opens asking for the API URL, with "—" in its
        // row.
        AppPrefs(app).setApiBaseUrl("")
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Screens.waitUntil { Screens.shows(a, "Configura la URL HTTPS de la API en Ajustes") }

        Screens.click(a, "URL de la API · —")
        enterAddress(StandIns.api.baseUrl.replace("https://", "http://"))
        assertTrue(Screens.shows(a, "La URL de la API debe usar HTTPS"))
        assertEquals(null, AppPrefs(app).apiBaseUrl)

        Screens.click(a, "URL de la API · —")
        enterAddress(StandIns.api.baseUrl + "/")
        // A trailing slash is dropped before the address is stored and shown.
        assertEquals(StandIns.api.baseUrl, AppPrefs(app).apiBaseUrl)
        assertTrue(Screens.shows(a, "URL de la API · ${StandIns.api.baseUrl}"))

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The home screen then registers the device at the stored address, and the body includes
        // the installation ID.
        Screens.waitUntil { Screens.shows(home, "Sin licencia activa") }
        val installation = AppPrefs(app).installationId()
        assertTrue(StandIns.api.received.any { it.path.endsWith("/v1/devices/register") && installation in it.body })
    }

    private fun open(): Activity {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Screens.waitUntil { Screens.shows(a, refusal) }
        return a
    }

    /** Types [address] into the open address dialog and saves it. */
    private fun enterAddress(address: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(address)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle()
    }

    /** Chooses [item] in the open single-choice dialog. */
    private fun pick(item: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Items are compared as strings. On failure the assertion prints them all.
        val items = shadowOf(dialog).items.map { it.toString() }
        assertTrue("$item in $items", item in items)
        // The item is chosen by its index in the dialog.
        shadowOf(dialog).clickOnItem(items.indexOf(item))
        Screens.idle()
    }
}
