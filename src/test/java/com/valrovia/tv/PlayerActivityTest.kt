/*
 * Tests the full-screen player with Robolectric. Each test fills Session.playQueue and starts
 * PlayerActivity with an "index" extra, as the screens that play something do. It then checks what
 * StandIns.provider received (paths and headers), the messages on screen, the keys, the resume
 * dialog and the now/next guide. Tests note the provider's received size as `since` before
 * opening, so requests() ignores earlier traffic such as loading the playlist.
 */
package com.valrovia.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import com.valrovia.stubs.ProviderStandIn
import com.valrovia.testing.Screens
import com.valrovia.testing.StandIns
import com.valrovia.tv.data.Channel
import com.valrovia.tv.data.EpgLoader
import com.valrovia.tv.data.ResumePolicy
import com.valrovia.tv.data.ResumePositions
import com.valrovia.tv.data.Session
import com.valrovia.tv.data.XtreamAccount
import java.time.Duration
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * The player shows this hint with a stream error, so its absence after loading means the
     * stream did not fail.
     */
    private val retryHint = "Toca aquí o pulsa OK para reintentar."

    @Before
    fun setUp() = StandIns.reset()

    /** Starts the player on item [index] of [queue], as the screens that play something do. */
    private fun open(queue: List<Channel>, index: Int = 0): ActivityController<PlayerActivity> {
        // The player reads its queue from Session, so the queue must be set before the activity is
        // built.
        Session.playQueue = queue
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("index", index)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    /** The provider's stream requests for [file] (e.g. "201.ts") from [since] on. */
    private fun requests(file: String, since: Int = 0): List<ProviderStandIn.Received> =
        StandIns.provider.received.drop(since).filter { it.path.substringBefore('?').endsWith("/$file") }

    /**
     * The text after the last slash of the newest request, which keeps a query if there is one.
     */
    private fun lastStream(): String = StandIns.provider.received.last().path.substringAfterLast('/')

    private fun waitLoaded(a: Activity) = Screens.waitUntil { !Screens.shows(a, "Cargando…") }

    /**
     * Also fails the test if the latest alert dialog is not showing. Called twice with no new
     * dialog in between, it returns the same dialog.
     */
    private fun resumePrompt(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog().also { assertTrue(it.isShowing) }

    /**
     * Sends both key-down and key-up, then waits for the main looper to go idle.
     */
    private fun press(a: Activity, key: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        Screens.idle()
    }

    @Test
    fun playsTheChosenChannelWithItsHeadersAndZapsAround() {
        // guideChannels turns the M3U playlist into its live channels, which become the queue.
        val live = EpgLoader.guideChannels(StandIns.m3u())
        val since = StandIns.provider.received.size
        val a = open(live, live.indexOfFirst { it.name == "Valle Deportes" }).get()
        waitLoaded(a)
        assertFalse(Screens.shows(a, retryHint))
        // Exactly one request for 201.ts means it played on the first try. That request carries
        // the user agent the channel itself asks for.
        assertEquals("ValleSport/1.0", requests("201.ts", since).single().headers["user-agent"])

        press(a, KeyEvent.KEYCODE_CHANNEL_UP)
        waitLoaded(a)
        assertFalse(Screens.shows(a, retryHint))
        // The next channel sends its own referer header.
        assertEquals("https://portal.valle.test/", requests("202.ts", since).single().headers["referer"])

        press(a, KeyEvent.KEYCODE_CHANNEL_UP)
        waitLoaded(a)
        // A third CH+ reaches 101.ts, and CH− returns to 202.ts, so zapping follows the queue both
        // ways.
        assertEquals("101.ts", lastStream())
        press(a, KeyEvent.KEYCODE_CHANNEL_DOWN)
        waitLoaded(a)
        assertEquals("202.ts", lastStream())
    }

    @Test
    fun aFailingStreamShowsItsMessageAndOkRetries() {
        val account = XtreamAccount.from(StandIns.xtream())
        // A one-item queue whose VOD address the provider answers with 404, as the message shows.
        val a = open(listOf(Channel("El faro perdido", null, null, account.vodUrl("309", "mp4")))).get()
        val message = "Emisión no encontrada (404). Puede haber cambiado el enlace."
        Screens.waitUntil { Screens.shows(a, message) }
        // A 404 is not retried by itself: one request only.
        assertEquals(1, requests("309.mp4").size)

        // OK (DPAD_CENTER) retries: a second request for 309.mp4, and the same message once that
        // request fails too.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        Screens.waitUntil { requests("309.mp4").size == 2 && Screens.shows(a, message) }
    }

    @Test
    fun a403RetriesOnceWithTheCompatibleAgent() {
        val limited = EpgLoader.guideChannels(StandIns.m3u()).first { it.name == "Valle Cine Clásico" }
        val expired = XtreamAccount.from(StandIns.xtream().copy(username = "caducado", password = "viejo"))
        val film = Channel("Tormenta de arena", null, null, expired.vodUrl("303", "mp4"))
        val since = StandIns.provider.received.size
        val a = open(listOf(limited, film)).get()
        waitLoaded(a)
        assertFalse(Screens.shows(a, retryHint))
        // The order matters. The first try uses the app's own agent, and the single retry after
        // the 403 uses the compatible one.
        val agents = listOf("ValroviaTV-Android", "ExoPlayerLib/2.19.1")
        // Exactly two requests for 103.ts since opening, with these agents in this order. The
        // retry then plays, as no hint shows.
        assertEquals(agents, requests("103.ts", since).map { it.headers["user-agent"] })

        // An account the provider refuses stays refused: one compatible retry, then the message.
        press(a, KeyEvent.KEYCODE_CHANNEL_UP)
        Screens.waitUntil { Screens.shows(a, "Emisión bloqueada (403)") }
        // The film gets the same two requests as the channel, and no third.
        assertEquals(agents, requests("303.mp4", since).map { it.headers["user-agent"] })
    }

    @Test
    fun aLiveHlsStreamFallsBackToTs() {
        val account = XtreamAccount.from(StandIns.xtream())
        val since = StandIns.provider.received.size
        val a = open(listOf(Channel("Canal Meteo", "Noticias", null, account.liveUrl("102")))).get()
        waitLoaded(a)
        assertFalse(Screens.shows(a, retryHint))
        // The HLS address is tried first, then the .ts one. These two paths are the only requests
        // since opening.
        assertEquals(listOf("/live/valle/faro2024/102.m3u8", "/live/valle/faro2024/102.ts"),
            StandIns.provider.received.drop(since).map { it.path })
    }

    @Test
    fun aFilmOffersToContinueWhereItWasLeft() {
        val pl = StandIns.xtream()
        // The film's resume key is built from this playlist's id, the MOVIE kind and the stream id
        // "302".
        StandIns.licensed(pl)
        val key = ResumePolicy.key(pl.id, ResumePolicy.Kind.MOVIE, "302")
        val film = Channel("Risas en Madrid", null, null, XtreamAccount.from(pl).vodUrl("302", "mp4"), resumeKey = key)
        val first = open(listOf(film))
        waitLoaded(first.get())
        // Moves the main looper's clock ahead 95 s while the film plays; destroying the first
        // player then keeps that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(95))
        first.pause().stop().destroy()

        // "Continuar" starts at the point, so leaving at once keeps it.
        val resumed = open(listOf(film))
        // 95 s is shown as minutes:seconds, 1:35.
        assertEquals("Te quedaste en 1:35.", shadowOf(resumePrompt()).message)
        resumePrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitLoaded(resumed.get())
        resumed.pause().stop().destroy()

        val again = open(listOf(film)).get()
        val dialog = resumePrompt()
        assertEquals("Te quedaste en 1:35.", shadowOf(dialog).message)
        // The negative button starts over, so resumeFrom returns null for the key once the new
        // player has loaded.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitLoaded(again)
        assertNull(ResumePositions.resumeFrom(again, key))
    }

    @Test
    fun showsNowAndNextFromTheXtreamShortEpgOrTheM3uGuide() {
        val xtream = StandIns.xtream()
        val m3u = StandIns.m3u()
        StandIns.licensed(m3u, xtream)
        // With this account in Session, the player asks the Xtream short EPG for the current and
        // next programme.
        Session.xtreamEpgAccount = XtreamAccount.from(xtream)
        val xtreamLive = EpgLoader.guideChannels(xtream)
        val first = open(xtreamLive, xtreamLive.indexOfFirst { it.name == "Valle Noticias" })
        Screens.waitUntil { Screens.shows(first.get(), "Informativo matinal") }
        assertTrue(Screens.shows(first.get(), "Debate abierto"))
        first.pause().stop().destroy()

        val m3uLive = EpgLoader.guideChannels(m3u)
        // For the M3U channels, now/next comes from the guide held in Session for this playlist
        // id, with the content kind "live".
        Session.guideChannels = m3u.id to m3uLive
        Session.currentContentKind = "live"
        val a = open(m3uLive, m3uLive.indexOfFirst { it.name == "Valle Deportes" }).get()
        Screens.waitUntil { Screens.shows(a, "Fútbol: Valle - Costa") }
        assertTrue(Screens.shows(a, "Resumen deportivo"))
    }
}
