// Stand-in for androidx.media3.ui.PlayerView. Not the real library: an empty FrameLayout that
// holds its player and settings; it draws no video and no controls.
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView(context: Context) : FrameLayout(context) {
    var player: Player? = null
    var useController: Boolean = true

    /** No controls are drawn, so there is no button to show. */
    fun setShowSubtitleButton(showSubtitleButton: Boolean) = Unit
}
