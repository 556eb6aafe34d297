package com.valrovia.tv.data

/**
 * Estado compartido por las pantallas mientras vive el proceso. Nada se
 * guarda: tras la muerte del proceso todo vuelve vacío y las pantallas que
 * dependen de él se cierran. Algunas escrituras llegan desde hilos de fondo.
 */
object Session {
    /** Listas de la cuenta, tal como las devolvió la API. */
    @Volatile var playlists: List<Playlist> = emptyList()

    /** Id de lista → sus canales en directo, para la guía. */
    @Volatile var guideChannels: Pair<String, List<Channel>>? = null

    /** [EpgLoader.cacheKey] → guía ya descargada. */
    @Volatile var epgCache: Pair<String, EpgGuide>? = null

    /** Cola del reproductor; [PlayerActivity] recibe solo el índice. */
    @Volatile var playQueue: List<Channel> = emptyList()

    /** "live", "vod" o "series": lo que se está viendo. */
    @Volatile var currentContentKind: String? = null

    /** Cuenta Xtream para la EPG corta de la cola actual. */
    @Volatile var xtreamEpgAccount: XtreamAccount? = null

    /** Canales de la pantalla dividida. */
    @Volatile var multiViewCatalog: MultiViewCatalog? = null

    fun playlist(id: String?): Playlist? = id?.let { wanted -> playlists.firstOrNull { it.id == wanted } }
}
