package com.valrovia.tv.ui

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.valrovia.tv.PlayerActivity
import com.valrovia.tv.XtreamSeriesActivity
import com.valrovia.tv.data.Channel
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.PlaylistType
import com.valrovia.tv.data.ResumePolicy
import com.valrovia.tv.data.Session
import com.valrovia.tv.data.XtreamAccount
import com.valrovia.tv.data.XtreamClient
import com.valrovia.tv.data.XtreamException
import com.valrovia.tv.data.XtreamItem
import com.valrovia.tv.data.XtreamKind
import java.util.concurrent.atomic.AtomicBoolean

/** The Xtream playlist named by the intent's "playlist_id", or null when the session lacks it. */
fun sessionXtreamPlaylist(activity: Activity): Playlist? =
    Session.playlist(activity.intent.getStringExtra("playlist_id"))?.takeIf { it.type == PlaylistType.XTREAM }

/** Accounts already accepted by their provider in this process, by playlist and credentials. */
private val authenticated = HashSet<String>()

/** Checks the account with the provider once per process; throws [XtreamException] on refusal. */
fun ensureXtreamAuthenticated(playlist: Playlist, account: XtreamAccount, cancelled: AtomicBoolean) {
    val key = playlist.id + "\n" + account.cacheKey
    if (synchronized(authenticated) { key in authenticated }) return
    XtreamClient.authenticate(account, cancelled)
    synchronized(authenticated) { authenticated.add(key) }
}

/** A series opens its episodes; a live channel or a film plays in a queue of its listing. */
fun openXtreamItem(
    activity: Activity,
    playlist: Playlist,
    account: XtreamAccount?,
    items: List<XtreamItem>,
    position: Int,
    categoryName: String?,
) {
    val item = items.getOrNull(position) ?: return
    if (account == null) return
    if (item.kind == XtreamKind.SERIES) {
        activity.startActivity(Intent(activity, XtreamSeriesActivity::class.java)
            .putExtra("playlist_id", playlist.id)
            .putExtra("xtream_series_id", item.id)
            .putExtra("xtream_series_name", item.name))
        return
    }
    Session.currentContentKind = item.kind.wire
    Session.xtreamEpgAccount = account
    playWindow(activity, items.size, position) { i ->
        val entry = items[i]
        // An item whose URL cannot be built is left out of the queue.
        val url = try { account.urlFor(entry) } catch (e: XtreamException) { return@playWindow null }
        Channel(
            name = entry.name,
            group = categoryName,
            logo = null,
            url = url,
            tvgId = entry.epgChannelId,
            xtreamEpgId = if (entry.kind == XtreamKind.LIVE) entry.id else null,
            resumeKey = if (entry.kind == XtreamKind.VOD) ResumePolicy.key(playlist.id, ResumePolicy.Kind.MOVIE, entry.id) else null,
        )
    }
}

/** Entries queued on each side of the chosen one. */
private const val WINDOW = 100

/**
 * Queues the entries around [position] (those that [build] turns into null are skipped) and plays
 * the chosen one. Nothing happens when the chosen one is null.
 */
fun playWindow(activity: Activity, size: Int, position: Int, build: (Int) -> Channel?) {
    val queue = ArrayList<Channel>()
    var index = -1
    for (i in (position - WINDOW).coerceAtLeast(0)..(position + WINDOW).coerceAtMost(size - 1)) {
        val ch = build(i) ?: continue
        if (i == position) index = queue.size
        queue.add(ch)
    }
    if (index < 0) return
    Session.playQueue = queue
    activity.startActivity(Intent(activity, PlayerActivity::class.java).putExtra("index", index))
}

/** A search field that reports every change of its text. */
fun searchBox(activity: Activity, hint: String, onChange: (String) -> Unit): EditText =
    Ui.input(activity, hint).apply {
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { onChange(s?.toString().orEmpty()) }
        })
    }

/** Image URL per item id of a category's listing, kept per account, kind and category. */
object XtreamArtwork {
    private val cache = HashMap<String, Map<String, String>>()

    private fun key(account: XtreamAccount, kind: XtreamKind, categoryId: String?) =
        account.cacheKey + "\n" + kind.wire + "\n" + categoryId.orEmpty()

    fun cached(account: XtreamAccount, kind: XtreamKind, categoryId: String?): Map<String, String>? =
        synchronized(cache) { cache[key(account, kind, categoryId)] }

    fun load(account: XtreamAccount, kind: XtreamKind, categoryId: String?, cancelled: AtomicBoolean): Map<String, String> {
        val images = XtreamClient.artwork(account, kind, categoryId, cancelled)
        synchronized(cache) { cache[key(account, kind, categoryId)] = images }
        return images
    }
}
