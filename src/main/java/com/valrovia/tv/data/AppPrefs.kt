package com.valrovia.tv.data

import android.content.Context
import android.net.Uri
import java.util.UUID

/** Persistencia ligera de preferencias de la app. El token se guarda cifrado
 *  (vía [SecretBox]) en SharedPreferences; el identificador de instalación es
 *  un UUID anónimo generado la primera vez. */
class AppPrefs(context: Context) {

    private val prefs =
        context.applicationContext.getSharedPreferences("valrovia_prefs", Context.MODE_PRIVATE)

    /** Identificador de instalación; se genera y guarda la primera vez que se pide. */
    fun installationId(): String = synchronized(LOCK) {
        prefs.getString(KEY_INSTALLATION_ID, null) ?: UUID.randomUUID().toString().also {
            // commit() writes to disk before returning, still inside the lock, so a second caller
            // always reads the same id and never generates another.
            prefs.edit().putString(KEY_INSTALLATION_ID, it).commit()
        }
    }

    /** Base URL de la API; [DEFAULT_API_URL] si no se ha fijado, `null` si está en blanco. */
    val apiBaseUrl: String?
        get() = prefs.getString(KEY_API_URL, DEFAULT_API_URL)?.ifBlank { null }

    /** Cambiar de servidor invalida el token del dispositivo. */
    fun setApiBaseUrl(url: String) {
        // The new URL and the token removal go in one edit, so a token from the previous server is
        // never kept alongside the new URL.
        prefs.edit()
            .putString(KEY_API_URL, url)
            .remove(KEY_TOKEN)
            .apply()
    }

    /** Idioma de la interfaz. Los valores no soportados se sustituyen por
     *  [DEFAULT_LANGUAGE]. */
    var language: String
        get() = normalizeLanguage(prefs.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE))
        set(value) {
            prefs.edit().putString(KEY_LANGUAGE, normalizeLanguage(value)).apply()
        }

    /** Idioma de audio preferido, o 'auto'. */
    var preferredAudio: String
        get() = normalizeTrackChoice(prefs.getString(KEY_AUDIO, null), allowOff = false)
        set(value) {
            prefs.edit().putString(KEY_AUDIO, normalizeTrackChoice(value, false)).apply()
        }

    /** Idioma de subtítulos preferido. 'auto' preserva la decisión automática;
     *  'off' oculta las pistas. */
    var preferredSubtitles: String
        get() = normalizeTrackChoice(prefs.getString(KEY_SUBTITLES, null), allowOff = true)
        set(value) {
            prefs.edit().putString(KEY_SUBTITLES, normalizeTrackChoice(value, true)).apply()
        }

    /** Bearer del dispositivo, guardado cifrado. `null` si no hay. */
    var deviceToken: String?
        get() = prefs.getString(KEY_TOKEN, null)?.let { SecretBox.decrypt(it) }
        set(value) {
            val edit = prefs.edit()
            // Null and empty both remove the key, so an empty token is never stored and the getter
            // then returns null.
            if (value == null || value.isEmpty()) edit.remove(KEY_TOKEN)
            else edit.putString(KEY_TOKEN, SecretBox.encrypt(value))
            edit.apply()
        }

    companion object {
        // Evita lecturas concurrentes creando dos identificadores para una instalación.
        private val LOCK = Any()

        private const val KEY_INSTALLATION_ID = "installation_id"

        // Estas claves identifican datos ya persistidos; renombrarlas reiniciaría la configuración del usuario.
        private const val KEY_API_URL = "api_base_url"
        private const val KEY_TOKEN = "device_token_enc"

        const val DEFAULT_API_URL = "https://www.api.example/api"

        // Idiomas soportados por la interfaz; el resto de etiquetas solo se usan para pistas.
        val SUPPORTED_LANGUAGES: List<String> = listOf("es", "en", "pt", "it")
        /**
         * Wider than SUPPORTED_LANGUAGES: 'fr' and 'de' are valid for tracks but fall back to
         * DEFAULT_LANGUAGE for the interface.
         */
        val TRACK_LANGUAGES: List<String> = listOf("es", "en", "pt", "it", "fr", "de")
        const val DEFAULT_LANGUAGE = "es"
        const val TRACK_AUTO = "auto"
        const val TRACK_OFF = "off"

        private const val KEY_LANGUAGE = "language"
        private const val KEY_AUDIO = "preferred_audio"
        private const val KEY_SUBTITLES = "preferred_subtitles"

        /**
         * 'off' survives only when allowOff is true; for audio it becomes 'auto', as does null or
         * any code outside TRACK_LANGUAGES.
         */
        fun normalizeTrackChoice(code: String?, allowOff: Boolean): String {
            if (allowOff && code == TRACK_OFF) return TRACK_OFF
            return if (code != null && code in TRACK_LANGUAGES) code else TRACK_AUTO
        }

        fun normalizeLanguage(code: String?): String =
            if (code != null && code in SUPPORTED_LANGUAGES) code else DEFAULT_LANGUAGE

        /**
         * Normaliza una URL de API introducida por el usuario.
         * Exige HTTPS, un host presente y ausencia de credenciales, query o fragmento.
         */
        fun normalizeApiUrl(raw: String): String? {
            val trimmed = raw.trim().trimEnd('/')
            val uri = Uri.parse(trimmed)
            // The scheme check ignores case, and the returned string keeps the casing as typed.
            if (!"https".equals(uri.scheme, ignoreCase = true) ||
                uri.host.isNullOrBlank() ||
                uri.userInfo != null || uri.query != null || uri.fragment != null
            ) return null
            return trimmed
        }
    }
}
