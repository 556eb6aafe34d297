/*
 * Builds the app's views in code: a shared palette, dp conversion, themed widgets, dashboard tiles
 * and grids, and a screen shell that stacks a page above a bottom tab bar. Most builders switch
 * between phone and TV shapes at smallestScreenWidthDp 600. Text given to title, text, button and
 * input is passed through Strings.translate. setAppScreen also runs Strings.localizeTree over the
 * finished tree before setContentView. runAsync runs blocking work on a small shared pool and
 * hands its Result back on the UI thread.
 */
package com.valrovia.tv.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import com.valrovia.tv.MainActivity
import com.valrovia.tv.data.ApiException
import com.valrovia.tv.data.EpgException
import com.valrovia.tv.data.PlaylistException
import com.valrovia.tv.data.XtreamException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Fixed pool shared by every runAsync call: at most three jobs run at once and further ones wait
 * in its queue.
 */
private val backgroundPool: ExecutorService = Executors.newFixedThreadPool(3)

/** Run blocking work off the UI thread and deliver the Result back on it. */
fun <T> Activity.runAsync(work: () -> T, onResult: (Result<T>) -> Unit) {
    backgroundPool.execute {
        // runCatching captures any Throwable from work, including errors such as OutOfMemoryError
        // that messageOf maps, as a failed Result.
        val result = runCatching(work)
        // The callback is dropped if the activity is finishing or destroyed when the result
        // arrives, so onResult may never run.
        runOnUiThread { if (!isFinishing && !isDestroyed) onResult(result) }
    }
}

/** The same, for callers that pass the activity first. */
@JvmName("runAsyncFor")
fun <T> runAsync(activity: Activity, work: () -> T, onResult: (Result<T>) -> Unit) = activity.runAsync(work, onResult)

object Ui {
  // Palette used throughout: BG is the window colour, SURFACE the resting fill of controls, ACCENT
  // the focus and selection colour.
  val BG = Color.rgb(5, 12, 27)
  val SURFACE = Color.rgb(13, 34, 55)
  val ACCENT = Color.rgb(67, 239, 223)
  val ERROR = Color.rgb(255, 120, 120)
  val MUTED = Color.rgb(160, 172, 190)

