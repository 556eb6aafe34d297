/*
 * Builds and binds media cards for any item type. The constructor lambdas pull a title, an
 * optional subtitle, an image address and a favourite flag from each item. getView fills either a
 * recycled card or a new one with those values. createCard builds the view tree once and stores
 * its four changing views in a Holder set as the card's tag. The poster flag chooses between a
 * tall, cropped image frame and a wide, padded, fitted one.
 */
package com.valrovia.tv.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Adapter genérico de tarjetas multimedia: imagen (póster o logo), estrella de
 * favorito, título y subtítulo opcional. La vista se construye en código, sin
 * res/layout.
 */
class MediaCardAdapter<T>(
    private val poster: Boolean,
    private val title: (T) -> String,
    private val subtitle: (T) -> String? = { null },
    private val image: (T) -> String?,
    private val favorite: (T) -> Boolean = { false },
) : BaseAdapter() {

    // Each assignment calls notifyDataSetChanged. The adapter keeps the list reference it was
    // given, and every position indexes straight into it.
    var items: List<T> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }

    override fun getCount() = items.size
    override fun getItem(position: Int): T = items[position]
    // The id is just the position, so an item that moves in a new list gets a different id.
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val ctx = parent.context
        // Any recycled view is assumed to come from createCard, because its tag is cast to Holder
        // without a check.
        val card = convertView ?: createCard(ctx)
        val holder = card.tag as Holder
        val item = items[position]
        val heading = title(item)
        holder.title.text = heading
        val line = subtitle(item)
        // A null subtitle is written as empty text so a recycled card never keeps the previous
        // item's line.
        holder.subtitle.text = line ?: ""
        // A null or blank subtitle is removed with GONE, so that card is shorter than cards that
        // have one.
        holder.subtitle.visibility = if (line.isNullOrBlank()) View.GONE else View.VISIBLE
        // The star is set on every bind because a recycled card may still show the previous item's
        // favourite state.
        holder.star.visibility = if (favorite(item)) View.VISIBLE else View.GONE
        holder.image.contentDescription = heading
        // A new InitialsDrawable built from the title is passed on each bind, together with the
        // image address, which may be null.
        ImageLoader.load(holder.image, image(item), InitialsDrawable(ctx, heading))
        return card
    }

    private fun createCard(ctx: Context): View {
        // A smallest width under 600dp counts as compact. For example, a 411dp phone gets 5dp
        // padding and a 12f title, while a 960dp screen gets 7dp and 14f.
        val compactDevice = ctx.resources.configuration.smallestScreenWidthDp < 600
        val radius = Ui.dp(ctx, 12).toFloat()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Ui.SURFACE)
                cornerRadius = radius
            }
            val pad = Ui.dp(ctx, if (compactDevice) 5 else 7)
            setPadding(pad, pad, pad, pad)

            val frame = AspectFrame(ctx, if (poster) 1.5f else 0.62f).apply {
                background = GradientDrawable().apply {
                    setColor(if (poster) Ui.BG else Color.rgb(20, 46, 70))
                    cornerRadius = radius * 0.8f
                }
                // Clipping to the background outline crops the image to the frame's rounded
                // corners, which use 80% of the card radius.
                clipToOutline = true
                outlineProvider = ViewOutlineProvider.BACKGROUND
            }
            val img = ImageView(ctx).apply {
                // Posters fill the frame and are cropped; other images are fitted whole inside an
                // 8dp inset on a fixed blue backdrop.
                scaleType = if (poster) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
                if (!poster) setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8))
            }
            frame.addView(img, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

            val star = Ui.text(ctx, "★", if (compactDevice) 14f else 17f, Color.rgb(255, 210, 80)).apply {
                setShadowLayer(4f, 0f, 1f, Color.BLACK) // legible sobre póster claro
                setPadding(Ui.dp(ctx, 4), 0, Ui.dp(ctx, 4), 0)
            }
            // The star is added after the image, so it draws on top of it, pinned to the top-end
            // corner.
            frame.addView(star, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END or Gravity.TOP))
            addView(frame, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            val titleView = Ui.text(ctx, "", if (compactDevice) 12f else 14f).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                // setLines(2) reserves two lines even for short titles, so every title block has
                // the same height.
                setLines(2)
                setPadding(Ui.dp(ctx, 2), Ui.dp(ctx, 5), Ui.dp(ctx, 2), 0)
            }
            val subtitleView = Ui.text(ctx, "", if (compactDevice) 10f else 12f, Ui.MUTED).apply {
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                setPadding(Ui.dp(ctx, 2), 0, Ui.dp(ctx, 2), 0)
            }
            addView(titleView)
            addView(subtitleView)
            // getView reads this Holder instead of searching the tree, which relies on the tag
            // being set here for every card.
            tag = Holder(img, star, titleView, subtitleView)
        }
    }

    // Holds references to the only four views that change from one item to the next.
    private class Holder(
        val image: ImageView,
        val star: TextView,
        val title: TextView,
        val subtitle: TextView,
    )
}
