/*
 * Builds the home screen, shows the device's license state, and issues pairing codes with a live
 * countdown and a QR. Each onResume calls refresh, which registers the device and fetches the
 * license in one background job, then showLicense renders it. requestPairingCode fetches a code
 * that showCode displays, turns into a QR and times with the ticker on the monotonic clock.
 * Dashboard tiles and navigation routes go through openDefault or openHomeGuide, which reuse
 * Session.playlists when it is non-empty and otherwise load playlists first. The busy,
 * openingGuide and openingSplit flags drop repeat taps while a matching request runs, and busy is
 * shared, so a refresh in flight also blocks a code request.
 */
package com.valrovia.tv

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.valrovia.tv.data.ApiClient
import com.valrovia.tv.data.AppPrefs
import com.valrovia.tv.data.CatalogueSection
import com.valrovia.tv.data.EpgLoader
import com.valrovia.tv.data.LicenseInfo
import com.valrovia.tv.data.PairingCode
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.PlaylistType
import com.valrovia.tv.data.Session
import com.valrovia.tv.ui.StatusView
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.openHomeMultiView
import com.valrovia.tv.ui.runAsync
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Home screen: dashboard, license status and pairing code. */
class MainActivity : Activity() {

    private lateinit var status: StatusView
    private lateinit var licenseText: TextView
    private lateinit var codeText: TextView
    private lateinit var codeHint: TextView
    private lateinit var pairQrImage: ImageView
    private lateinit var pairButton: Button
    /**
     * Set from the settings dashboard tile in onCreate; refresh moves focus to it when no API base
     * URL is configured.
     */
    private lateinit var settingsButton: View
    /**
     * Main-looper handler, so ticker runs on the UI thread and may touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Monotonic-clock instant at which the shown code expires; 0 means no countdown is running.
     */
    private var codeDeadline = 0L
    private var pairingVisible = false

    /**
     * Shared by refresh and requestPairingCode; cleared in their onResult whether the job
     * succeeded or failed.
     */
    private var busy = false

