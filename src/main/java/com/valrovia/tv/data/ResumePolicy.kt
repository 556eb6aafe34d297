package com.valrovia.tv.data

/** Claves y formato de los puntos de reanudación de películas y episodios. */
object ResumePolicy {
    enum class Kind { MOVIE, EPISODE }

    /** Empieza por el prefijo de la lista, para que [ResumePositions.removePlaylist] la encuentre. */
    fun key(playlistId: String, kind: Kind, id: String): String =
        playlistPrefix(playlistId) + kind.name.lowercase() + ":" + id

    fun playlistPrefix(playlistId: String): String = Favorites.fingerprint(playlistId) + ":"

    /** "m:ss", o "h:mm:ss" desde una hora. */
    fun formatTime(ms: Long): String {
        val total = ms.coerceAtLeast(0L) / 1000
        val h = total / 3600; val m = total % 3600 / 60; val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }
}
