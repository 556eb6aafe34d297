/*
 * Talks to the `/v1` device API over HTTPS, turning each public call into a JSON request and each
 * reply into app model objects. Every authenticated call goes through withAuth, which takes the
 * stored deviceToken or, if there is none, first runs register under REGISTER_LOCK. request builds
 * the URL from prefs.apiBaseUrl plus an ApiRoutes path, sends the body and returns the raw text,
 * or throws ApiException with a user-facing message. obj and jsonArray then unwrap the text, and
 * str and long read optional fields so that absent, null and empty values all come back as null.
 */
package com.valrovia.tv.data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Cliente REST mínimo (HttpURLConnection) para la API ValroVia `/v1`.
 *
 * Seguridad y compatibilidad:
 * - El deviceToken no aparece en los mensajes de error.
 * - Solo se admite HTTPS y no se siguen redirecciones.
 * - Timeouts explícitos y fallos de red/TLS traducidos a [ApiException] con
 *   mensaje legible (sin stacktraces al usuario).
 * - El registro usa el installationId persistente.
 */
class ApiClient(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Holds the base URL, installationId and deviceToken that requests read; register writes the
     * token back here.
     */
    private val prefs = AppPrefs(appContext)

    /** Registra el dispositivo y guarda el deviceToken. */
    fun register(): DeviceRegistration {
        // Fire TV is checked before the package name, so a Fire TV device reports fire-tv whatever
        // the package; any other package falls back to android-tv.
        val platform = when {
            isFireTv() -> "fire-tv"
            appContext.packageName == "com.valrovia.mobile" -> "android-mobile"
            else -> "android-tv"
        }
        // Build.MODEL is cut to 100 characters, and a null model is sent as Android TV.
        val body = JSONObject()
            .put("installationId", prefs.installationId())
            .put("platform", platform)
            .put("model", Build.MODEL?.take(100) ?: "Android TV")

        // The call is sent with token = null because no token exists yet.
        val json = obj(request("POST", ApiRoutes.REGISTER, body, token = null))
        // A missing, null or empty deviceToken fails registration before anything is stored.
        val token = json.str("deviceToken")
            ?: throw ApiException("Respuesta de registro no válida")
        val device = json.optJSONObject("device")
        // Later ensureRegistered and withAuth calls read this token instead of registering again.
        prefs.deviceToken = token
        // The device id is null when the reply has no device object or no id inside it.
        return DeviceRegistration(device?.str("id"), token)
    }

    /** Registra el dispositivo solo si aún no hay token guardado. */
    fun ensureRegistered() {
        // The token is checked once without the lock and again inside it, so threads that waited
        // on the lock see the token the first thread stored and do not register a second time.
        if (prefs.deviceToken == null) synchronized(REGISTER_LOCK) { if (prefs.deviceToken == null) register() }
    }

    // GET /v1/device/license
    fun license(): LicenseInfo = withAuth { token ->
        val json = obj(request("GET", ApiRoutes.LICENSE, null, token))
        val lic = json.optJSONObject("license")
        // status comes from the top-level active flag: active true with type monthly gives
        // monthly, active true with no type gives active, and a false or missing active gives
        // inactive whatever the license says.
        LicenseInfo(
            status = if (json.optBoolean("active", false)) lic?.str("type") ?: "active" else "inactive",
            plan = lic?.str("type"),
            expiresAt = lic?.str("expiresAt"),
        )
    }

    // GET /v1/device/wallpaper → assetId del fondo efectivo (o null)
    fun wallpaperAsset(): String? = withAuth { token ->
        val effective = obj(request("GET", ApiRoutes.WALLPAPER, null, token))
            .optJSONObject("effective")
        // optString turns a JSON null into the text null, so that string is rejected along with
        // blank ids and the result is null.
        effective?.optString("assetId")?.takeIf { it.isNotBlank() && it != "null" }
    }

    // POST /v1/device/pairing-code
    fun pairingCode(): PairingCode = withAuth { token ->
        val json = obj(request("POST", ApiRoutes.PAIRING_CODE, JSONObject(), token))
        // Only code is required; expiresAt and expiresInSeconds stay null when absent.
        PairingCode(
            code = json.str("code") ?: throw ApiException("Respuesta de emparejamiento no válida"),
            expiresAt = json.str("expiresAt"),
            expiresInSeconds = json.long("expiresInSeconds"),
        )
    }

    // CRUD listas IPTV
    fun listPlaylists(): List<Playlist> = withAuth { token ->
        val arr = jsonArray(request("GET", ApiRoutes.PLAYLISTS, null, token))
        // Entries that are not objects or lack an id are skipped instead of failing the whole
        // list.
        buildList {
            for (i in 0 until arr.length()) parsePlaylist(arr.optJSONObject(i))?.let(::add)
        }
    }

    fun createPlaylist(input: PlaylistInput): Playlist = withAuth { token ->
        val obj = obj(request("POST", ApiRoutes.PLAYLISTS, input.toJson(), token))
        parsePlaylist(obj) ?: throw ApiException("Respuesta no válida al crear la lista")
    }

    /**
     * The response body is ignored; only a non-2xx status raises ApiException.
     */
    fun updatePlaylist(id: String, input: PlaylistInput) {
        withAuth { token -> request("PATCH", ApiRoutes.playlist(id), input.toJson(), token) }
    }

    fun deletePlaylist(id: String) {
        withAuth { token -> request("DELETE", ApiRoutes.playlist(id), null, token) }
    }

    // --- Internals ---

    /** Obtiene token (registrando si es preciso) y ejecuta la llamada. */
    private fun <T> withAuth(block: (String) -> T): T {
        // This uses the same double check as ensureRegistered: the token read under the lock may
        // already have been stored by another thread.
        val token = prefs.deviceToken ?: synchronized(REGISTER_LOCK) { prefs.deviceToken ?: register().token }
        // If the server rejects the stored token, block's ApiException (for example 401) reaches
        // the caller; nothing here registers again.
        return block(token)
    }

    private fun request(method: String, path: String, body: JSONObject?, token: String?): String {
        // A null base URL fails the request before any connection is opened.
        val base = prefs.apiBaseUrl
            ?: throw ApiException("Configura la URL HTTPS de la API en Ajustes")
        val url = try {
            // Trailing slashes are trimmed so that a base ending in / joins the /-prefixed route
            // with a single slash.
            URL(base.trimEnd('/') + path)
        } catch (e: IOException) {
            // MalformedURLException is an IOException, so a malformed base URL lands here.
            throw ApiException("URL de API no válida")
        }
        // Any scheme other than https is refused here, which also keeps the HttpsURLConnection
        // cast below valid.
        if (!url.protocol.equals("https", ignoreCase = true)) {
            throw ApiException("La URL de la API debe usar HTTPS")
        }
        val conn = url.openConnection() as HttpsURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            // Redirects come back as 3xx statuses, which messageForStatus reports instead of
            // following them.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "${HttpSupport.USER_AGENT}/${appVersion()}")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // doOutput must be set before the stream is opened, and the body has to be written
                // before responseCode sends the request.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // errorStream can be null, for example when an error reply has no body, so text falls
            // back to empty.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // The error body read above is not used; only the status picks the message.
                throw ApiException(messageForStatus(status), httpCode = status)
            }
            return text
        } catch (e: ApiException) {
            throw e
        } catch (e: SSLException) {
            // SSLException is an IOException, so it has to be caught before the general network
            // branch to keep its own message.
            throw ApiException("Error de seguridad TLS con la API")
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con la API. Revisa la red y la URL en Ajustes")
        } finally {
            // This runs on success and on every failure path, after the body has been read.
            conn.disconnect()
        }
    }

    /**
     * Explicit codes are matched before the ranges: 503 hits the 500..599 branch, 302 the redirect
     * branch, and 418 falls to the generic message.
     */
    private fun messageForStatus(status: Int): String = when (status) {
        401 -> "Dispositivo no autorizado. Contacta con soporte."
        402 -> "Hace falta una licencia activa para consultar las listas."
        403 -> "Acceso denegado: revisa la licencia (403)"
        404 -> "Recurso no encontrado (404). Comprueba la versión de la API."
        409 -> "El dispositivo ya está registrado o vinculado."
        422, 400 -> "Datos no válidos ($status)"
        429 -> "Demasiadas peticiones, espera un momento (429)"
        in 500..599 -> "Error del servidor ($status)"
        in 300..399 -> "La API respondió con una redirección ($status). Revisa la URL en Ajustes"
        else -> "Error de la API ($status)"
    }

    /**
     * Returns null for a null object or a missing id; a missing name becomes Lista.
     */
    private fun parsePlaylist(o: JSONObject?): Playlist? {
        if (o == null) return null
        // Accepts both a reply wrapped in a playlist key and the flat object.
        val playlist = o.optJSONObject("playlist") ?: o
        return Playlist(
            id = playlist.str("id") ?: return null,
            name = playlist.str("name") ?: "Lista",
            type = PlaylistType.fromWire(playlist.str("type")),
            url = playlist.str("url"),
            epgUrl = playlist.str("epgUrl"),
            server = playlist.str("serverUrl"),
            username = playlist.str("username"),
            password = playlist.str("password"),
        )
    }

    private fun PlaylistInput.toJson(): JSONObject {
        val o = JSONObject().put("name", name).put("type", type.wire)
        when (type) {
            // A blank or null epgUrl is sent as explicit JSON null, so the field is present but
            // cleared.
            PlaylistType.M3U -> o.put("url", url).put("epgUrl", epgUrl?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            PlaylistType.XTREAM -> {
                o.put("serverUrl", server).put("username", username)
                // A null or empty password is left out of the body.
                if (!password.isNullOrEmpty()) o.put("password", password)
            }
        }
        return o
    }

    private fun isFireTv(): Boolean =
        appContext.packageManager.hasSystemFeature("amazon.hardware.fire_tv")

    /**
     * A missing package or null versionName yields 0, so the User-Agent ends in /0.
     */
    private fun appVersion(): String = try {
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "0"
    } catch (e: PackageManager.NameNotFoundException) {
        "0"
    }

    companion object {
        // Concurrent calls on a device without a token register it only once.
        private val REGISTER_LOCK = Any()

        /**
         * JSONException becomes ApiException so callers handle a single error type.
         */
        private fun obj(text: String): JSONObject {
            val json = try {
                JSONObject(text)
            } catch (e: JSONException) {
                throw ApiException("Respuesta de la API no válida")
            }
            // Soporta tanto {data:{...}} como el objeto plano.
            return json.optJSONObject("data") ?: json
        }
        private fun jsonArray(text: String): JSONArray {
            val trimmed = text.trim()
            return try {
                // A body starting with [ is a bare array; otherwise the array is read from
                // playlists, and an object without that key gives an empty array.
                if (trimmed.startsWith("[")) JSONArray(trimmed)
                else JSONObject(trimmed).optJSONArray("playlists") ?: JSONArray()
            } catch (e: JSONException) {
                throw ApiException("Respuesta de la API no válida")
            }
        }
        /**
         * has and isNull together treat a missing key and JSON null alike, and ifEmpty maps an
         * empty string to null as well.
         */
        private fun JSONObject.str(key: String): String? =
            if (has(key) && !isNull(key)) optString(key).ifEmpty { null } else null
        /**
         * Long.MIN_VALUE marks a value that optLong cannot read as a number, so a non-numeric
         * field gives null.
         */
        private fun JSONObject.long(key: String): Long? =
            if (has(key) && !isNull(key)) optLong(key, Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE } else null
    }
}
