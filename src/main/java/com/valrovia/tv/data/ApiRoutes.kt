/*
 * Holds the paths that request appends to the configured base URL, including one built from a
 * playlist id.
 */
package com.valrovia.tv.data

import java.net.URLEncoder

/**
 * Rutas del contrato `/v1` usadas por la app.
 */
object ApiRoutes {
    const val REGISTER = "/v1/devices/register"
    const val LICENSE = "/v1/device/license"
    const val PLAYLISTS = "/v1/device/playlists"
    const val PAIRING_CODE = "/v1/device/pairing-code"
    const val WALLPAPER = "/v1/device/wallpaper"

    /**
     * The id is URL-encoded so characters like / or ? cannot change the path.
     */
    fun playlist(id: String): String =
        "/v1/device/playlists/" + URLEncoder.encode(id, "UTF-8")
}
