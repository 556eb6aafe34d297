/*
 * Checks an Xtream playlist's server, username and password once in from, then builds the API,
 * M3U, XMLTV and stream URLs from that root and the stored credentials. Query-string URLs encode
 * the credentials with URLEncoder, while stream URLs put them in path segments with Uri.encode.
 * Stream ids must be 1 to 20 digits. toString hides the credentials.
 */
package com.valrovia.tv.data

import android.net.Uri
import java.net.URLEncoder
import java.util.Locale

/** Cuenta Xtream: construye las URLs de la API, de la lista y de emisión. */
class XtreamAccount private constructor(
    val base: String,
    private val username: String,
    private val password: String,
) {
    companion object {
        const val DEFAULT_EXT = "mp4"
        private val ID = Regex("[0-9]{1,20}")
        private val EXT = Regex("[a-z0-9]{1,10}")
        private val API_SUFFIXES = listOf("/player_api.php", "/get.php", "/xmltv.php")

        fun isValidId(id: String?) = id != null && ID.matches(id)
        fun cleanExt(ext: String?) = ext?.trim()?.lowercase(Locale.ROOT)?.takeIf(EXT::matches)

        private fun q(s: String) = URLEncoder.encode(s, "UTF-8")

        fun from(p: Playlist): XtreamAccount {
            if (p.type != PlaylistType.XTREAM) throw XtreamException("Esta lista no es Xtream")
            val server = p.server?.trim().orEmpty().trimEnd('/')
            val user = p.username.orEmpty()
            val pass = p.password.orEmpty()
            if (server.isEmpty() || user.isEmpty() || pass.isEmpty())
                throw XtreamException("Faltan servidor, usuario o contraseña de Xtream")
            val trimmedApi = API_SUFFIXES.firstOrNull { server.endsWith(it, ignoreCase = true) }
            val root = if (trimmedApi == null) server else server.dropLast(trimmedApi.length).trimEnd('/')
            if (!root.startsWith("https://", true) && !root.startsWith("http://", true))
                throw XtreamException("La dirección Xtream debe empezar por http:// o https://")
            val uri = Uri.parse(root)
            val hasHost = !uri.host.isNullOrBlank()
            // The base must have no user info, query, fragment, whitespace or control characters,
            // so plain appending of "/player_api.php" and the path segments always yields the
            // intended host and path.
            val simpleBase = uri.userInfo == null && uri.query == null && uri.fragment == null &&
                root.none { it.isWhitespace() || it.isISOControl() }
            if (!hasHost || !simpleBase) throw XtreamException("Servidor Xtream no válido")
            return XtreamAccount(root, user, pass)
        }
    }

    /**
     * Computed once, on first use, from base, username and password joined by newlines.
     */
    val cacheKey: String by lazy { Favorites.fingerprint("$base\n$username\n$password") }

    fun apiUrl(action: String?, vararg params: Pair<String, String>): String = buildString {
        append(base).append("/player_api.php?username=").append(q(username))
            .append("&password=").append(q(password))
        if (action != null) append("&action=").append(q(action))
        // Each extra pair goes after the action, with both key and value encoded.
        params.forEach { (k, v) -> append('&').append(q(k)).append('=').append(q(v)) }
    }

    fun m3uUrl() = buildString {
        append(base).append("/get.php?username=").append(q(username))
            .append("&password=").append(q(password))
            .append("&type=m3u_plus&output=m3u8")
    }

    fun xmltvUrl() = base + "/xmltv.php?username=" + q(username) + "&password=" + q(password)

    fun liveUrl(streamId: String) = streamUrl("live", streamId, "m3u8")

    fun vodUrl(streamId: String, ext: String?) = streamUrl("movie", streamId, ext ?: DEFAULT_EXT)

    fun episodeUrl(episodeId: String, ext: String?) = streamUrl("series", episodeId, ext ?: DEFAULT_EXT)

    fun urlFor(item: XtreamItem): String = when (item.kind) {
        XtreamKind.LIVE -> liveUrl(item.id)
        XtreamKind.VOD -> vodUrl(item.id, item.ext)
        // A series has no single stream; the caller must pick an episode and use episodeUrl.
        XtreamKind.SERIES -> throw XtreamException("Abre la serie para elegir un episodio")
    }

    private fun streamUrl(type: String, id: String, ext: String): String {
        if (!isValidId(id)) throw XtreamException("Identificador de emisión no válido")
        // The extension is trimmed and lowercased before the check, so " MKV " becomes "mkv".
        val cleanExt = cleanExt(ext).orEmpty()
        return "$base/$type/${Uri.encode(username)}/${Uri.encode(password)}/${Uri.encode(id)}.$cleanExt"
    }

    override fun toString() = "XtreamAccount(***)"
}
