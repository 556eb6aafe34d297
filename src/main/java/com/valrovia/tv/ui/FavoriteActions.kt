package com.valrovia.tv.ui

import android.app.Activity
import android.view.KeyEvent
import android.widget.Toast
import com.valrovia.tv.data.Channel
import com.valrovia.tv.data.Favorites
import com.valrovia.tv.data.FavoritesFullException
import com.valrovia.tv.data.XtreamItem

/**
 * Acciones compartidas de favoritos entre catálogos: teclas del mando y efecto sobre
 * los favoritos (en hilo de fondo) con toast de confirmación.
 */

/** Pista corta con las instrucciones de favoritos. */
const val FAVORITE_HINT = "OK: reproducir  \u00b7  Mant\u00e9n OK o pulsa Men\u00fa: a\u00f1adir/quitar de favoritos"

/** Teclas del mando que conmutan el favorito del elemento seleccionado. */
fun isFavoriteKey(keyCode: Int): Boolean =
    keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BOOKMARK

/**
 * Conmuta el estado favorito de un canal en hilo de fondo y muestra el resultado.
 * [onDone] recibe null si hubo fallo, o el NUEVO estado: true = añadido, false = quitado.
 */
fun toggleFavorite(
    activity: Activity,
    playlistId: String,
    channel: Channel,
    onDone: (favorite: Boolean?) -> Unit,
) = toggleWithToast(activity, channel.name,
    work = { Favorites.toggle(activity, playlistId, channel) },
    onDone = onDone)

/** Equivalente para catálogos Xtream. */
fun toggleXtreamFavorite(
    activity: Activity,
    playlistId: String,
    item: XtreamItem,
    group: String?,
    onDone: (favorite: Boolean?) -> Unit,
) {
    // The application context is captured for the background work instead of the Activity.
    val appCtx = activity.applicationContext
    toggleWithToast(activity, item.name,
        work = { Favorites.toggleXtream(appCtx, playlistId, item, group) },
        onDone = onDone)
}

/** Núcleo: conmuta en fondo, formatea el toast (incl. el límite de 500) y llama a [onDone]. */
private fun toggleWithToast(
    activity: Activity,
    name: String,
    work: () -> Boolean,
    onDone: (favorite: Boolean?) -> Unit,
) {
    // The work runs off the main thread. Any exception, including a full favorites list, arrives
    // here as a failed Result.
    runAsync(activity, work) { result ->
        val msg = result.fold(
            onSuccess = { added -> if (added) "★ Añadido a favoritos: $name" else "Quitado de favoritos: $name" },
            onFailure = { e ->
                if (e is FavoritesFullException) "Has alcanzado el máximo de 500 favoritos"
                else "No se pudo guardar el favorito"
            },
        )
        // The toast is shown before onDone, and it is shown on failure as well.
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        // getOrNull gives null on any failure, so callers must treat null as "state unchanged".
        onDone(result.getOrNull())
    }
}
