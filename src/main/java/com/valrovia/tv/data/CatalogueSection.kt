package com.valrovia.tv.data

enum class CatalogueSection(val wire: String) {
    LIVE("live"),
    MOVIES("vod"),
    SERIES("series");

    companion object {
        // Palabras clave en el nombre del grupo, delimitadas por caracteres no
        // alfanuméricos, y extensiones de ficheros multimedia.
        private val seriesGroup = Regex("(^|[^a-z0-9])(series?|temporadas?|episodios?)([^a-z0-9]|$)")
        private val movieGroup = Regex("(^|[^a-z0-9])(vod|movies?|pel[ií]culas?|pelis?)([^a-z0-9]|$)")
        private val mediaFile = Regex("\\.(mp4|mkv|avi|mov|webm|m4v)$")

        /**
         * Null or unknown wire values fall back to LIVE.
         */
        fun fromWire(wire: String?): CatalogueSection =
            entries.firstOrNull { it.wire == wire } ?: LIVE

        /** Clasifica por esquemas Xtream y, como respaldo, por grupo o ruta de medio de listas M3U. */
        fun of(channel: Channel): CatalogueSection {
            val rawPath = channel.url.substringBefore('?').substringBefore('#')
            val pathStart = rawPath.substringAfter("://").substringAfter('/', "")
            val path = pathStart.lowercase()
            when (path.substringBefore('/')) {
                "live" -> return LIVE
                "movie", "movies", "vod" -> return MOVIES
                "series" -> return SERIES
            }

            val group = channel.group.orEmpty().lowercase()
            // Series is checked before movies, so a group matching both, such as "series y
            // peliculas", is SERIES.
            if (seriesGroup.containsMatchIn(group)) return SERIES
            if (movieGroup.containsMatchIn(group) || mediaFile.containsMatchIn(path)) return MOVIES
            return LIVE
        }

        /**
         * Mantiene la lista seleccionada para los canales en vivo y, para las
         * secciones bajo demanda, usa la primera lista Xtream disponible si la
         * seleccionada no lo es.
         */
        fun source(lists: List<Playlist>, selectedId: String?, section: CatalogueSection): Playlist? {
            val selected = lists.firstOrNull { it.id == selectedId } ?: lists.firstOrNull()
            if (section == LIVE || selected?.type == PlaylistType.XTREAM) return selected
            // With no Xtream list this returns the selected one; null only when lists is empty.
            return lists.firstOrNull { it.type == PlaylistType.XTREAM } ?: selected
        }
    }
}
