package com.valrovia.tv.data

/**
 * Tipo de origen de una lista. Solo cambia CÓMO se descarga; el destino siempre
 * es el mismo parser M3U de la app.
 */
enum class PlaylistType(val wire: String, val label: String) {
    M3U("m3u", "M3U"),
    XTREAM("xtream", "Xtream Codes");

    companion object {
        /**
         * A null or unknown value falls back to M3U, and matching ignores case.
         */
        fun fromWire(value: String?): PlaylistType =
            entries.firstOrNull { it.wire.equals(value, ignoreCase = true) } ?: M3U
    }
}