    // Countdown for the displayed pairing code, measured on the monotonic clock
    // (elapsedRealtime) so it does not depend on the wall clock.
    private val ticker = object : Runnable {
        override fun run() {
            // A zero deadline ends the chain, because returning here skips the repost below.
            if (codeDeadline == 0L) return
            // Integer division truncates to whole seconds, so 125 400 ms left gives 125, shown as
            // 2:05.
            val remaining = (codeDeadline - SystemClock.elapsedRealtime()) / 1000
            if (remaining <= 0) {
                codeHint.text = "Código caducado. Pulsa «Renovar código»."
                codeText.setTextColor(Ui.MUTED)
                pairQrImage.visibility = View.GONE
                // Clearing the deadline stops further ticks; the expired code stays in codeText,
                // so it can still be copied.
                codeDeadline = 0L
            } else {
                codeHint.text = "Introdúcelo en la web de Lumora · caduca en %d:%02d".format(
                    remaining / 60,
                    remaining % 60,
                )
                // Reschedules itself only while time remains; showCode and onDestroy remove any
                // pending post.
                handler.postDelayed(this, 1000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.screen(this)
        status = StatusView(this)
        licenseText = Ui.text(this, "Licencia: —", 20f)
        codeText = Ui.text(this, "", 48f, Ui.ACCENT).apply { letterSpacing = 0.15f }
        pairQrImage = ImageView(this).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.GONE
        }
        // The hint wording depends on whether the app runs under the mobile package name, the same
        // test that sets mobile below.
        codeHint = Ui.text(
            this,
            if (packageName == "com.valrovia.mobile") {
                "Vincula este móvil desde el portal web con tu cuenta verificada. El periodo de prueba, si te corresponde, se concede una vez por cuenta."
            } else {
                "Vincula el televisor con tu cuenta verificada; el periodo de prueba, si aún te corresponde, se concede una vez por cuenta."
            },
            17f,
            Ui.MUTED,
        )
        // This label is replaced in the pairing section and again by showCode once a code exists.
        pairButton = Ui.button(this, "Obtener código") { requestPairingCode() }

        // Chooses between the mobile and TV layouts for the header, the hero block and the account
        // heading.
        val mobile = packageName == "com.valrovia.mobile"

        if (mobile) {
            // Mobile header.
            root.addView(
                Ui.row(
                    this,
                    Ui.text(this, "▷  LUMORA PLAYER", 24f, Ui.ACCENT).apply {
                        typeface = Typeface.DEFAULT_BOLD
                    },
                    Ui.text(this, "◌", 23f, Ui.ACCENT),
                ),
            )
            root.addView(
                Ui.text(this, "TU ENTRETENIMIENTO", 11f, Ui.ACCENT).apply {
                    letterSpacing = 0.2f
                    setPadding(0, Ui.dp(context, 15), 0, 0)
                },
            )
        } else {
            root.addView(Ui.text(this, "LUMORA", 13f, Ui.ACCENT).apply { letterSpacing = 0.24f })
            root.addView(
                Ui.text(this, "Tu contenido.\nTodas tus pantallas.", 31f).apply {
                    setPadding(0, Ui.dp(context, 8), 0, Ui.dp(context, 9))
                },
            )
            root.addView(Ui.text(this, "TV en directo  ·  Películas  ·  Series", 14f, Ui.MUTED))
        }
        root.addView(status)

        if (mobile) {
            // Accent hero on a gradient background.
            root.addView(
                Ui.text(this, "Tu contenido,\nuna sola experiencia.", 25f).apply {
                    typeface = Typeface.DEFAULT_BOLD
                    setPadding(
                        Ui.dp(context, 16), Ui.dp(context, 20),
                        Ui.dp(context, 16), Ui.dp(context, 20),
                    )
                    // Three-stop diagonal gradient with rounded corners behind the mobile hero
                    // text.
                    background = GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        intArrayOf(-16299172, -15520694, -11856054),
                    ).apply { cornerRadius = Ui.dp(context, 20).toFloat() }
                },
            )
        }
        // licenseText was created at 20sp; it is resized and padded here before being added.
        licenseText.apply {
            textSize = 15f
            setPadding(0, Ui.dp(context, 16), 0, Ui.dp(context, 14))
        }
        root.addView(licenseText)

        // Dashboard grid.
        root.addView(Ui.text(this, "EXPLORAR", 12f, Ui.ACCENT).apply { letterSpacing = 0.16f })
        // The live, split, movies and series tiles route through openDefault; the settings tile is
        // also kept in settingsButton.
        root.addView(
            Ui.dashboardGrid(
                this,
                Ui.dashboardTile(this, "▣", "TV en directo", -16299172) { openDefault("live") },
                Ui.dashboardTile(this, "▦", "Pantalla dividida", -15581346) { openDefault("split") },
                Ui.dashboardTile(this, "◉", "Películas", -10935746) { openDefault("vod") },
                Ui.dashboardTile(this, "▤", "Series", -12181142) { openDefault("series") },
                Ui.dashboardTile(this, "☷", "Mis listas", -15578522) {
                    startActivity(Intent(this, PlaylistsActivity::class.java))
                },
                Ui.dashboardTile(this, "☆", "Favoritos", -10337513) {
                    startActivity(Intent(this, FavoritesActivity::class.java))
                },
                Ui.dashboardTile(this, "⚙", "Ajustes", -14795413) {
                    startActivity(Intent(this, SettingsActivity::class.java))
                }.also { settingsButton = it },
            ),
        )

        // Pairing section, hidden until the "Vincular dispositivo" button toggles it.
        val pairingSection = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        pairingSection.addView(Ui.text(this, "CONECTA TU DISPOSITIVO", 12f, Ui.ACCENT).apply {
            letterSpacing = 0.13f
            setPadding(0, Ui.dp(context, 17), 0, Ui.dp(context, 5))
        })
        pairingSection.addView(
            Ui.text(this, "Vincula el reproductor a tu cuenta para sincronizar tus listas.", 14f, Ui.MUTED),
        )
        // Overrides the 48sp size given when codeText was created.
        pairingSection.addView(codeText.apply { textSize = 35f })
        // QR with the portal URL and the code prefilled; the code also stays as plain text.
        pairingSection.addView(pairQrImage, LinearLayout.LayoutParams(Ui.dp(this, 220), Ui.dp(this, 220)))
        pairingSection.addView(codeHint.apply { textSize = 13f })
        pairingSection.addView(
            Ui.row(
                this,
                pairButton.apply { text = "⌁  Obtener código" },
                Ui.button(this, "Copiar código") { copyPairingCode() },
            ),
        )
        // Re-check the license against the server, and open the web portal.
        pairingSection.addView(
            Ui.row(
                this,
                Ui.button(this, "↻  Actualizar") { refresh() },
                Ui.button(this, "↗  Portal web") {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.lumora.example/portal/")),
                    )
                },
            ),
        )

        // Mobile account heading.
        if (mobile) {
            root.addView(Ui.text(this, "♛  MI CUENTA", 17f, Ui.ACCENT).apply {
                setPadding(0, Ui.dp(context, 24), 0, Ui.dp(context, 6))
            })
            root.addView(Ui.text(this, "Estado de tu dispositivo y licencia", 13f, Ui.MUTED))
        }
        // Toggles the hidden pairing section; pairingVisible mirrors its visibility.
        root.addView(Ui.button(this, "⌁  Vincular dispositivo") {
            pairingVisible = !pairingVisible
            pairingSection.visibility = if (pairingVisible) View.VISIBLE else View.GONE
        })
        root.addView(pairingSection)
        // Installs root as the screen with mobile scrolling enabled and the home tab selected.
        Ui.setScreen(this, root, allowMobileScroll = true, selectedTab = "home")

        // Server-provided backdrop, applied when fetched; nothing changes if there is none
        // or the fetch fails.
        runAsync(
            this,
            work = { ApiClient(applicationContext).wallpaperAsset() },
            onResult = { result ->
                result.onSuccess { asset ->
                    if (asset != null && !isFinishing) {
                        // isFinishing is checked because the fetch can complete after the activity
                        // has started closing.
                        root.setBackground(Ui.wallpaperBackground(this, asset))
                    }
                }
            },
        )
        // Posted so the route is handled after the screen has been set up; onNewIntent handles it
        // directly because the activity already exists by then. A re-created screen has handled it.
        if (savedInstanceState == null) root.post { intent?.getStringExtra(EXTRA_NAV_ROUTE)?.let(::handleNavRoute) }
    }

