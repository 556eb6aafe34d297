/*
 * Shows a form for creating a playlist, or for editing the one found through the "playlist_id"
 * extra, with a radio group that switches between the M3U fields and the Xtream fields. The chosen
 * type is kept in the `type` field: the radio listeners update it, and applyType reads it to hide
 * the other set of fields. On save, the fields are gathered into a PlaylistInput holding only the
 * chosen type's values and checked by validate, which relies on isHttpUrl. The input is then sent
 * through ApiClient by runAsync; success closes the screen and failure shows the message in the
 * status view.
 */
package com.valrovia.tv

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import com.valrovia.tv.data.ApiClient
import com.valrovia.tv.data.PlaylistInput
import com.valrovia.tv.data.PlaylistType
import com.valrovia.tv.data.Session
import com.valrovia.tv.ui.StatusView
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.runAsync

/** Crear / editar lista. */
class PlaylistEditActivity : Activity() {

    /**
     * Starts as M3U for a new list and takes the stored list's type when editing; it is read again
     * at save time, so it follows the last checked radio button.
     */
    private var type = PlaylistType.M3U

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val editId = intent.getStringExtra("playlist_id")
        val existing = Session.playlist(editId)
        // Edición de una lista que ya no existe: vuelve en lugar de crear una nueva.
        if (editId != null && existing == null) {
            finish()
            return
        }
        existing?.let { type = it.type }

        val status = StatusView(this)
        val name = Ui.input(this, "Nombre de la lista")
        name.setText(existing?.name ?: "")
        val url = Ui.input(this, "URL M3U (http:// o https://…)", false, true)
        url.setText(existing?.url ?: "")
        val epg = Ui.input(this, "URL EPG (opcional, http:// o https://…)", false, true)
        epg.setText(existing?.epgUrl ?: "")
        val server = Ui.input(this, "Servidor Xtream (http:// o https://…)", false, true)
        server.setText(existing?.server ?: "")
        val user = Ui.input(this, "Usuario")
        user.setText(existing?.username ?: "")
        // The password is never pre-filled, so when editing, an empty field means the stored
        // password is left as it is.
        val pass = Ui.input(this, if (existing != null) "Contraseña (vacío = no cambiar)" else "Contraseña", password = true)

        val m3uFields = listOf(url, epg)
        val xtreamFields = listOf(server, user, pass)
        // A local function that captures the two field lists; it also has to run once after the
        // form is built, because checking the initial button happens before its listener is
        // attached.
        fun applyType() {
            m3uFields.forEach { it.visibility = if (type == PlaylistType.M3U) View.VISIBLE else View.GONE }
            xtreamFields.forEach { it.visibility = if (type == PlaylistType.XTREAM) View.VISIBLE else View.GONE }
        }

        val group = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        PlaylistType.values().forEach { option ->
            group.addView(
                RadioButton(group.context).apply {
                    // Each button needs its own id so that RadioGroup can uncheck the others when
                    // one is checked.
                    id = View.generateViewId()
                    text = option.label
                    textSize = 18f
                    setTextColor(Color.WHITE)
                    background = Ui.focusBackground(context)
                    setPadding(Ui.dp(context, 12), Ui.dp(context, 8), Ui.dp(context, 20), Ui.dp(context, 8))
                    layoutParams = RadioGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { setMargins(0, 0, Ui.dp(context, 16), 0) }
                    isChecked = (option == type)
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) {
                            type = option
                            applyType()
                        }
                    }
                },
            )
        }

        lateinit var save: Button
        save = Ui.button(this, "Guardar") {
            val input = PlaylistInput(
                name = name.text.toString().trim(),
                type = type,
                url = if (type == PlaylistType.M3U) url.text.toString().trim() else null,
                epgUrl = if (type == PlaylistType.M3U) epg.text.toString().trim().ifEmpty { null } else null,
                server = if (type == PlaylistType.XTREAM) server.text.toString().trim().trimEnd('/') else null,
                username = if (type == PlaylistType.XTREAM) user.text.toString().trim() else null,
                password = if (type == PlaylistType.XTREAM) pass.text.toString().ifEmpty { null } else null,
            )
            // A password is required for new lists and for lists switched from M3U to Xtream; it
            // is optional only when the stored list is already Xtream.
            val problem = validate(input, existing?.type != PlaylistType.XTREAM)
            if (problem != null) {
                status.error(problem)
                return@button
            }
            // Stays disabled until the result arrives, so repeated presses do not send a second
            // request.
            save.isEnabled = false
            status.loading("Guardando…")
            val api = ApiClient(this)
            runAsync(
                work = {
                    if (existing == null) {
                        api.createPlaylist(input)
                    } else {
                        api.updatePlaylist(existing.id, input)
                        // Unit gives both branches the same type and discards what updatePlaylist
                        // returns.
                        Unit
                    }
                },
                onResult = { result ->
                    save.isEnabled = true
                    result.onSuccess { finish() }
                    result.onFailure { status.error(Ui.messageOf(it)) }
                },
            )
        }

        val form = Ui.screen(this).apply {
            addView(Ui.title(context, if (existing == null) "Añadir lista" else "Editar lista"))
            addView(Ui.text(context, "Solo listas autorizadas. HTTP y HTTPS admitidos; se recomienda HTTPS.", 15f, Ui.MUTED))
            addView(name)
            addView(group)
            addView(url)
            addView(epg)
            addView(server)
            addView(user)
            addView(pass)
            addView(status)
            addView(Ui.row(context, save, Ui.button(context, "Cancelar") { finish() }))
        }
        applyType()
        Ui.setAppScreen(
            this,
            ScrollView(this).apply {
                setBackgroundColor(Ui.BG)
                isFillViewport = true
                addView(
                    form,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                    ),
                )
            },
            "lists",
        )
        // Buttons were added in PlaylistType.values() order, so the child at index type.ordinal is
        // the button for the current type.
        group.getChildAt(type.ordinal).requestFocus()
    }

    /** Comprueba los campos antes de llamar al backend, con mensajes claros. `null` = válido. */
    private fun validate(input: PlaylistInput, passwordRequired: Boolean): String? = when {
        // The name has already been trimmed, so a name made only of spaces fails here; checks run
        // in order, and only the first failing one is reported.
        input.name.isEmpty() -> "Indica un nombre"
        input.type == PlaylistType.M3U && !isHttpUrl(input.url) ->
            "La URL M3U debe empezar por http:// o https://"
        // An empty EPG field became null at save and passes this check; only a non-empty EPG
        // address has to be http or https.
        input.type == PlaylistType.M3U && !input.epgUrl.isNullOrEmpty() && !isHttpUrl(input.epgUrl) ->
            "La URL EPG debe empezar por http:// o https://"
        input.type == PlaylistType.XTREAM && !isHttpUrl(input.server) ->
            "El servidor debe empezar por http:// o https://"
        input.type == PlaylistType.XTREAM && input.username.isNullOrEmpty() -> "Indica el usuario"
        // The password is required unless the list already is an Xtream one, whose stored
        // password an edit may keep by leaving it empty.
        input.type == PlaylistType.XTREAM && passwordRequired && input.password.isNullOrEmpty() ->
            "Indica la contraseña"
        else -> null
    }

    /** Solo se admiten direcciones http/https con host (ni vacías ni `javascript:` y similares). */
    private fun isHttpUrl(value: String?): Boolean {
        if (value.isNullOrEmpty()) return false
        val uri = Uri.parse(value)
        return (uri.scheme.equals("https", ignoreCase = true) || uri.scheme.equals("http", ignoreCase = true)) &&
            !uri.host.isNullOrBlank()
    }
}
