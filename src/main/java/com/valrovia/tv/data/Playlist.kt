package com.valrovia.tv.data

/** Playlist guardada. */
data class Playlist(
    val id: String,
    val name: String,
    val type: PlaylistType,
    val url: String?,
    val epgUrl: String?,
    val server: String?,
    val username: String?,
    val password: String?,
) {
    /** Redacción estricta: ni la URL ni las credenciales aparecen en el texto. */
    override fun toString(): String = "Playlist(id=$id, type=${type.wire})"
}
