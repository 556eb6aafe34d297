/*
 * Builds the phone's account screen in code and runs two server calls from it: a license lookup
 * and a request for a temporary pairing code. onCreate assembles three cards and a shortened
 * installation identifier, and onResume starts refresh, which checks the stored API base URL,
 * calls ensureRegistered and then shows the license. requestCode fetches a code that showCode
 * displays and, when an expiry can be worked out, counts down once per second through the ticker
 * posted on the main-looper handler. Both calls share the busy flag, so only one runs at a time,
 * and a codeDeadline of zero means no countdown is running.
 */
package com.valrovia.mobile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.valrovia.tv.SettingsActivity
import com.valrovia.tv.data.ApiClient
import com.valrovia.tv.data.AppPrefs
import com.valrovia.tv.data.LicenseInfo
import com.valrovia.tv.data.PairingCode
import com.valrovia.tv.ui.StatusView
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.runAsync

import java.text.ParseException

/**
 * Cuenta y licencia del usuario en el móvil: estado de la licencia,
 * vinculación por código temporal, copia del código para llevarlo al portal
 * web y acceso a la configuración.
 */
class MobileAccountActivity : Activity() {

    private lateinit var status: StatusView
    private lateinit var errors: ErrorPanel
    private lateinit var licenseState: TextView
    private lateinit var licenseDetail: TextView
    private lateinit var codeText: TextView
    private lateinit var codeHint: TextView
    private lateinit var pairButton: Button
    private lateinit var copyCodeButton: Button

    /**
     * Bound to the main looper, so each ticker run happens on the main thread, where it updates
     * the views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The moment the code expires, measured on the elapsedRealtime clock in milliseconds. Zero
     * means no countdown.
     */
    private var codeDeadline: Long = 0
    /**
     * Set while a license or code request is in flight. Any call to refresh or requestCode made in
     * that time is dropped, not queued.
     */
    private var busy = false

