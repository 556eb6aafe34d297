/*
 * Checks the storage and network rules under the account screens against the real ApiClient,
 * AppPrefs and SecretBox, reading the raw preferences file to see what is actually stored.
 * SecretBox must hide and randomise the plaintext and return null for anything altered. AppPrefs
 * keeps the device token sealed and reads an undecryptable one as absent, which makes ApiClient
 * register (POST) before its GET. Refusals surface as ApiException with an HTTP code and a Spanish
 * userMessage, and a blank or non-HTTPS address is refused before any request is recorded.
 */
package com.valrovia.tv.data

import android.content.Context
import android.util.Base64
import com.valrovia.testing.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules T11–T13 rest on: ApiClient, AppPrefs, SecretBox. */
@RunWith(RobolectricTestRunner::class)
class ApiAndPrefsRulesTest {
    /**
     * A getter, so each use asks Robolectric for the current test's application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The file AppPrefs writes to, opened directly so a test can inspect or corrupt stored values
     * behind its back.
     */
    private val raw get() = app.getSharedPreferences("valrovia_prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() = StandIns.reset()

    @Test
    fun secretBoxReadsBackOnlyWhatItSealed() {
        val sealed = SecretBox.encrypt("token-123")
        assertFalse(sealed.contains("token-123"))
        // Two seals of the same text differ, so each call adds randomness, yet decrypt still
        // restores the text.
        assertNotEquals(sealed, SecretBox.encrypt("token-123"))
        assertEquals("token-123", SecretBox.decrypt(sealed))

        // The sealed form is split at the first colon into a prefix and a Base64 body. Flipping
        // the lowest bit of the body's last byte simulates tampering.
        val prefix = sealed.substringBefore(':') + ":"
        val tampered = Base64.decode(sealed.removePrefix(prefix), Base64.NO_WRAP)
        tampered[tampered.size - 1] = (tampered.last().toInt() xor 1).toByte()
        // Each variant must decrypt to null rather than throw: the bare plaintext, the prefix
        // alone, two malformed bodies and the tampered one. The input doubles as the assertion
        // message.
        listOf("token-123", prefix, prefix + "AAAA", prefix + "%%%", prefix + Base64.encodeToString(tampered, Base64.NO_WRAP))
            .forEach { assertNull(it, SecretBox.decrypt(it)) }
    }

    @Test
    fun theTokenIsKeptSealedAndAnUnreadableOneRegistersAgain() {
        StandIns.useApi()
        val prefs = AppPrefs(app)
        prefs.deviceToken = "abc123"
        // The stored value must not contain the plain token, while the getter still returns it.
        assertFalse(raw.getString("device_token_enc", "")!!.contains("abc123"))
        assertEquals("abc123", prefs.deviceToken)

        // commit writes at once, and the unreadable value makes the getter return null.
        raw.edit().putString("device_token_enc", "v1:ilegible").commit()
        assertNull(prefs.deviceToken)
        val before = StandIns.api.received.size
        // Without a usable token, license() must register with a POST and then make its GET, in
        // that order.
        ApiClient(app).license()
        val sent = StandIns.api.received.drop(before)
        assertEquals(listOf("POST", "GET"), sent.map { it.method })
        val body = JSONObject(sent[0].body)
        // Registration sends this installation's id and the android-tv platform. The GET then uses
        // the token that registration stored.
        assertEquals(prefs.installationId(), body.getString("installationId"))
        assertEquals("android-tv", body.getString("platform"))
        assertEquals("Bearer ${prefs.deviceToken}", sent[1].headers["authorization"])

        // Another server address drops the token.
        prefs.setApiBaseUrl(StandIns.api.baseUrl)
        // Setting the address again, even to the same server, clears the token.
        assertNull(prefs.deviceToken)
    }

    @Test
    fun apiRefusalsBecomeReadableMessages() {
        StandIns.useApi()
        val api = ApiClient(app)
        // Returns the ApiException the call throws. fail then throw lets the helper compile with
        // an ApiException return type.
        fun refusal(call: () -> Unit): ApiException {
            try {
                call()
            } catch (e: ApiException) {
                return e
            }
            fail("no refusal")
            throw AssertionError()
        }

        val licence = refusal { api.listPlaylists() }
        // Without a licence, listing playlists is refused with 402.
        assertEquals(402, licence.httpCode)
        assertEquals("Hace falta una licencia activa para consultar las listas.", licence.userMessage)

        // A token the server does not know is reported, not swapped for a new one.
        AppPrefs(app).deviceToken = "desconocido"
        // Only requests made after this mark are checked, so a /register from earlier tests
        // doesn't count.
        var before = StandIns.api.received.size
        val stale = refusal { api.license() }
        assertEquals(401, stale.httpCode)
        assertEquals("Dispositivo no autorizado. Contacta con soporte.", stale.userMessage)
        assertTrue(StandIns.api.received.drop(before).none { it.path.endsWith("/register") })

        // Addresses that are refused before anything is sent.
        before = StandIns.api.received.size
        // A blank address and an http one each get their own message. The count taken before both
        // shows that neither reached the server.
        AppPrefs(app).setApiBaseUrl(" ")
        assertEquals("Configura la URL HTTPS de la API en Ajustes", refusal { api.license() }.userMessage)
        AppPrefs(app).setApiBaseUrl(StandIns.api.baseUrl.replace("https:", "http:"))
        assertEquals("La URL de la API debe usar HTTPS", refusal { api.license() }.userMessage)
        assertEquals(before, StandIns.api.received.size)
    }

    @Test
    fun languagesAndTrackChoicesAreNormalised() {
        val prefs = AppPrefs(app)
        // es is the default interface language.
        assertEquals("es", prefs.language)
        prefs.language = "pt"
        assertEquals("pt", prefs.language)
        // French is a track language only.
        prefs.language = "fr"
        assertEquals("es", prefs.language)
        // A stored code written past AppPrefs is also normalised on read, not only on write.
        raw.edit().putString("language", "xx").commit()
        assertEquals("es", prefs.language)

        // Audio has no off choice, so off and unknown codes read back as auto. Subtitles accept
        // off and a track language such as de.
        prefs.preferredAudio = "off"
        assertEquals("auto", prefs.preferredAudio)
        prefs.preferredSubtitles = "off"
        assertEquals("off", prefs.preferredSubtitles)
        prefs.preferredSubtitles = "de"
        assertEquals("de", prefs.preferredSubtitles)
        prefs.preferredAudio = "xx"
        assertEquals("auto", prefs.preferredAudio)
    }
}
