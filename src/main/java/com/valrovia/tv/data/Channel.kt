package com.valrovia.tv.data

/** Un canal reproducible, normalizado desde M3U u Xtream. */
data class Channel(
    val name: String,
    val group: String?,
    val logo: String?,
    val url: String,
    /** Identificador para cruzar con el EPG XMLTV (p. ej. tvg-id). Nulo si no hay. */
    val tvgId: String? = null,
    /** Cabeceras del stream (p. ej. User-Agent) que exige el proveedor al reproducir. */
    val headers: Map<String, String> = emptyMap(),
    /** ID del canal para la EPG de Xtream. Nulo si no hay. */
    val xtreamEpgId: String? = null,
    /** Identificador estable del punto de reanudación. Nulo si no hay. */
    val resumeKey: String? = null,
) {
    // La URL no se incluye.
    override fun toString() = "Channel(name=$name)"
}