  // Converts dp to pixels with the device density and truncates toward zero. For example, 12 dp at
  // density 2.625 is 31.5, returned as 31.
  fun dp(ctx: Context, v: Int): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics,
  ).toInt()

  fun wallpaperBackground(ctx: Context, assetId: String): GradientDrawable {
    // Each known asset id has a fixed three-stop gradient, and solid-black uses two black stops.
    // Any other id falls back to the last gradient.
    val colors = when (assetId) {
      "nebula" -> intArrayOf(0xFF32104F.toInt(), 0xFF17244E.toInt(), 0xFF6B2757.toInt())
      "ocean" -> intArrayOf(0xFF06334F.toInt(), 0xFF0D6B86.toInt(), 0xFF10213D.toInt())
      "forest" -> intArrayOf(0xFF102E2A.toInt(), 0xFF245941.toInt(), 0xFF0C1528.toInt())
      "midnight" -> intArrayOf(0xFF030712.toInt(), 0xFF101A2D.toInt(), 0xFF1A2344.toInt())
      "aurora" -> intArrayOf(0xFF126F78.toInt(), 0xFF183B59.toInt(), 0xFF262455.toInt())
      "solid-black" -> intArrayOf(0xFF000000.toInt(), 0xFF000000.toInt())
      else -> intArrayOf(0xFF083E4E.toInt(), 0xFF15223B.toInt(), 0xFF4C1C49.toInt())
    }
    // The gradient runs from the top-left corner to the bottom-right.
    return GradientDrawable(GradientDrawable.Orientation.TL_BR, colors)
  }

  fun screen(activity: Activity): LinearLayout {
    // 600 dp or more counts as the TV layout with wider side and top padding. For example, a 411
    // dp phone gets 20 dp sides and a 960 dp screen gets 48. The bottom padding is 18 dp on both.
    val tv = activity.resources.configuration.smallestScreenWidthDp >= 600
    return LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(BG)
      setPadding(dp(activity, if (tv) 48 else 20), dp(activity, if (tv) 27 else 18), dp(activity, if (tv) 48 else 20), dp(activity, 18))
    }
  }

  fun setScreen(activity: Activity, content: LinearLayout, allowMobileScroll: Boolean = false, selectedTab: String = "") {
  // Only phone-sized screens whose caller opts in are wrapped in a ScrollView. Every other case
  // passes content through untouched.
  val view: View = if (activity.resources.configuration.smallestScreenWidthDp < 600 && allowMobileScroll) {
      ScrollView(activity).apply {
        // isFillViewport stretches short content to the viewport height, while taller content
        // scrolls.
        isFillViewport = true
        clipToPadding = false
        // The content gets WRAP_CONTENT height so it can grow past the viewport and become
        // scrollable.
        addView(content, FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
      }
    } else {
      content
    }
    setAppScreen(activity, view, selectedTab)
  }

  // Replaces the activity's entire content view, so each call rebuilds the page and the tab bar
  // from scratch.
  fun setAppScreen(
      activity: Activity,
      page: View,
      selectedTab: String = "",
      showGuide: Boolean = true,
      compactNav: Boolean = false,
  ) {
    val root = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(BG)
      // Zero height with weight 1 gives the page all the height left above the fixed-height tab
      // bar.
      addView(
          page,
          LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
      )
      val nav = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(
            dp(activity, 7),
            dp(activity, if (compactNav) 1 else 3),
            dp(activity, 7),
            dp(activity, if (compactNav) 1 else 3),
        )
        setBackgroundColor(0xFF0B2036.toInt())
        elevation = dp(activity, 8).toFloat()
        // Tabs appear in this order as (route id, label) pairs. When showGuide is false the epg
        // tab is dropped and the remaining four share the width equally.
        listOf("home" to "Inicio", "epg" to "Guía", "search" to "Buscar", "lists" to "Listas", "profile" to "Perfil")
            .filter { showGuide || it.first != "epg" }
            .forEach { (id, label) ->
          val selected = id == selectedTab
          addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            setPadding(
                0,
                dp(activity, if (compactNav) 1 else 4),
                0,
                dp(activity, if (compactNav) 1 else 3),
            )
            // The focused tab gets a filled rounded box with an ACCENT outline for D-pad
            // navigation. Every other state is transparent.
            background = StateListDrawable().apply {
              addState(intArrayOf(android.R.attr.state_focused), rounded(activity, 0xFF1A3D55.toInt(), ACCENT))
              addState(intArrayOf(), rounded(activity, Color.TRANSPARENT))
            }
              // The mobile build routes tabs through its own home activity
              setOnClickListener {
                // The package name picks the target. The mobile package loads its home activity by
                // class name at runtime and uses its own extra key. Any other package uses
                // MainActivity.
                val mobileApp = activity.packageName == "com.valrovia.mobile"
                val nextClass = if (mobileApp) {
                  Class.forName("com.valrovia.mobile.MobileHomeActivity")
                } else {
                  MainActivity::class.java
                }
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task,
                // closing activities above it. That instance receives the tab id as a new intent
                // instead of a new screen being stacked.
                activity.startActivity(Intent(activity, nextClass)
                    .putExtra(if (mobileApp) "valrovia_mobile_nav_route" else "valrovia_nav_route", id)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
              }
            // The selected tab's icon and label use ACCENT. The others get a MUTED icon, which
            // ValroviaIcon also dims, and a white label.
            addView(ValroviaIcon(activity, id, if (selected) ACCENT else MUTED).apply {
              contentDescription = label
              layoutParams = LinearLayout.LayoutParams(
                  dp(activity, if (compactNav) 22 else 29),
                  dp(activity, if (compactNav) 22 else 29),
              )
            })
            addView(text(activity, label, 11f, if (selected) ACCENT else Color.WHITE).apply {
              gravity = Gravity.CENTER
            })
          }, LinearLayout.LayoutParams(
                  0,
                  dp(activity, if (compactNav) 40 else 58),
                  1f,
          ))
        }
      }
      // The bar is 62 dp tall, or 43 dp with compactNav, and each tab inside it is 58 or 40 dp.
      addView(
          nav,
          LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              dp(activity, if (compactNav) 43 else 62),
          ),
      )
    }
    // Runs Strings.localizeTree on the completed tree, hardcoded tab labels included, before it
    // becomes the content view.
    Strings.localizeTree(activity, root)
    activity.setContentView(root)
  }

  // The icon and tint are chosen by matching name against fixed labels, before text() translates
  // it. An unmatched name gets the home icon with an ACCENT tint.
  fun dashboardTile(ctx: Context, icon: String, name: String, tone: Int, onClick: () -> Unit): View {
    val mobile = ctx.resources.configuration.smallestScreenWidthDp < 600
    return LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      isFocusable = true
      isClickable = true
      // Tiles are at least 142 dp tall on phones and 174 dp on larger screens.
      minimumHeight = dp(ctx, if (mobile) 142 else 174)
      setPadding(dp(ctx, 12), dp(ctx, 19), dp(ctx, 12), dp(ctx, 19))
      background = StateListDrawable().apply {
        // When focused, the tile shows an ACCENT-to-tone gradient. Otherwise it fades from tone
        // into the background with a thin outline.
        addState(intArrayOf(android.R.attr.state_focused), GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(ACCENT, tone),
        ).apply { cornerRadius = dp(ctx, 24).toFloat() })
        addState(intArrayOf(), GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(tone, 0xFF0B1A2D.toInt(), BG),
        ).apply {
          cornerRadius = dp(ctx, 24).toFloat()
          setStroke(dp(ctx, 1), 0xFF437B96.toInt())
        })
      }
      setOnClickListener { onClick() }
      addView(ValroviaIcon(ctx, when (name) {
        "Series" -> "series"
        "Películas" -> "movie"
        "TV en directo" -> "tv"
        "Favoritos" -> "star"
        "Mis listas" -> "lists"
        "Pantalla dividida" -> "split"
        "Ajustes" -> "settings"
        else -> "home"
      }, when (name) {
        "Películas" -> 0xFFFF83B4.toInt()
        "Series" -> 0xFFDA8DFF.toInt()
        "Favoritos" -> 0xFFFFD36E.toInt()
        "Ajustes" -> 0xFFB8D9FF.toInt()
        else -> ACCENT
      }).apply {
        contentDescription = name
      })
      addView(text(ctx, name, if (mobile) 16f else 19f).apply {
        gravity = Gravity.CENTER
        typeface = Typeface.DEFAULT_BOLD
        setPadding(0, dp(ctx, 11), 0, 0)
      })
    }
  }

  fun dashboardGrid(ctx: Context, vararg tiles: View): LinearLayout {
    val mobile = ctx.resources.configuration.smallestScreenWidthDp < 600
    // Tiles fill rows of 2 on phones and 3 otherwise. Weights sum only over a row's own tiles, so
    // a short last row stretches. For example, 7 tiles in 3 columns give rows of 3, 3 and 1, and
    // the lone tile spans the full width.
    val columns = if (mobile) 2 else 3
    return LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      tiles.toList().chunked(columns).forEach { chunk ->
        addView(LinearLayout(ctx).apply {
          orientation = LinearLayout.HORIZONTAL
          chunk.forEach { tile ->
            addView(tile, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
              // Every tile gets a 4 dp margin on each side and 5 dp above and below, so
              // neighbouring tiles sit 8 dp apart.
              setMargins(dp(ctx, 4), dp(ctx, 5), dp(ctx, 4), dp(ctx, 5))
            })
          }
        })
      }
    }
  }

  fun title(ctx: Context, text: String): TextView = TextView(ctx).apply {
    this.text = Strings.translate(ctx, text)
    textSize = 28f; setTextColor(ACCENT)
  }

  // With its defaults this is an empty white 18sp label. Non-empty text is translated before it is
  // set.
  fun text(ctx: Context, text: String = "", size: Float = 18f, color: Int = Color.WHITE): TextView =
    TextView(ctx).apply { this.text = Strings.translate(ctx, text); textSize = size; setTextColor(color) }

  // Rounded fill with 16 dp corners, plus a 3 dp outline only when a stroke colour is given.
  private fun rounded(ctx: Context, color: Int, stroke: Int? = null) =
    GradientDrawable().apply {
      setColor(color); cornerRadius = dp(ctx, 16).toFloat()
      if (stroke != null) setStroke(dp(ctx, 3), stroke)
    }

  // A StateListDrawable uses the first state that matches, so the empty catch-all state must stay
  // last. Here a focused or pressed button turns ACCENT.
  fun focusBackground(ctx: Context) = StateListDrawable().apply {
    addState(intArrayOf(android.R.attr.state_focused), rounded(ctx, ACCENT))
    addState(intArrayOf(android.R.attr.state_pressed), rounded(ctx, ACCENT))
    addState(intArrayOf(), rounded(ctx, SURFACE))
  }

  // Order sets priority: focused beats activated, which beats pressed, and the SURFACE fill is the
  // fallback.
  fun listCardBackground(ctx: Context) = StateListDrawable().apply {
    addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
      setColor(0xFF20445E.toInt()); setStroke(dp(ctx, 2), ACCENT); cornerRadius = dp(ctx, 14).toFloat()
    })
    addState(intArrayOf(android.R.attr.state_activated), GradientDrawable().apply {
      setColor(0xFF174D5A.toInt()); setStroke(dp(ctx, 1), ACCENT); cornerRadius = dp(ctx, 14).toFloat()
    })
    addState(intArrayOf(android.R.attr.state_pressed), rounded(ctx, 0xFF20445E.toInt(), ACCENT))
    addState(intArrayOf(), rounded(ctx, SURFACE))
  }

  fun button(ctx: Context, text: String, onClick: () -> Unit): Button = Button(ctx).apply {
    this.text = Strings.translate(ctx, text); isAllCaps = false
    textSize = if (ctx.resources.configuration.smallestScreenWidthDp >= 600) 18f else 16f
    isFocusable = true
    background = focusBackground(ctx)
    // Text turns BG on focus so it stays readable on the ACCENT focus fill.
    setTextColor(ColorStateList(
      arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
      intArrayOf(BG, Color.WHITE),
    ))
    setPadding(dp(ctx, 20), dp(ctx, 10), dp(ctx, 20), dp(ctx, 10))
    setOnClickListener { onClick() }
    // The default params add a 16 dp right margin for side-by-side buttons. row() replaces them
    // for buttons on phones.
    layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { setMargins(0, 0, dp(ctx, 16), 0) }
  }

  fun row(ctx: Context, vararg views: View): LinearLayout = LinearLayout(ctx).apply {
    val mobile = ctx.resources.configuration.smallestScreenWidthDp < 600
    // Phones stack views vertically and stretch each Button to full width with a 48 dp minimum
    // height. Other views, and everything on larger screens, keep their own params.
    orientation = if (mobile) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
    gravity = if (mobile) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL
    setPadding(0, dp(ctx, if (mobile) 6 else 12), 0, dp(ctx, if (mobile) 6 else 12))
    views.forEach { view ->
      if (mobile && view is Button) {
        view.minHeight = dp(ctx, 48)
        view.layoutParams = LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { setMargins(0, dp(ctx, 5), 0, dp(ctx, 5)) }
      }
      addView(view)
    }
  }

  fun input(ctx: Context, hint: String, password: Boolean = false, uri: Boolean = false): EditText = EditText(ctx).apply {
    this.hint = Strings.translate(ctx, hint)
    textSize = if (ctx.resources.configuration.smallestScreenWidthDp >= 600) 18f else 16f
    setSingleLine()
    setTextColor(Color.WHITE)
    setHintTextColor(MUTED)
    background = StateListDrawable().apply {
      addState(intArrayOf(android.R.attr.state_focused), rounded(ctx, SURFACE, ACCENT))
      addState(intArrayOf(), rounded(ctx, SURFACE))
    }
      setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
    // password takes priority over uri when both are true. Otherwise the field is plain
    // single-line text.
    inputType = when {
      password -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      uri -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
      else -> InputType.TYPE_CLASS_TEXT
    }
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      .apply { setMargins(0, dp(ctx, 6), 0, dp(ctx, 6)) }
  }

  fun listView(ctx: Context): ListView = ListView(ctx).apply {
    // A translucent accent highlight with a 3 dp outline marks the selected row.
    selector = GradientDrawable().apply {
      setColor(Color.argb(90, 77, 218, 200))
      setStroke(dp(ctx, 3), ACCENT); cornerRadius = dp(ctx, 16).toFloat()
    }
    // The selector is drawn over the rows. Rows cannot take focus, so the D-pad moves the list
    // selection instead of focusing children.
    setDrawSelectorOnTop(true); isFocusable = true; itemsCanFocus = false; divider = ColorDrawable(Color.TRANSPARENT)
    dividerHeight = dp(ctx, 7); clipToPadding = false; setPadding(0, dp(ctx, 2), 0, dp(ctx, 6))
    // Zero height with weight 1 fills the space left in a vertical parent.
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
  }

  // Data-layer exceptions supply their own userMessage. OutOfMemoryError, which runAsync also
  // captures, gets a fixed message, and anything else gets a generic one.
  fun messageOf(t: Throwable): String = when (t) {
    is ApiException -> t.userMessage
    is PlaylistException -> t.userMessage
    is EpgException -> t.userMessage
    is XtreamException -> t.userMessage
    is OutOfMemoryError -> "La lista es demasiado grande para este dispositivo"
    else -> "Error inesperado"
  }
}
