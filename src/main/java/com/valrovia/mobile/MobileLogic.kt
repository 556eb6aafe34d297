/*
 * Turns HTTP status codes, provider failure messages and license status strings into Spanish
 * titles, explanations and a follow-up action, picks which playlist counts as active, and formats
 * a countdown. Each function is a pure function of its arguments with no shared state, so they can
 * be called in any order.
 */
package com.valrovia.mobile

import com.valrovia.tv.data.Playlist

/**
 * Traduce fallos técnicos en mensajes claros con una acción recomendada.
 * Todo aquí es Kotlin puro para poder probarse sin lanzar una app.
 */
object MobileLogic {
    /**
     * Code 0 is handled as a lost connection, and it uses safeMessage only when that is not blank.
     * Unlisted codes such as 400 fall to the generic branch with safeMessage as the text. For
     * example, 503 matches the 500..599 range and puts "(503)" into the text with a RETRY action.
     */
    fun apiError(httpCode: Int, safeMessage: String): FriendlyError = when (httpCode) {
        401 -> FriendlyError("Este móvil aún no está autorizado", "Abre «Cuenta» y vincúlalo con tu cuenta OndaVeo desde el portal web.", ErrorAction.ACCOUNT)
        402, 403 -> FriendlyError("Necesitas una licencia activa", "Revisa el estado de tu licencia en «Cuenta». Si acabas de activarla, pulsa «Actualizar».", ErrorAction.ACCOUNT)
        404 -> FriendlyError("No encontramos ese contenido", "Puede que la lista se haya eliminado desde el portal. Recarga tus listas.", ErrorAction.PLAYLISTS)
        429 -> FriendlyError("Demasiados intentos seguidos", "Espera unos segundos y vuelve a intentarlo.", ErrorAction.RETRY)
        in 500..599 -> FriendlyError("El servicio de OndaVeo no responde", "Es un problema temporal del servidor ($httpCode). Inténtalo de nuevo en unos minutos.", ErrorAction.RETRY)
        0 -> FriendlyError(
            "No hay conexión con OndaVeo",
            safeMessage.ifBlank { "Comprueba tu conexión Wi\u2011Fi o de datos." },
            ErrorAction.RETRY,
        )
        else -> FriendlyError("No se pudo completar la operación", safeMessage, ErrorAction.RETRY)
    }

    /**
     * The caller's message comes first and the advice is added after it, and the result always
     * points to the PLAYLISTS action.
     */
    fun providerError(safeMessage: String): FriendlyError =
        FriendlyError("No se pudo cargar la lista", "$safeMessage Si el problema continúa, revisa los datos en «Mis listas» o consulta a tu proveedor.", ErrorAction.PLAYLISTS)

    /** Devuelve la lista guardada como activa o, si ya no existe, la primera disponible. */
    fun pickDefault(lists: List<Playlist>, savedId: String?): Playlist? =
        lists.firstOrNull { it.id == savedId } ?: lists.firstOrNull()

    /**
     * Matching ignores case, so "ANNUAL" gives "Anual activa", but any unknown status is returned
     * exactly as it was passed in. An empty string counts as having no license.
     */
    fun licenseLabel(status: String): String = when (status.lowercase()) {
        "active", "annual", "trial", "lifetime" -> when (status.lowercase()) {
            "annual" -> "Anual activa"
            "trial" -> "Prueba activa"
            "lifetime" -> "Vitalicia"
            else -> "Activa"
        }
        "expired" -> "Caducada"
        "none", "", "inactive", "unpaired" -> "Sin licencia activa"
        else -> status
    }

    /** Formatea los segundos restantes como «2:40»; null si ya no queda tiempo. */
    fun countdown(secondsLeft: Long): String? {
        // Zero and negative values both give null, so callers can hide the countdown.
        if (secondsLeft <= 0L) return null
        // Example: 160 seconds gives 2 minutes and 40 seconds, which formats as "2:40", and 65
        // gives "1:05" because of the %02d padding.
        val minutes = secondsLeft / 60
        val seconds = secondsLeft % 60
        return String.format("%d:%02d", minutes, seconds)
    }
}
