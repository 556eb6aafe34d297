package com.valrovia.testing

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.valrovia.stubs.ApiStandIn
import com.valrovia.stubs.ProviderStandIn
import com.valrovia.tv.data.AppPrefs
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.PlaylistType
import com.valrovia.tv.data.Session
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stand-in servers, started once per test sandbox; the app's process trusts the API's certificate. */
object StandIns {
    val api: ApiStandIn by lazy { ApiStandIn().start().also { ApiStandIn.trustOnThisDevice() } }
    val provider: ProviderStandIn by lazy { ProviderStandIn().start() }

    /** Points the app's api_base_url setting at the API stand-in, as a user would in the settings. */
    fun useApi(ctx: Context = RuntimeEnvironment.getApplication()) = AppPrefs(ctx).setApiBaseUrl(api.baseUrl)

    /** Playlists as a licensed device would have them (the licence stand-in never grants one). */
    fun m3u(id: String = "m3u-1", epg: Boolean = true) = Playlist(
        id = id, name = "Lista Valle", type = PlaylistType.M3U, url = provider.baseUrl + "/list.m3u",
        epgUrl = if (epg) provider.baseUrl + "/guide.xml" else null, server = null, username = null, password = null,
    )

    fun xtream(id: String = "xt-1", password: String = "faro2024") = Playlist(
        id = id, name = "Valle Xtream", type = PlaylistType.XTREAM, url = null, epgUrl = null,
        server = provider.baseUrl, username = "valle", password = password,
    )

    fun licensed(vararg lists: Playlist) {
        Session.playlists = lists.toList()
    }

    fun reset() {
        Session.playlists = emptyList(); Session.guideChannels = null; Session.epgCache = null
        Session.playQueue = emptyList(); Session.currentContentKind = null
        Session.xtreamEpgAccount = null; Session.multiViewCatalog = null
    }
}

/** Reading and using a screen as a person would. */
object Screens {
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(a: Activity): List<String> = texts(a.window.decorView)

    fun shows(a: Activity, text: String) = texts(a).any { it.contains(text) }

    fun find(v: View, text: String): TextView? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString().contains(text) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Clicks the view showing [text], or its nearest clickable parent; a tap on a list row goes to its list. */
    fun click(root: View, text: String) {
        var v: View? = find(root, text) ?: fail("no \"$text\" in ${texts(root)}").let { return }
        while (v != null && !v.isClickable) {
            val list = v.parent as? AdapterView<*>
            if (list != null) {
                val pos = list.getPositionForView(v)
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos))
                idle()
                return
            }
            v = v.parent as? View
        }
        v!!.performClick()
        idle()
    }

    fun click(a: Activity, text: String) = click(a.window.decorView, text)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds: background work posts its results there. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(20)
        }
    }
}
