/*
 * Builds a scrolling settings screen entirely in code: pickers for app language and preferred
 * audio and subtitle tracks, a chooser for the default playlist, shortcuts to VPN apps and the
 * system VPN settings, and an editor for the API base URL. onCreate assembles the views once and
 * wires click handlers that write straight to AppPrefs or to the "valrovia_selection" shared
 * preferences. onResume fetches playlists through ApiClient, refreshes both the lists field and
 * Session.playlists, and repairs the stored default when it no longer matches a loaded playlist.
 * chooseDefault reads the lists field, so before the first successful load it offers whatever
 * Session held when the activity was created. Loading, error and missing-app messages all go to
 * one StatusView.
 */
package com.valrovia.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.valrovia.tv.data.ApiClient
import com.valrovia.tv.data.AppPrefs
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.Session
import com.valrovia.tv.ui.StatusView
import com.valrovia.tv.ui.Strings
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.runAsync

class SettingsActivity : Activity() {
    /**
     * Assigned in onCreate before any handler or onResume can use it.
     */
    private lateinit var status: StatusView
    /**
     * Its label is rewritten by both onResume and chooseDefault, so it must stay a field rather
     * than a local of onCreate.
     */
    private lateinit var defaultButton: Button
    private var lists: List<Playlist> = Session.playlists

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = AppPrefs(this)
        val root = Ui.screen(this)
        status = StatusView(this)
        root.addView(Ui.title(this, Strings.text(this, "⚙  Ajustes")))
        root.addView(Ui.text(this, Strings.text(this, "Listas y reproducción"), 19f))
        root.addView(Ui.row(
            this,
            Ui.button(this, Strings.text(this, "Idioma · Español")) {
                val codes = AppPrefs.SUPPORTED_LANGUAGES
                // Names are built in the same order as codes, so the dialog's `which` index
                // selects the matching code.
                val names = codes.map { LANGUAGE_NAMES.getValue(it) }.toTypedArray()
                // The checked item is the stored language's position; if the stored code is not
                // supported, indexOf gives -1, which is coerced to 0 so the first entry shows as
                // checked.
                AlertDialog.Builder(ContextThemeWrapper(this, R.style.OndaVeoDialog))
                    .setTitle(Strings.text(this, "Idioma"))
                    .setSingleChoiceItems(names, codes.indexOf(prefs.language).coerceAtLeast(0)) { dialog, which ->
                        val code = codes[which]
                        dialog.dismiss()
                        // Recreate only when the language actually changes
                        if (code != prefs.language) {
                            prefs.language = code
                            // Recreating runs onCreate again, so every label is rebuilt after the
                            // language change.
                            recreate()
                        }
                    }
                    .setNegativeButton(Strings.text(this, "Cancelar"), null)
                    .show()
            },
        ))
        // The offered values become "auto" followed by every entry of TRACK_LANGUAGES.
        addTrackPreference(
            root,
            "Audio preferido",
            "auto",
            AppPrefs.TRACK_LANGUAGES,
            { prefs.preferredAudio },
            { prefs.preferredAudio = it },
        )
        // "off" is placed before the languages, so subtitles get "auto", then "off", then the
        // track languages.
        addTrackPreference(
            root,
            "Subtítulos preferidos",
            "auto",
            listOf("off") + AppPrefs.TRACK_LANGUAGES,
            { prefs.preferredSubtitles },
            { prefs.preferredSubtitles = it },
        )
        root.addView(
            Ui.text(
                this,
                Strings.text(
                    this,
                    "Estas preferencias se aplican al abrir un vídeo. Puedes cambiar de pista durante la reproducción.",
                ),
                14f,
                Ui.MUTED,
            ),
        )
        // The label reads "Cargando…" until onResume's playlist load succeeds and replaces it.
        defaultButton = Ui.button(this, Strings.text(this, "Lista predeterminada · Cargando…")) {
            chooseDefault()
        }
        root.addView(Ui.row(this, defaultButton))
        root.addView(
            Ui.row(
                this,
                Ui.button(this, Strings.text(this, "➕ Añadir lista")) {
                    // On return from either editor, onResume runs again and reloads the playlists.
                    startActivity(Intent(this, PlaylistEditActivity::class.java))
                },
                Ui.button(this, Strings.text(this, "✎ Editar / eliminar listas")) {
                    startActivity(Intent(this, PlaylistsActivity::class.java))
                },
            ),
        )
        root.addView(
            Ui.text(
                this,
                Strings.text(
                    this,
                    "La lista predeterminada se utiliza al abrir Directo, Películas o Series. Puedes cambiarla aquí cuando quieras.",
                ),
                15f,
                Ui.MUTED,
            ),
        )
        root.addView(status)
        root.addView(
            Ui.text(
                this,
                Strings.text(
                    this,
                    "Conexiones HTTP y HTTPS admitidas según el proveedor. HTTPS protege mejor las credenciales.",
                ),
                15f,
                Ui.MUTED,
            ),
        )
        root.addView(Ui.text(this, Strings.text(this, "VPN del dispositivo"), 19f))
        root.addView(
            Ui.text(
                this,
                Strings.text(
                    this,
                    "OndaVeo no crea un túnel VPN propio. Abre una VPN instalada o los ajustes VPN de Android; se aplicará a todo el dispositivo.",
                ),
                14f,
                Ui.MUTED,
            ),
        )
        root.addView(Ui.row(
            this,
            Ui.button(this, "NordVPN") {
                openVpn("com.nordvpn.android", "https://play.google.com/store/apps/details?id=com.nordvpn.android")
            },
            Ui.button(this, "Surfshark") {
                openVpn("com.surfshark.vpnclient.android", "https://play.google.com/store/apps/details?id=com.surfshark.vpnclient.android")
            },
        ))
        root.addView(
            Ui.button(this, Strings.text(this, "Ajustes VPN de Android")) {
                // Some devices have no activity for the VPN settings action; the catch turns that
                // into a status message instead of a crash.
                try {
                    startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                } catch (_: ActivityNotFoundException) {
                    status.info(Strings.text(this, "Instala la VPN desde la tienda de aplicaciones del dispositivo."))
                }
            },
        )
        // Declared lateinit before assignment so the click lambda can update the label of the very
        // button it belongs to.
        lateinit var apiButton: Button
        apiButton = Ui.button(this, apiLabel(prefs.apiBaseUrl)) {
            val input = Ui.input(this, "URL de la API", false, true).apply { setText(prefs.apiBaseUrl.orEmpty()) }
            AlertDialog.Builder(ContextThemeWrapper(this, R.style.OndaVeoDialog))
                .setTitle(Strings.text(this, "URL de la API"))
                .setView(input)
                .setPositiveButton(Strings.text(this, "Guardar")) { _, _ ->
                    val url = AppPrefs.normalizeApiUrl(input.text.toString())
                    // A null result from normalizeApiUrl means the input was rejected: nothing is
                    // saved and the button keeps its old label.
                    if (url == null) {
                        status.error("La URL de la API debe usar HTTPS")
                    } else {
                        prefs.setApiBaseUrl(url)
                        // The label shows the normalized URL, not the raw text typed into the
                        // field.
                        apiButton.text = apiLabel(url)
                    }
                }
                .setNegativeButton(Strings.text(this, "Cancelar"), null)
                .show()
        }
        root.addView(Ui.row(this, apiButton))
        // Only the first 8 characters of the installation id are shown, followed by an ellipsis.
        root.addView(
            Ui.text(
                this,
                Strings.text(this, "Identificador de instalación") + ": " + prefs.installationId().take(8) + "…",
                15f,
                Ui.MUTED,
            ),
        )
        root.addView(
            Ui.button(this, Strings.text(this, "Volver")) { finish() },
        )
        // Filling the viewport stretches the content to at least screen height, and disabling
        // padding clipping lets scrolled content draw inside the padding area.
        val page = ScrollView(this).apply {
            isFillViewport = true
            clipToPadding = false
            addView(root, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ))
        }
        Ui.setAppScreen(this, page, "profile")
    }

    /**
     * Runs on every return to this screen, so lists added, edited or deleted in the other
     * activities are picked up without restarting it.
     */
    override fun onResume() {
        super.onResume()
        status.loading(Strings.text(this, "Consultando listas…"))
        runAsync({ ApiClient(this).listPlaylists() }) { result ->
            result.onSuccess { loaded ->
                lists = loaded
                Session.playlists = loaded
                // The "valrovia_selection" file and "default_playlist" key are also read and
                // written in chooseDefault. Both places must stay in sync.
                val selected = getSharedPreferences("valrovia_selection", MODE_PRIVATE).getString("default_playlist", null)
                // Falls back to the first playlist when the stored id is missing or unknown; for
                // example, stored "b" with loaded ids [a, c] resolves to a.
                val resolved = lists.firstOrNull { it.id == selected } ?: lists.firstOrNull()
                val currentLabel = resolved?.name ?: Strings.text(this, "Sin listas")
                defaultButton.text = defaultLabel(currentLabel)
                // Writes back only when the fallback was used, so the next read finds a valid id;
                // with no playlists, nothing is written and the old value stays.
                if (resolved != null && selected != resolved.id) {
                    getSharedPreferences("valrovia_selection", MODE_PRIVATE).edit().putString("default_playlist", resolved.id).apply()
                }
                status.hide()
            }
            // On failure, lists keeps its previous value: the session's lists until a load succeeds.
            result.onFailure { error -> status.error(Ui.messageOf(error)) }
        }
    }

    /**
     * Adds one row whose button opens a single-choice dialog over `automatic` plus `choices`; the
     * current and save lambdas keep this method independent of which AppPrefs property it edits.
     */
    private fun addTrackPreference(
        root: LinearLayout,
        label: String,
        automatic: String,
        choices: List<String>,
        current: () -> String,
        save: (String) -> Unit,
    ) {
        // For subtitles this yields ["auto", "auto", "off", …]: the automatic value is prepended
        // even though it is a separate argument.
        val values = listOf(automatic) + choices
        val title = Strings.text(this, label)
        lateinit var button: Button
        button = Ui.button(this, "$title · ${trackLabel(current())}") {
            val names = values.map(::trackLabel).toTypedArray()
            // If the stored value is not among the values, indexOf returns -1 and the dialog opens
            // with no item checked.
            val selected = values.indexOf(current())
            AlertDialog.Builder(ContextThemeWrapper(this, R.style.OndaVeoDialog))
                .setTitle(title)
                .setSingleChoiceItems(names, selected) { dialog, index ->
                    save(values[index])
                    // The label is rebuilt from current() after saving, so it shows what the
                    // getter now returns rather than the tapped entry.
                    button.text = "$title · ${trackLabel(current())}"
                    dialog.dismiss()
                }
                .setNegativeButton(Strings.text(this, "Cancelar"), null)
                .show()
        }
        root.addView(Ui.row(this, button))
    }

    /**
     * Every value that is neither "auto" nor "off" must be a key of LANGUAGE_NAMES, since getValue
     * throws NoSuchElementException for a missing key.
     */
    private fun trackLabel(value: String): String = when (value) {
        "auto" -> Strings.text(this, "Automático")
        "off" -> Strings.text(this, "Desactivados")
        else -> LANGUAGE_NAMES.getValue(value)
    }

    /**
     * Launches the installed app when the package manager has a launch intent for it; otherwise
     * opens the install page, and if nothing can open that link, shows a hint in the status view.
     */
    private fun openVpn(packageName: String, installUrl: String) {
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            startActivity(it)
            return
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(installUrl)))
        } catch (_: ActivityNotFoundException) {
            status.info(Strings.text(this, "Instala la VPN desde la tienda de aplicaciones del dispositivo."))
        }
    }

    private fun chooseDefault() {
        // An empty list would leave the dialog with nothing to pick, so the user is asked to add a
        // list first.
        if (lists.isEmpty()) {
            status.info(Strings.text(this, "Añade primero una lista."))
            return
        }
        val selected = getSharedPreferences("valrovia_selection", MODE_PRIVATE).getString("default_playlist", null)
        // A stored id not among the current lists gives -1, coerced to 0, so the first playlist is
        // shown as checked.
        val initial = lists.indexOfFirst { it.id == selected }.coerceAtLeast(0)
        val names = lists.map { "${it.name} · ${it.type.label}" }.toTypedArray()
        AlertDialog.Builder(ContextThemeWrapper(this, R.style.OndaVeoDialog))
            .setTitle(Strings.text(this, "Elegir lista predeterminada"))
            .setSingleChoiceItems(names, initial) { dialog, which ->
                val playlist = lists[which]
                // Same file and key that onResume reads and repairs; apply() writes
                // asynchronously, while the button label changes immediately.
                getSharedPreferences("valrovia_selection", MODE_PRIVATE).edit().putString("default_playlist", playlist.id).apply()
                defaultButton.text = defaultLabel(playlist.name)
                dialog.dismiss()
            }
            .setNegativeButton(Strings.text(this, "Cancelar"), null)
            .show()
    }

    /**
     * A null URL is shown as a dash.
     */
    private fun apiLabel(url: String?): String = "${Strings.text(this, "URL de la API")} · ${url ?: "—"}"

    private fun defaultLabel(name: String): String = "${Strings.text(this, "★ Lista predeterminada")}: $name"

    private companion object {
        /**
         * Display names for language codes, used by the language dialog and by trackLabel; every
         * code in SUPPORTED_LANGUAGES and TRACK_LANGUAGES needs an entry here.
         */
        val LANGUAGE_NAMES = mapOf(
            "es" to "Español",
            "en" to "English",
            "pt" to "Português",
            "it" to "Italiano",
            "fr" to "Français",
            "de" to "Deutsch",
        )
    }
}
