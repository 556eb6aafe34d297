/*
 * Builds the phone home screen in code and keeps it in step with the shared Session state.
 * onResume calls refresh, which registers the device and fetches the license and the playlists in
 * the background. It then updates the license pill, the active-list card and the error panel.
 * Section tiles and navigation routes go through openSection. If no playlists are loaded yet, the
 * requested section is kept in pendingKind and replayed by continuePending once refresh succeeds,
 * while the busy and openingSplit flags stop overlapping background work.
 */
package com.valrovia.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.valrovia.tv.FavoritesActivity
import com.valrovia.tv.GuideActivity
import com.valrovia.tv.R
import com.valrovia.tv.data.ApiClient
import com.valrovia.tv.data.AppPrefs
import com.valrovia.tv.data.CatalogueSection
import com.valrovia.tv.data.EpgLoader
import com.valrovia.tv.data.Playlist
import com.valrovia.tv.data.Session
import com.valrovia.tv.ui.StatusView
import com.valrovia.tv.ui.Ui
import com.valrovia.tv.ui.ValroviaIcon
import com.valrovia.tv.ui.openHomeMultiView
import com.valrovia.tv.ui.runAsync

/**
 * Portada móvil: cabecera con estado de licencia, lista activa y accesos a las secciones.
 */
class MobileHomeActivity : Activity() {

    companion object {
        /**
         * Intent extra naming a route for handleNavRoute. It is read on first creation and again
         * when the existing instance receives a new intent.
         */
        const val EXTRA_NAV_ROUTE = "valrovia_mobile_nav_route"
        /**
         * Kind passed to openSection for the EPG guide; it is handled apart from catalogue kinds
         * and never reaches CatalogueSection.
         */
        private const val GUIDE = "guide"
    }

    private lateinit var status: StatusView
    private lateinit var errors: ErrorPanel
    private lateinit var licensePill: TextView
    private lateinit var listName: TextView
    private lateinit var listMeta: TextView
    /**
     * True while a refresh is running. refresh returns early when it is set, and openSection uses
     * it to queue a section instead of starting a second load.
     */
    private var busy = false
    /**
     * Section requested while no playlists were loaded. openSection sets it and continuePending
     * consumes it once. Any refresh failure clears it, so an old request is not replayed later.
     */
    private var pendingKind: String? = null
    /**
     * Guards the split-screen launch so repeated taps cannot start a second openHomeMultiView
     * before the first callback resets the flag.
     */
    private var openingSplit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val landscape = MobileUi.isLandscape(this)
        val root = mobileContent(this)

