package com.valrovia.tv.ui

import android.app.Activity
import android.content.Intent
import com.valrovia.tv.MultiViewActivity
import com.valrovia.tv.data.EpgLoader
import com.valrovia.tv.data.MultiViewCatalog
import com.valrovia.tv.data.MultiViewEntry
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.PlaylistException
import com.valrovia.tv.data.PlaylistType
import com.valrovia.tv.data.Session
import com.valrovia.tv.data.XtreamAccount

/**
 * Multivista lanzada desde la portada: parte del catálogo de directo
 * (`guideChannels`) de [playlist], lo guarda en la sesión y abre el visor.
 * [finished] recibe el resultado de la carga.
 */
fun openHomeMultiView(
    activity: Activity,
    playlist: Playlist,
    finished: (Result<Unit>) -> Unit,
) {
    runAsync(activity, {
        val channels = EpgLoader.guideChannels(playlist)
        // Throwing here makes the empty case a failure, so finished gets an error and the viewer
        // never opens.
        if (channels.isEmpty()) throw PlaylistException("Esta lista no tiene canales en directo.")
        // Only Xtream playlists carry an account. Every other type passes null.
        val account = if (playlist.type == PlaylistType.XTREAM) XtreamAccount.from(playlist) else null
        // Each entry's lambda returns the channel already loaded here.
        MultiViewCatalog(channels.map { ch -> MultiViewEntry(ch.name, ch.group) { ch } }, account)
    }) { result ->
        finished(result.map { })
        // finished is called before this runs. The Session fields are set before the viewer is
        // started.
        result.onSuccess { catalog ->
            Session.multiViewCatalog = catalog
            Session.currentContentKind = "live"
            activity.startActivity(Intent(activity, MultiViewActivity::class.java))
        }
    }
}
