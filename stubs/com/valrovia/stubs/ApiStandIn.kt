// Stand-in for the product's own HTTPS backend API (/v1 device routes used by ApiClient), which
// can't be reached here. It runs on loopback for tests and local runs; the licence part always
// refuses, so nothing that needs an active licence can succeed against it.
package com.valrovia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves the /api routes over HTTPS on a random loopback port, using the key pair in
 * stubs/api-standin.p12, and logs each request before answering it. start must run before baseUrl,
 * stop or any request, since the data, server and executor fields are lateinit and set only there.
 * Registration is the one route open without a bearer token. It maps each installationId to one
 * stable device id but issues a fresh token on every call. Every other route answers 401 unless
 * its token was issued by register on this instance. A POST can act as another verb through an
 * X-HTTP-Method-Override header.
 */
class ApiStandIn {

    /** One request as received; header names are lower-case. */
    data class Received(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    private val log = CopyOnWriteArrayList<Received>()
    val received: List<Received> get() = log

    /** installationId → device id, and every token issued → installationId. */
    private val devices = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    private lateinit var data: JSONObject
    private lateinit var server: HttpsServer
    private lateinit var executor: ExecutorService

    val baseUrl: String get() = "https://127.0.0.1:${server.address.port}$BASE_PATH"

    fun start(): ApiStandIn {
        data = JSONObject(File(DIR, "api-standin.json").readText())
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(serverContext())
        executor = Executors.newCachedThreadPool { Thread(it, "api-standin").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("$BASE_PATH/") { ex ->
            try {
                handle(ex)
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() }
        log.add(Received(ex.requestMethod, ex.requestURI.rawPath, headers, body))
        val path = ex.requestURI.rawPath.removePrefix(BASE_PATH)
        val method = ex.requestMethod.uppercase().let { m ->
            if (m == "POST") headers["x-http-method-override"]?.uppercase() ?: m else m
        }

        if (path == "/v1/devices/register") {
            if (method != "POST") return send(ex, 405, error("method_not_allowed"))
            return register(ex, body)
        }
        val token = headers["authorization"]?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        if (token == null || !tokens.containsKey(token)) return send(ex, 401, error("unauthorized"))

        when {
            path == "/v1/device/license" && method == "GET" ->
                // A licence server stand-in: it never grants a licence.
                send(ex, 200, JSONObject().put("active", false))
            path == "/v1/device/pairing-code" && method == "POST" -> {
                val seconds = data.optLong("pairingCodeSeconds", 600)
                val expires = Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS)
                send(
                    ex, 200,
                    JSONObject().put("code", pairingCode())
                        .put("expiresInSeconds", seconds)
                        .put("expiresAt", ISO.format(expires)),
                )
            }
            path == "/v1/device/wallpaper" && method == "GET" ->
                send(ex, 200, JSONObject().put("effective", JSONObject().put("assetId", data.opt("wallpaperAssetId"))))
            path == "/v1/device/playlists" && method in setOf("GET", "POST") ||
                path.startsWith("/v1/device/playlists/") && path.length > 21 && method in setOf("PATCH", "DELETE") ->
                // Playlists need an active licence, which no device here has.
                send(ex, 402, error("license_required"))
            path == "/v1/device/license" || path == "/v1/device/pairing-code" || path == "/v1/device/wallpaper" ||
                path.startsWith("/v1/device/playlists") -> send(ex, 405, error("method_not_allowed"))
            else -> send(ex, 404, error("not_found"))
        }
    }

    private fun register(ex: HttpExchange, body: String) {
        val json = try {
            JSONObject(body)
        } catch (e: JSONException) {
            return send(ex, 400, error("invalid_json"))
        }
        val installationId = json.optString("installationId").trim()
        if (installationId.isEmpty()) return send(ex, 400, error("installationId_required"))
        val deviceId = devices.computeIfAbsent(installationId) { UUID.randomUUID().toString() }
        val token = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = installationId
        send(ex, 201, JSONObject().put("deviceToken", token).put("device", JSONObject().put("id", deviceId)))
    }

    private fun pairingCode(): String {
        val length = 6 + random.nextInt(3)
        return (1..length).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
    }

    private fun error(code: String) = JSONObject().put("error", code)

    private fun send(ex: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        private const val BASE_PATH = "/api"
        private const val PASSWORD = "standin"
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val DIR = File(System.getProperty("user.dir"), "stubs")
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)

        private fun keyStore(): KeyStore = KeyStore.getInstance("PKCS12").apply {
            File(DIR, "api-standin.p12").inputStream().use { load(it, PASSWORD.toCharArray()) }
        }

        private fun serverContext(): SSLContext {
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(keyStore(), PASSWORD.toCharArray())
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }

        /**
         * Makes this process trust the stand-in's certificate the way a device trusts a
         * user-installed CA: the certificate is added next to the JDK's default trust anchors and
         * the result becomes the default socket factory of HttpsURLConnection. The default
         * hostname checks stay as they are (the certificate names localhost and 127.0.0.1).
         */
        fun trustOnThisDevice() {
            val defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }
                .trustManagers.filterIsInstance<X509TrustManager>()
            val anchors = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
            defaults.flatMap { it.acceptedIssuers.asList() }
                .forEachIndexed { i, cert -> anchors.setCertificateEntry("default-$i", cert) }
            val own = keyStore()
            anchors.setCertificateEntry("api-standin", own.getCertificate(own.aliases().nextElement()) as X509Certificate)
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(anchors) }
            val context = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        }
    }
}
