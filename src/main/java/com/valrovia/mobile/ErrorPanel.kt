package com.valrovia.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import com.valrovia.tv.ui.Ui

/**
 * Reusable error panel for mobile app screens. Shows a title, a detail line and, when available,
 * a retry button and/or an action button, based on [MobileUi.friendly], which maps a throwable
 * to a [FriendlyError].
 *
 * Hidden by default. Call [show] to display it, or [hide] to collapse it. Set [onRetry] to give the
 * user a "Reintentar" button.
 */
class ErrorPanel(private val activity: Activity) : LinearLayout(activity) {

    /** Invoked by the built-in "Reintentar" button; no such button is shown while this is null. */
    var onRetry: (() -> Unit)? = null

    @JvmName("setOnRetryBlock")
    fun setOnRetry(block: () -> Unit) { onRetry = block }

    private val title = MobileUi.label(activity, "", 16f, bold = true)
    private val detail = MobileUi.label(activity, "", 13.5f, color = Ui.MUTED).apply {
        setPadding(0, MobileUi.dp(activity, 4), 0, MobileUi.dp(activity, 6))
    }
    private val buttons = LinearLayout(activity).apply { orientation = HORIZONTAL }

    init {
        orientation = VERTICAL
        background = MobileUi.rounded(activity, Color.rgb(46, 22, 32), 16, Color.rgb(120, 52, 70))
        val pad = MobileUi.dp(activity, 14)
        setPadding(pad, pad, pad, pad)
        addView(title)
        addView(detail)
        addView(buttons)
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            .also { it.setMargins(0, MobileUi.dp(activity, 8), 0, MobileUi.dp(activity, 8)) }
        // GONE takes no layout space until show is called.
        visibility = GONE
    }

    /** Show a friendly error for [e]. */
    fun show(e: FriendlyError) {
        title.text = "⚠  " + e.title
        detail.text = e.detail
        // Clears the previous buttons so repeated show calls don't stack rows.
        buttons.removeAllViews()
        val retryBtn: View? = onRetry?.let {
            // Calls the handler captured here, so changing onRetry later affects only the next
            // show.
            MobileUi.secondaryButton(activity, "Reintentar") { it() }
        }
        val actionBtn: View? = when (e.action) {
            ErrorAction.RETRY -> null
            ErrorAction.ACCOUNT -> MobileUi.primaryButton(activity, "Abrir Cuenta") {
                activity.startActivity(Intent(activity, MobileAccountActivity::class.java))
            }
            ErrorAction.PLAYLISTS -> MobileUi.primaryButton(activity, "Mis listas") {
                activity.startActivity(Intent(activity, MobilePlaylistsActivity::class.java))
            }
        }
        // Retry comes first when present, with the action second. Without retry, the action button
        // stands alone. RETRY with a null onRetry gives no buttons at all.
        val first = retryBtn ?: actionBtn
        val second = if (retryBtn != null) actionBtn else null
        if (first != null) {
            buttons.addView(MobileUi.buttonPair(activity, first, second),
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        // Set last so the panel appears with its new text and buttons already in place.
        visibility = VISIBLE
    }

    /** Convenience: classify [t] then show it. */
    fun show(t: Throwable) = show(MobileUi.friendly(t))

    /** Collapse the panel. */
    fun hide() { visibility = GONE }
}
