package com.valrovia.tv.data

/** Sección del catálogo Xtream. Define tanto las llamadas a la API como su etiqueta en pantalla. */
enum class XtreamKind(
    val wire: String,
    val label: String,
    internal val categoriesAction: String,
    internal val streamsAction: String
) {
    LIVE("live", "Directo", "get_live_categories", "get_live_streams"),
    VOD("vod", "Películas", "get_vod_categories", "get_vod_streams"),
    SERIES("series", "Series", "get_series_categories", "get_series");

    companion object {
        /**
         * Returns null for a null or unmatched value; the match against wire is exact and
         * case-sensitive.
         */
        fun fromWire(value: String?): XtreamKind? = values().firstOrNull { it.wire == value }
    }
}
