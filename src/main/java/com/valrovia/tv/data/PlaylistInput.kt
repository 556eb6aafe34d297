package com.valrovia.tv.data

/** Datos de entrada para crear una playlist. */
data class PlaylistInput(
    val name: String,
    val type: PlaylistType,
    val url: String?,
    val epgUrl: String?,
    val server: String?,
    val username: String?,
    val password: String?,
) {
    /** Redacción estricta: nunca volcar URL ni credenciales. */
    override fun toString(): String = "PlaylistInput(type=${type.wire})"
}