    /**
     * setIntent makes getIntent return this newer intent, and its route is handled at once.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra(EXTRA_NAV_ROUTE)?.let(::handleNavRoute)
    }

    /**
     * Unknown routes are ignored, and "home" is a no-op because this screen is already showing.
     */
    private fun handleNavRoute(route: String) {
        when (route) {
            "home" -> Unit
            "search" -> openDefault("live")
            "lists" -> startActivity(Intent(this, PlaylistsActivity::class.java))
            "epg" -> openHomeGuide()
            "profile" -> startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    /**
     * Set while the guide is being resolved, so repeat requests are dropped until it is cleared.
     */
    private var openingGuide = false

    /** Opens the guide on the default playlist — or, without one, any list that has EPG. */
    private fun openHomeGuide() {
        if (openingGuide) return
        openingGuide = true
        // A non-empty cache skips the network; an empty one triggers a playlist fetch before
        // choosing a guide source.
        val cached = Session.playlists
        if (cached.isNotEmpty()) {
            openGuideFrom(cached)
        } else {
            status.loading("Buscando una lista con guía EPG…")
            runAsync(
                this,
                work = { ApiClient(this).listPlaylists() },
                onResult = { result ->
                    result.onSuccess { openGuideFrom(it) }
                    result.exceptionOrNull()?.let { error ->
                        openingGuide = false
                        status.error(Ui.messageOf(error))
                    }
                },
            )
        }
    }

    private fun openGuideFrom(lists: List<Playlist>) {
        Session.playlists = lists
        // Default list if it has EPG, else any list with EPG.
        val prefs = getSharedPreferences("valrovia_selection", MODE_PRIVATE)
        // Matches the saved default id; with no saved default the lookup gets null, which no
        // playlist id equals.
        val preferred = lists.firstOrNull { it.id == prefs.getString("default_playlist", null) }
        // The default wins only if it has EPG; otherwise the first list with EPG is used, so with
        // lists A (no EPG) and B (EPG) and default A, B is opened.
        val target = (preferred?.takeIf { EpgLoader.isAvailable(it) })
            ?: lists.firstOrNull { EpgLoader.isAvailable(it) }
        if (target == null) {
            openingGuide = false
            status.error("No hay una lista con URL EPG. Añade una en Ajustes o en el portal OndaVeo.")
            return
        }
        val cached = Session.guideChannels
        // Session.guideChannels pairs a playlist id with its channels, so the cache is reused only
        // for the same target playlist.
        if (cached != null && cached.first == target.id) {
            openingGuide = false
            Session.currentContentKind = "live"
            startActivity(Intent(this, GuideActivity::class.java).putExtra("playlist_id", target.id))
        } else {
            status.loading("Cargando canales para la guía EPG…")
            // openingGuide is cleared on both outcomes of the channel load, so a failure does not
            // block later attempts.
            runAsync(
                this,
                work = { EpgLoader.guideChannels(target) },
                onResult = { result ->
                    openingGuide = false
                    result.onSuccess { channels ->
                        Session.guideChannels = target.id to channels
                        Session.currentContentKind = "live"
                        status.hide()
                        startActivity(
                            Intent(this, GuideActivity::class.java).putExtra("playlist_id", target.id),
                        )
                    }
                    result.exceptionOrNull()?.let { error -> status.error(Ui.messageOf(error)) }
                },
            )
        }
    }

    /**
     * Guards only the split-screen path; the other kinds have no duplicate-tap guard.
     */
    private var openingSplit = false

    /** Opens [kind] on the default playlist, loading the playlists first if none are cached. */
    private fun openDefault(kind: String) {
        // Same cache-or-fetch pattern as openHomeGuide; a fetched list is stored in Session before
        // launching.
        val cached = Session.playlists
        if (cached.isNotEmpty()) {
            launchDefault(cached, kind)
        } else {
            status.loading("Cargando tu biblioteca…")
            runAsync(
                this,
                work = { ApiClient(this).listPlaylists() },
                onResult = { result ->
                    result.onSuccess { lists ->
                        Session.playlists = lists
                        status.hide()
                        launchDefault(lists, kind)
                    }
                    result.exceptionOrNull()?.let { status.error(Ui.messageOf(it)) }
                },
            )
        }
    }

    /**
     * Opens [kind] on [lists]'s default playlist, falling back to its first entry when
     * the default isn't among them. Opens [PlaylistsActivity] when [lists] is empty.
     */
    private fun launchDefault(lists: List<Playlist>, kind: String) {
        // An empty library sends the user to the list manager instead of a content screen.
        if (lists.isEmpty()) {
            startActivity(Intent(this, PlaylistsActivity::class.java))
            return
        }
        val prefs = getSharedPreferences("valrovia_selection", MODE_PRIVATE)
        // Falls back to the first list when no default is saved or the saved id is no longer
        // present.
        val source = lists.firstOrNull { it.id == prefs.getString("default_playlist", null) }
            ?: lists.first()
        if (kind == "split") {
            // The multiview callback clears the flag and hides the status, and a failure reaches
            // the status view.
            if (openingSplit) return
            openingSplit = true
            status.loading("Preparando pantalla dividida…")
            openHomeMultiView(this, source) { launched ->
                openingSplit = false
                status.hide()
                launched.exceptionOrNull()?.let { status.error(Ui.messageOf(it)) }
            }
            return
        }
        // A null result returns without opening anything and without saving the default.
        val selected = CatalogueSection.source(
            lists, source.id, CatalogueSection.fromWire(kind),
        ) ?: return
        // Records the resolved source as the default so later opens pick it without the fallback;
        // apply writes asynchronously.
        prefs.edit().putString("default_playlist", source.id).apply()
        // The type checked is that of selected, which may be a different list from source.
        if (selected.type == PlaylistType.XTREAM) {
            // Xtream sources open on their categories first.
            startActivity(
                Intent(this, XtreamCategoriesActivity::class.java)
                    .putExtra("playlist_id", selected.id)
                    .putExtra("xtream_kind", kind),
            )
        } else {
            startActivity(
                Intent(this, ChannelsActivity::class.java)
                    .putExtra("playlist_id", selected.id)
                    .putExtra(ChannelsActivity.EXTRA_KIND, kind),
            )
        }
    }

    /**
     * Runs refresh on every return to the screen, so the license is re-checked after pairing done
     * elsewhere.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onDestroy() {
        // Removes a pending tick so no post outlives the activity.
        handler.removeCallbacks(ticker)
        super.onDestroy()
    }

    /** Registers the device if needed and re-checks the license against the server. */
    private fun refresh() {
        // Without a base URL no request is attempted, and focus goes to settings so the user can
        // fix it.
        if (AppPrefs(this).apiBaseUrl == null) {
            status.error("No se pudo configurar la conexión. Revisa tu conexión a Internet.")
            licenseText.text = "Licencia: —"
            settingsButton.requestFocus()
            return
        }
        // Returns silently while another refresh or code request is running.
        if (busy) return
        busy = true
        status.loading("Conectando con OndaVeo…")
        // Registration and the license query run in one background job, so a failure in either
        // shows as one error and no license is rendered.
        val api = ApiClient(this)
        runAsync(
            this,
            work = {
                api.ensureRegistered()
                api.license()
            },
            onResult = { result ->
                busy = false
                result.onSuccess {
                    showLicense(it)
                    status.hide()
                }
                result.exceptionOrNull()?.let { error ->
                    status.error(Ui.messageOf(error))
                }
            },
        )
    }

    private fun showLicense(info: LicenseInfo) {
        // Matching is case-insensitive, so "TRIAL" shows as a trial; unknown statuses are shown as
        // received.
        val state = when (info.status.lowercase()) {
            "active" -> "Activa"
            "annual" -> "Anual activa"
            "expired" -> "Caducada"
            "inactive", "unpaired", "none" -> "Sin licencia activa"
            "trial" -> "Prueba activa"
            "lifetime" -> "Vitalicia"
            else -> info.status
        }
        licenseText.text = buildString {
            append("Licencia: ").append(state)
            info.plan?.let { append("  ·  Plan: ").append(it) }
            // Keeps the first 10 characters, which for an ISO-8601 timestamp is the calendar date.
            info.expiresAt?.let { append("  ·  Hasta: ").append(it.take(10)) }
        }
        // The colour follows info.isActive, not the status string mapped above.
        licenseText.setTextColor(if (info.isActive) Ui.ACCENT else Ui.ERROR)
    }

    /** Asks the server for a fresh pairing code and shows it with a live countdown. */
    private fun requestPairingCode() {
        // Shares busy with refresh, so a tap during a license check does nothing.
        if (busy) return
        busy = true
        status.loading("Generando código…")
        val api = ApiClient(this)
        runAsync(
            this,
            work = { api.pairingCode() },
            onResult = { result ->
                busy = false
                result.onSuccess {
                    showCode(it)
                    status.hide()
                }
                result.exceptionOrNull()?.let { error ->
                    status.error(Ui.messageOf(error))
                }
            },
        )
    }

    /** Portal URL with the code prefilled, as a QR. On failure only the plain-text code shows. */
    private fun renderPairQr(code: String) {
        try {
            // Uri.encode keeps any reserved characters in the code from breaking the query string.
            val url = "https://lumora.example/portal/?pair=${Uri.encode(code)}"
            // Pixel size requested from the encoder; the view is 220dp and FIT_CENTER scales the
            // bitmap to fit.
            val size = 440
            val matrix = QRCodeWriter()
                .encode(url, BarcodeFormat.QR_CODE, size, size)
            // The bitmap takes the matrix's own dimensions, and every module is copied one pixel
            // at a time.
            val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                // Dark modules on white.
                bitmap.setPixel(x, y, if (matrix.get(x, y)) -16314081 else -1)
            }
            pairQrImage.setImageBitmap(bitmap)
            pairQrImage.visibility = View.VISIBLE
        } catch (_: Exception) {
            pairQrImage.visibility = View.GONE // code stays as plain text
        }
    }

    private fun copyPairingCode() {
        // Copy the code exactly as shown on screen.
        val code = codeText.text?.toString().orEmpty()
        // Blank only before a code has ever been shown; after expiry the old code is still present
        // and is copied.
        if (code.isBlank()) {
            Toast.makeText(this, "Primero solicita un código.", Toast.LENGTH_SHORT).show()
            return
        }
        // The label given to the clip is shown by some clipboard UIs; the copied text is the code
        // alone.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Código Lumora", code))
        Toast.makeText(this, "Código copiado. Escanea el QR o pégalo en el portal.", Toast.LENGTH_SHORT).show()
    }

    private fun showCode(pairing: PairingCode) {
        // Removing pending ticks first keeps a renewed code from running two countdown chains.
        handler.removeCallbacks(ticker)
        // Show the code exactly as the server sent it.
        codeText.text = pairing.code
        codeText.setTextColor(Ui.ACCENT)
        renderPairQr(pairing.code)
        pairButton.text = "Renovar código"
        // TTL as a duration on the monotonic clock. When only the absolute expiry is
        // given, it is parsed as UTC and turned into a duration from now.
        val ttlMillis = pairing.expiresInSeconds?.let { it * 1000 }
            ?: pairing.expiresAt?.let(::parseIsoUtc)?.let { it - System.currentTimeMillis() }
        // A missing, unparseable or already-past expiry starts no countdown and shows a static
        // hint.
        if (ttlMillis != null && ttlMillis > 0) {
            codeDeadline = SystemClock.elapsedRealtime() + ttlMillis
            // Running the ticker at once updates the hint immediately and schedules the next tick.
            ticker.run()
        } else {
            codeDeadline = 0
            codeHint.text = "Introdúcelo en la web de Lumora y después pulsa «Actualizar»."
        }
    }

    /** "yyyy-MM-dd'T'HH:mm:ss[...]Z" (UTC) as epoch millis; null when it doesn't match. */
    private fun parseIsoUtc(s: String): Long? {
        // Requires a trailing Z and at least 19 characters, so numeric offsets are rejected; only
        // the first 19 characters are parsed, which drops fractional seconds.
        if (!s.endsWith("Z") || s.length < 19) return null
        return try {
            // The format's time zone is set to UTC so the result does not depend on the device's
            // zone.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(s.substring(0, 19))?.time
        } catch (_: ParseException) {
            null
        }
    }

    companion object {
        /**
         * Intent extra naming the route that onCreate and onNewIntent pass to handleNavRoute.
         */
        const val EXTRA_NAV_ROUTE = "valrovia_nav_route"
    }
}