        // Starts with a neutral checking label. refresh later replaces its text, colour and
        // background from the license result, and tapping it opens the account screen.
        licensePill = MobileUi.pill(this, "Comprobando…", Ui.MUTED).apply {
            isClickable = true
            setOnClickListener { startActivity(Intent(this@MobileHomeActivity, MobileAccountActivity::class.java)) }
        }
        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val iconSize = MobileUi.dp(context, 30)
                addView(
                    ValroviaIcon(context, "tv", Ui.ACCENT).apply {
                        // A null contentDescription leaves the icon out of accessibility
                        // announcements; the title labels next to it carry the text.
                        contentDescription = null
                    },
                    LinearLayout.LayoutParams(iconSize, iconSize)
                )
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(MobileUi.dp(context, 10), 0, 0, 0)
                        addView(MobileUi.label(context, "ONDAVEO PLAYER", 18f, Ui.ACCENT, true).apply { letterSpacing = 0.08f })
                        addView(MobileUi.label(context, "Tu entretenimiento, en tu móvil", 11.5f, Ui.MUTED))
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(licensePill)
            }
        )

        status = StatusView(this)
        // Retry forces a refresh, so the loading status shows even when playlists are already
        // cached.
        errors = ErrorPanel(this).apply { setOnRetry { refresh(true) } }
        root.addView(status)
        root.addView(errors)

        // listName and listMeta are filled by showDefault; this placeholder only lasts until the
        // first refresh callback.
        listName = ellipsizeEnd(MobileUi.label(this, "Cargando tu biblioteca…", 18f, bold = true))
        listMeta = MobileUi.label(this, "", 12.5f, Color.rgb(0xC8, 0xDC, 0xEB))
        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(
                    MobileUi.dp(context, 16),
                    MobileUi.dp(context, 14),
                    MobileUi.dp(context, 12),
                    MobileUi.dp(context, 14)
                )
                background =
                    MobileUi.touchable(
                        context,
                        GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            intArrayOf(0xFF074B5C.toInt(), 0xFF132C4A.toInt(), 0xFF4B174A.toInt())
                        ).apply { cornerRadius = MobileUi.dp(context, 20).toFloat() }
                    )
                isClickable = true
                // chooseDefault either opens the playlists screen when there are no lists or shows
                // a picker over them.
                setOnClickListener { chooseDefault() }
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(MobileUi.label(context, "LISTA ACTIVA", 10.5f, Ui.ACCENT, true).apply { letterSpacing = 0.16f })
                        addView(listName)
                        addView(listMeta)
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(
                    MobileUi.label(context, "Cambiar ›", 13f, Ui.ACCENT, true).apply {
                        setPadding(MobileUi.dp(context, 8), 0, 0, 0)
                    }
                )
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = MobileUi.dp(this@MobileHomeActivity, 12)
            }
        )

        root.addView(MobileUi.sectionTitle(this, "EXPLORAR"))
        // Most tiles route through openSection, but Favoritos and Mis listas start their screens
        // directly and do not wait for loaded playlists.
        val tiles = listOf(
            MobileUi.tile(this, "tv", "TV en directo", Ui.ACCENT, 0xFF074B5C.toInt()) { openSection("live") },
            MobileUi.tile(this, "split", "Pantalla dividida", 0xFF8FDFFF.toInt(), 0xFF123F5E.toInt()) { openSection("split") },
            MobileUi.tile(this, "movie", "Películas", 0xFFFF83B4.toInt(), 0xFF59223E.toInt()) { openSection("vod") },
            MobileUi.tile(this, "series", "Series", 0xFFDA8DFF.toInt(), 0xFF46216A.toInt()) { openSection("series") },
            MobileUi.tile(this, "star", "Favoritos", 0xFFFFD36E.toInt(), 0xFF624317.toInt()) {
                startActivity(Intent(this, FavoritesActivity::class.java))
            },
            MobileUi.tile(this, "lists", "Mis listas", 0xFFB8D9FF.toInt(), 0xFF1E3D6B.toInt()) {
                startActivity(Intent(this, MobilePlaylistsActivity::class.java))
            },
        )
        // Three columns in landscape and two in portrait, so the six tiles form two or three rows.
        root.addView(MobileUi.grid(this, if (landscape) 3 else 2, tiles))
        root.addView(
            MobileUi.label(this, "Gira el móvil en las listas para ver categorías a la izquierda y canales en rejilla.", 12f, Ui.MUTED).apply {
                gravity = Gravity.CENTER
                setPadding(MobileUi.dp(context, 8), MobileUi.dp(context, 12), MobileUi.dp(context, 8), 0)
            }
        )

        shellWithBar(root, NavTab.HOME)
        // Posted so the route runs only after the content and bottom bar are attached. Opening
        // another screen in the middle of onCreate would happen before the home screen is ever
        // shown. A re-created screen (rotation, restore) has handled its route already.
        if (savedInstanceState == null) root.post { intent.getStringExtra(EXTRA_NAV_ROUTE)?.let { handleNavRoute(it) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so later reads of intent see the newest route
        // rather than the one from creation.
        setIntent(intent)
        intent.getStringExtra(EXTRA_NAV_ROUTE)?.let { handleNavRoute(it) }
    }

    /**
     * home and unknown routes do nothing. search and epg go through openSection, so they share its
     * wait-for-playlists handling.
     */
    private fun handleNavRoute(route: String) = when (route) {
        "home" -> {}
        "search" -> openSection("live")
        "epg" -> openSection(GUIDE)
        "lists" -> startActivity(Intent(this, MobilePlaylistsActivity::class.java))
        "profile" -> startActivity(Intent(this, MobileAccountActivity::class.java))
        else -> {}
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen. Without force, the loading status appears only while
        // no playlists are cached.
        refresh(force = false)
    }

    private fun refresh(force: Boolean) {
        // This check comes before the busy guard, so a missing base URL shows its error every time
        // and never sets busy.
        if (AppPrefs(this).apiBaseUrl == null) {
            errors.show(
                FriendlyError(
                    "Falta configurar la conexión",
                    "No se pudo preparar la dirección del servicio OndaVeo. Comprueba tu conexión a Internet y vuelve a abrir la app.",
                    ErrorAction.RETRY,
                )
            )
            return
        }
        if (busy) return
        busy = true
        errors.hide()
        if (force || Session.playlists.isEmpty()) status.loading("Conectando con OndaVeo…")
        val api = ApiClient(this)
        // A registration or license error fails the whole result. A playlist error is wrapped in
        // its own Result, so the license can still be shown.
        runAsync(this, {
            api.ensureRegistered()
            api.license() to runCatching { api.listPlaylists() }
        }) { result ->
            busy = false
            status.hide()
            result.onSuccess { (license, playlists) ->
                licensePill.text = MobileLogic.licenseLabel(license.status)
                licensePill.setTextColor(if (license.isActive) Ui.ACCENT else Ui.ERROR)
                licensePill.background = MobileUi.rounded(
                    this,
                    if (license.isActive) 0x2843EFDF else 0x28FF7878.toInt(),
                    12
                )
                playlists.onSuccess {
                    Session.playlists = it
                    showDefault()
                    // Replays a section tapped during loading, now that Session.playlists is set.
                    continuePending()
                }.onFailure {
                    // A failed playlist load drops the queued section. The error shown depends on
                    // the license: an inactive one points to the account screen instead of the raw
                    // failure.
                    pendingKind = null
                    showDefault()
                    if (license.isActive) errors.show(it) else showNoLicense()
                }
            }.onFailure {
                // Registration or license failure: the pill switches to offline, and showDefault
                // still renders any playlists left in Session from an earlier load.
                pendingKind = null
                licensePill.text = "Sin conexión"
                licensePill.setTextColor(Ui.ERROR)
                showDefault()
                errors.show(it)
            }
        }
    }

    private fun showNoLicense() {
        errors.show(
            FriendlyError(
                "Necesitas una licencia activa",
                "Abre «Cuenta» para vincular este móvil y consultar tu licencia.",
                ErrorAction.ACCOUNT,
            )
        )
    }

    private fun showDefault() {
        val lists = Session.playlists
        // pickDefault chooses from the current lists using the saved id. A null result, which
        // covers an empty Session, means there is no list to show.
        val chosen = MobileLogic.pickDefault(lists, savedDefaultId(this))
        if (chosen == null) {
            listName.text = "Aún no tienes listas"
            listMeta.text = "Toca aquí o en «Mis listas» para añadir una M3U o Xtream"
            return
        }
        listName.text = chosen.name
        listMeta.text = buildString {
            append(chosen.type.label)
            // Example: with three lists in total and a chosen list that has an EPG source, the
            // meta line reads its type label, then 3 listas, then Guía, separated by dots.
            if (lists.size > 1) append("  ·  ${lists.size} listas")
            if (EpgLoader.isAvailable(chosen)) append("  ·  Guía")
        }
    }

    private fun chooseDefault() {
        val lists = Session.playlists
        if (lists.isEmpty()) {
            startActivity(Intent(this, MobilePlaylistsActivity::class.java))
            return
        }
        // Index of the current default in the list, or -1 when none matches, which leaves the
        // dialog with nothing preselected.
        val current = lists.indexOfFirst { it.id == MobileLogic.pickDefault(lists, savedDefaultId(this))?.id }
        AlertDialog.Builder(ContextThemeWrapper(this, R.style.OndaVeoDialog))
            .setTitle("Lista activa")
            .setSingleChoiceItems(lists.map { "${it.name} · ${it.type.label}" }.toTypedArray(), current) { dialog, which ->
                saveDefault(this, lists[which])
                // Redraws the card right away with the new choice.
                showDefault()
                dialog.dismiss()
            }
            .setNeutralButton("Gestionar listas") { _, _ ->
                startActivity(Intent(this, MobilePlaylistsActivity::class.java))
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun openSection(kind: String) {
        val lists = Session.playlists
        if (lists.isEmpty()) {
            // A load is already running, so only the kind is queued; continuePending opens it if
            // that load succeeds.
            if (busy) {
                pendingKind = kind
                status.loading("Cargando tu biblioteca…")
                return
            }
            // No load is running, so the kind is queued and a forced refresh is started; its
            // success path calls continuePending.
            pendingKind = kind
            refresh(force = true)
            return
        }
        // The picked list is saved as the default, so opening any section also pins the list
        // pickDefault chose.
        val chosen = MobileLogic.pickDefault(lists, savedDefaultId(this)) ?: return
        saveDefault(this, chosen)
        when (kind) {
            "split" -> {
                // Ignores taps while an earlier split launch is pending; the callback resets the
                // flag on both success and failure.
                if (openingSplit) return
                openingSplit = true
                errors.hide()
                status.loading("Preparando pantalla dividida…")
                openHomeMultiView(this, chosen) { res ->
                    openingSplit = false
                    status.hide()
                    res.onFailure { errors.show(it) }
                }
            }
            // Uses the chosen list if it has an EPG, otherwise the first list that does. If none
            // do, the chosen list is passed on so openGuide can explain the missing guide.
            GUIDE -> openGuide(
                chosen.takeIf { EpgLoader.isAvailable(it) }
                    ?: lists.firstOrNull { EpgLoader.isAvailable(it) }
                    ?: chosen
            )
            else -> {
                // fromWire maps the kind text to a section; a null source stops the open without
                // any message.
                val source = CatalogueSection.source(lists, chosen.id, CatalogueSection.fromWire(kind)) ?: return
                openPlaylist(this, source, kind)
            }
        }
    }

    private fun continuePending() {
        val pending = pendingKind ?: return
        pendingKind = null
        // The playlists loaded but there are none. Calling openSection here would start another
        // refresh and queue again, so an error pointing to the playlists screen is shown instead.
        if (Session.playlists.isEmpty()) {
            errors.show(
                FriendlyError(
                    "Todavía no hay ninguna lista",
                    "Añade una lista M3U o Xtream desde «Mis listas» o desde el portal web de OndaVeo.",
                    ErrorAction.PLAYLISTS,
                )
            )
            return
        }
        openSection(pending)
    }

    private fun openGuide(playlist: Playlist) {
        if (!EpgLoader.isAvailable(playlist)) {
            AlertDialog.Builder(ContextThemeWrapper(this, R.style.OndaVeoDialog))
                .setTitle("Guía TV")
                .setMessage("La lista «${playlist.name}» no tiene dirección de guía EPG (XMLTV). Puedes añadirla editando la lista.")
                .setPositiveButton("Mis listas") { _, _ ->
                    startActivity(Intent(this, MobilePlaylistsActivity::class.java))
                }
                .setNegativeButton("Cerrar", null)
                .show()
            return
        }
        val cached = Session.guideChannels
        // Session.guideChannels pairs a playlist id with its channels; a matching id skips the
        // background load.
        if (cached != null && cached.first == playlist.id) {
            launchGuide(playlist)
            return
        }
        status.loading("Preparando la guía de «${playlist.name}»…")
        errors.hide()
        runAsync(this, { EpgLoader.guideChannels(playlist) }) { result ->
            status.hide()
            result.onSuccess {
                // Cached with the playlist id, so a later open of the same guide goes straight to
                // launchGuide.
                Session.guideChannels = playlist.id to it
                launchGuide(playlist)
            }.onFailure { errors.show(it) }
        }
    }

    private fun launchGuide(playlist: Playlist) {
        // Only the id goes in the intent; the channel data stays in Session.guideChannels, which
        // openGuide fills before this call.
        startActivity(Intent(this, GuideActivity::class.java).putExtra("playlist_id", playlist.id))
    }
}