    /**
     * Runs once per second by posting itself again, until countdown returns null or codeDeadline
     * is cleared.
     */
    private val ticker = object : Runnable {
        override fun run() {
            // Stops a run that was already posted once the deadline has been cleared.
            if (codeDeadline == 0L) return
            // Integer division truncates to whole seconds. For example, 4,999 ms left gives 4.
            val remaining = (codeDeadline - SystemClock.elapsedRealtime()) / 1000
            val label = MobileLogic.countdown(remaining)
            // A null label is taken as expiry. The screen switches to the expired state and no
            // further run is scheduled.
            if (label == null) {
                codeHint.text = "El código ha caducado. Pide uno nuevo."
                codeText.setTextColor(Ui.MUTED)
                pairButton.text = "Obtener código nuevo"
                copyCodeButton.visibility = View.GONE
                // Resetting the deadline makes any later run return at once.
                codeDeadline = 0
            } else {
                codeHint.text = "Introdúcelo en el portal web · caduca en $label"
                handler.postDelayed(this, 1000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = mobileContent(this)

        content.addView(
            screenHeader(this, "Mi cuenta", "Licencia y vinculación de este móvil")
        )

        status = StatusView(this)
        // The panel's retry action reruns the full license refresh.
        errors = ErrorPanel(this).apply { onRetry = { refresh() } }
        content.addView(status)
        content.addView(errors)

        // Estado de la licencia.
        licenseState = MobileUi.label(this, "—", textSizeSp = 22f, bold = true)
        licenseDetail = MobileUi.label(this, "", textSizeSp = 13f, color = Ui.MUTED)
        content.addView(
            MobileUi.card(this).apply {
                addView(
                    MobileUi.label(
                        context,
                        "LICENCIA",
                        textSizeSp = 11f,
                        color = Ui.ACCENT,
                        bold = true,
                    ).apply { letterSpacing = 0.14f },
                )
                addView(licenseState)
                addView(licenseDetail)
                addView(
                    MobileUi.buttonPair(
                        context,
                        MobileUi.secondaryButton(context, "↻  Actualizar") { refresh() },
                        null,
                    ),
                )
            },
        )

        // Emparejamiento con código.
        codeText = MobileUi.label(this, "", textSizeSp = 34f, color = Ui.ACCENT, bold = true).apply {
            letterSpacing = 0.18f
            gravity = Gravity.CENTER
            // Stays hidden until showCode receives the first code.
            visibility = View.GONE
        }
        codeHint = MobileUi.label(
            this,
            "Pide un código temporal y escríbelo en el portal web con tu cuenta verificada. El periodo de prueba, si te corresponde, se concede una vez por cuenta.",
            textSizeSp = 13f,
            color = Ui.MUTED,
        )
        pairButton = MobileUi.primaryButton(this, "Obtener código") { requestCode() }
        // Hidden until a code arrives. The ticker hides it again when that code expires.
        copyCodeButton = MobileUi.secondaryButton(this, "Copiar código") {
            copyPairingCode()
        }.apply { visibility = View.GONE }

        content.addView(
            MobileUi.card(this).apply {
                addView(
                    MobileUi.label(
                        context,
                        "VINCULAR ESTE MÓVIL",
                        textSizeSp = 11f,
                        color = Ui.ACCENT,
                        bold = true,
                    ).apply { letterSpacing = 0.14f },
                )
                addView(codeText)
                addView(codeHint)
                addView(
                    MobileUi.buttonPair(
                        context,
                        pairButton,
                        MobileUi.secondaryButton(context, "↗  Portal web") { openPortal() },
                    ),
                )
                addView(copyCodeButton)
            },
        )

        // Acceso a los ajustes.
        content.addView(
            MobileUi.card(this).apply {
                addView(
                    MobileUi.label(
                        context,
                        "AJUSTES",
                        textSizeSp = 11f,
                        color = Ui.ACCENT,
                        bold = true,
                    ).apply { letterSpacing = 0.14f },
                )
                addView(MobileUi.label(context, "Preferencias de listas, conexión y reproducción.", textSizeSp = 13f, color = Ui.MUTED))
                addView(
                    MobileUi.buttonPair(
                        context,
                        MobileUi.secondaryButton(context, "Abrir ajustes") {
                            startActivity(Intent(this@MobileAccountActivity, SettingsActivity::class.java))
                        },
                        null,
                    ),
                )
            },
        )

        // Identificador de instalación abreviado, solo informativo.
        val installationId = AppPrefs(this).installationId()
        // Only the first eight characters of the identifier are shown, followed by an ellipsis.
        content.addView(
            MobileUi.label(
                this,
                "Identificador de instalación: ${installationId.take(8)}…",
                textSizeSp = 12f,
                color = Ui.MUTED,
            ).apply { setPadding(MobileUi.dp(context, 4), MobileUi.dp(context, 10), 0, 0) },
        )

        shellWithBar(content, NavTab.ACCOUNT)
    }

    override fun onResume() {
        super.onResume()
        // Runs every time the screen comes back to the front, such as after returning from the web
        // portal. This picks up a license that was activated there.
        refresh()
    }

    override fun onDestroy() {
        // Removes any pending ticker run so it cannot touch the views after the activity is
        // destroyed.
        handler.removeCallbacks(ticker)
        super.onDestroy()
    }

    private fun refresh() {
        val prefs = AppPrefs(this)
        // This check comes before the busy guard, so the error is shown even while a request is in
        // flight, and no network call is made.
        if (prefs.apiBaseUrl == null) {
            errors.show(
                FriendlyError(
                    "Falta configurar la conexión",
                    "Comprueba tu conexión a Internet y vuelve a abrir la app.",
                    ErrorAction.RETRY,
                ),
            )
            return
        }
        // Ignores repeat taps while a request is in flight. The flag is cleared only in the result
        // callback.
        if (busy) return
        busy = true
        errors.hide()
        status.loading("Consultando tu licencia…")

        val api = ApiClient(this)
        runAsync(
            this,
            {
                // Registration runs first in the same background block, so license() is called
                // only once ensureRegistered returns without throwing.
                api.ensureRegistered()
                api.license()
            },
        ) { result ->
            busy = false
            // The callback receives the block's outcome as a Result. Success fills the license
            // card, and any thrown error goes to the error panel.
            status.hide()
            result.onSuccess { showLicense(it) }
            result.onFailure { errors.show(it) }
        }
    }

    private fun showLicense(license: LicenseInfo) {
        licenseState.text = MobileLogic.licenseLabel(license.status)
        // The state label turns the accent colour when the license is active and the error colour
        // otherwise.
        licenseState.setTextColor(if (license.isActive) Ui.ACCENT else Ui.ERROR)
        val detail = mutableListOf<String>()
        license.plan?.let { detail += "Plan: $it" }
        // Only the first ten characters of the expiry are shown. For an ISO timestamp, that is the
        // date part.
        license.expiresAt?.let { detail += "Válida hasta: ${it.take(10)}" }
        // An inactive license adds a prompt to pair the phone as the last detail line.
        if (!license.isActive) detail += "Vincula el móvil para activar la licencia de tu cuenta."
        licenseDetail.text = detail.joinToString("\n")
    }

    private fun requestCode() {
        // Shares the busy flag with refresh, so a code request and a license query never overlap.
        if (busy) return
        busy = true
        errors.hide()
        status.loading("Generando código…")
        val api = ApiClient(this)
        runAsync(this, { api.pairingCode() }) { result ->
            busy = false
            status.hide()
            result.onSuccess { showCode(it) }
            result.onFailure { errors.show(it) }
        }
    }

    private fun showCode(code: PairingCode) {
        // Cancels the countdown of any earlier code, so that renewing the code does not start a
        // second chain of ticker runs.
        handler.removeCallbacks(ticker)
        codeText.text = code.code
        copyCodeButton.visibility = View.VISIBLE
        codeText.setTextColor(Ui.ACCENT)
        codeText.visibility = View.VISIBLE
        pairButton.text = "Renovar código"

        // expiresInSeconds takes priority and is converted to milliseconds. For example, 300
        // becomes 300,000. Only when it is absent is the absolute expiresAt parsed and compared
        // with the wall clock.
        val ttlMs = code.expiresInSeconds?.let { it * 1000 }
            ?: code.expiresAt?.let { parseIsoUtc(it)?.let { epoch -> epoch - System.currentTimeMillis() } }
        // A missing, unparsable, zero or already-past expiry gives a static hint with no
        // countdown.
        if (ttlMs != null && ttlMs > 0) {
            // The deadline is stored on the elapsedRealtime clock, so changes to the wall clock
            // after this point do not affect the countdown.
            codeDeadline = SystemClock.elapsedRealtime() + ttlMs
            // Running the ticker directly shows the first label at once. The ticker then schedules
            // each following second itself.
            ticker.run()
        } else {
            codeDeadline = 0
            codeHint.text = "Introdúcelo en el portal web y después pulsa «Actualizar»."
        }
    }

    private fun copyPairingCode() {
        // Reads the code from what is shown on screen. Before any code has been received, the text
        // is empty and the toast below asks for one.
        val code = codeText.text?.toString().orEmpty()
        if (code.isBlank()) {
            android.widget.Toast.makeText(this, "Primero solicita un código de activación.", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Puts the code on the clipboard as plain text with a fixed label.
        clipboard.setPrimaryClip(ClipData.newPlainText("Código Lumavista", code))
        android.widget.Toast.makeText(this, "Código copiado. Pégalo en el portal Lumavista.", android.widget.Toast.LENGTH_SHORT).show()
    }

    private fun openPortal() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PORTAL_URL)))
        } catch (_: ActivityNotFoundException) {
            errors.show(
                FriendlyError(
                    "No hay navegador disponible",
                    "Abre $PORTAL_URL desde otro dispositivo.",
                    ErrorAction.RETRY,
                ),
            )
        }
    }

    /**
     * Accepts only strings that end in "Z" and are at least 19 characters long. It parses the
     * first 19 characters as yyyy-MM-dd'T'HH:mm:ss in UTC, so fractional seconds are dropped. The
     * result is epoch milliseconds, or null when the format does not match.
     */
    private fun parseIsoUtc(s: String): Long? {
        return try {
            if (!s.endsWith("Z") || s.length < 19) return null
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
            sdf.parse(s.substring(0, 19))?.time
        } catch (_: ParseException) {
            null
        }
    }

    companion object {
        /**
         * Used both as the browser target and in the error text shown when no browser can open it.
         */
        private const val PORTAL_URL = "https://www.lumavista.example/portal/"
    }
}
