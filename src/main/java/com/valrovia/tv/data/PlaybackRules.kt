package com.valrovia.tv.data

/**
 * Reglas puras de la cadena de reproducción, SIN dependencias de Android ni de
 * Media3: testeables en JVM.
 */
object PlaybackRules {

    /** User-Agent del modo "compatible". */
    const val COMPAT_USER_AGENT = "ExoPlayerLib/2.19.1"

    /**
     * Errores ExoPlayer tras los que se reintenta el manifest HLS como
     * transporte .ts.
     */
    private val TS_FALLBACK_CODES = setOf(3003, 3004, 3002, 2004)

    /** User-Agent a usar con [headers]: el explícito, o el por defecto propio. */
    fun userAgent(headers: Map<String, String>, compat: Boolean): String =
        if (compat) COMPAT_USER_AGENT
        else headers.entries.firstOrNull { it.key.equals("User-Agent", true) }?.value
            ?: HttpSupport.USER_AGENT

    /** Headers para la fuente: sin User-Agent (lo lleva el userAgent). */
    fun requestHeaders(headers: Map<String, String>): Map<String, String> =
        headers.filterKeys { !it.equals("User-Agent", true) }

    /** HTTP 403 → probar User-Agent compat, una sola vez. */
    fun shouldRetryWithCompatAgent(httpStatus: Int?, alreadyTried: Boolean): Boolean =
        httpStatus == 403 && !alreadyTried

    /** ¿Aplica conmutar un HLS de directo a transporte .ts? */
    fun canTryTsFallback(url: String, errorCode: Int): Boolean =
        url.contains("/live/") &&
            url.substringBefore('?').endsWith(".m3u8") &&
            errorCode in TS_FALLBACK_CODES

    /** La misma URL con extensión .ts (mismo id, mismo query). */
    fun tsFallbackUrl(url: String): String = url.replace(Regex("""\.m3u8(?=\?|$)"""), ".ts")

    /** EXO 1002: nos hemos quedado atrás de la ventana LIVE. */
    fun isBehindLiveWindow(errorCode: Int): Boolean = errorCode == 1002

    /** Ruta en minúsculas, sin esquema, host, query ni fragmento; "" si no hay ruta. */
    fun pathOf(url: String): String {
        val noQuery = url.substringBefore('#').substringBefore('?')
        // Without "://" the whole string is kept, and the path starts at its first '/'. A bare
        // host with no '/' gives "".
        return noQuery.substringAfter("://", noQuery)
            .let { val i = it.indexOf('/'); if (i < 0) "" else it.substring(i) }
            .lowercase()
    }

    /** MIME por extensión de RUTA (sin query/fragmento); null = autodetección. */
    fun mimeFor(url: String): String? {
        // Matching uses only the lowercased path, so ".M3U8" is matched and a query like "?f=.ts"
        // never changes the MIME type.
        val path = pathOf(url)
        return when {
            path.endsWith(".m3u8") -> "application/x-mpegURL"
            path.endsWith(".ts") -> "video/mp2t"
            path.endsWith(".mp4") || path.endsWith(".m4v") -> "video/mp4"
            else -> null // resto: autodetección
        }
    }

    /** Mensaje de usuario para el error. */
    fun describe(errorCode: Int, httpStatus: Int?, errorCodeName: String): String = when (errorCode) {
        2005 -> "Emisión no encontrada."
        // Specific statuses are checked before the 5xx range. A null status falls through to the
        // generic text with no code.
        2004 -> when {
            httpStatus == 404 -> "Emisión no encontrada (404). Puede haber cambiado el enlace."
            httpStatus == 401 -> "Acceso denegado (401). Comprueba la cuenta del proveedor."
            httpStatus == 403 -> "Emisión bloqueada (403). El proveedor puede limitar las conexiones simultáneas."
            httpStatus == 429 -> "Demasiadas solicitudes (429). Espera y reintenta."
            // The null check smart-casts httpStatus to Int so the range test compiles.
            httpStatus != null && httpStatus in 500..599 ->
                "El servidor de emisión falla temporalmente ($httpStatus)."
            else -> "El servidor rechazó la emisión${httpStatus?.let { " ($it)." } ?: "."}"
        }
        2001, 2002 -> "Error de red."
        1002 -> "La emisión en directo se ha retrasado demasiado."
        // Codes 3002–3004 also appear in TS_FALLBACK_CODES.
        3001, 3002, 3003, 3004 -> "Formato no compatible."
        4001, 4002 -> "No hay un decodificador libre para otra emisión. Quita un mosaico y reintenta."
        4004, 4005 -> "Códec no compatible con este dispositivo."
        6000 -> "Contenido protegido con DRM: no compatible."
        else -> "No se pudo reproducir ($errorCodeName)."
    }
}
