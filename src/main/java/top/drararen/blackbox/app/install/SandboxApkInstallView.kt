/*
 * Builds the whole install screen in code. It is a scrolling page with a fixed heading and intro,
 * a card whose symbol, title, detail, progress bar and action button change, and a closing hint.
 * Only the card's views are kept as fields. showState rewrites them for each state the activity
 * renders, and the rest of the page stays as built.
 */
package top.drararen.blackbox.app.install

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import top.drararen.blackbox.R

class SandboxApkInstallView(context: Context) : ScrollView(context) {
    private val accent = Color.rgb(64, 196, 255)
    private val foreground = Color.rgb(244, 247, 250)
    private val secondary = Color.rgb(182, 194, 204)

    private val symbol = label(32f, accent).apply { gravity = Gravity.CENTER }
    private val title = label(23f, foreground).apply {
        setTypeface(typeface, Typeface.BOLD)
        // The polite live region lets accessibility services announce each new state title.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val detail = label(15f, secondary).apply {
        setLineSpacing(dp(4).toFloat(), 1f)
        // The text is selectable so that error messages can be copied.
        setTextIsSelectable(true)
    }
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(accent)
    }
    private val action = Button(context).apply {
        isAllCaps = false
        textSize = 16f
        setTextColor(Color.rgb(11, 16, 20))
        backgroundTintList = ColorStateList.valueOf(accent)
        minHeight = dp(52)
    }

    init {
        // Filling the viewport makes the page at least as tall as the screen. This is what lets
        // the column be centred vertically when it is shorter than the screen.
        isFillViewport = true
        setBackgroundColor(Color.rgb(11, 16, 20))
        clipToPadding = false
        // The padding is the system window insets plus 24dp on every side, so content clears the
        // system bars. With clipToPadding off, scrolled content still draws into that padding. The
        // insets are returned unconsumed.
        setOnApplyWindowInsetsListener { _, insets ->
            setPadding(
                insets.systemWindowInsetLeft + dp(24),
                insets.systemWindowInsetTop + dp(24),
                insets.systemWindowInsetRight + dp(24),
                insets.systemWindowInsetBottom + dp(24)
            )
            insets
        }
        val page = FrameLayout(context)
        val column = object : LinearLayout(context) {}.apply { orientation = LinearLayout.VERTICAL }
        column.addView(label(12f, accent).apply {
            setText(R.string.sandbox_apk_location)
            letterSpacing = .12f
        }, row(16))
        column.addView(label(30f, foreground).apply {
            setText(R.string.sandbox_apk_title)
            setTypeface(typeface, Typeface.BOLD)
        }, row(10))
        column.addView(label(15f, secondary).apply {
            setText(R.string.sandbox_apk_intro)
            setLineSpacing(dp(4).toFloat(), 1f)
        }, row(28))
        column.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(20))
            background = shape(Color.rgb(21, 28, 34), 20f).apply { setStroke(dp(1), Color.rgb(43, 55, 66)) }
            symbol.background = shape(Color.rgb(22, 49, 63), 18f)
            // The symbol is a 64dp square badge with its own rounded background.
            addView(symbol, LinearLayout.LayoutParams(dp(64), dp(64)).apply { bottomMargin = dp(24) })
            addView(title, row(12))
            addView(detail, row(24))
            addView(progress, LinearLayout.LayoutParams(MATCH_PARENT, dp(4)).apply { bottomMargin = dp(20) })
            addView(action, row())
        }, row(20))
        column.addView(label(13f, secondary).apply {
            setText(R.string.sandbox_apk_private_hint)
            setLineSpacing(dp(3).toFloat(), 1f)
        }, row())
        // The column is centred in the page.
        page.addView(column, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
        addView(page, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    fun showState(
        titleRes: Int,
        description: CharSequence,
        busy: Boolean,
        outcome: Int = 0,
        actionRes: Int,
        onAction: () -> Unit
    ) {
        title.setText(titleRes)
        detail.text = description
        // busy is checked before outcome, so a busy call always shows the arrow, while the colour
        // depends on outcome alone.
        symbol.text = when {
            busy -> "↓"
            outcome == -1 -> "!"
            outcome == 1 -> "✓"
            else -> "+"
        }
        symbol.setTextColor(
            when {
                outcome == 1 -> Color.rgb(115, 222, 169)
                outcome == -1 -> Color.rgb(255, 174, 160)
                else -> accent
            }
        )
        // The progress bar and the action button are never visible at the same time.
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        action.visibility = if (busy) View.GONE else View.VISIBLE
        action.setText(actionRes)
        // Each call replaces the previous click handler.
        action.setOnClickListener { onAction() }
    }

    private fun label(size: Float, color: Int) = TextView(context).apply {
        textSize = size
        setTextColor(color)
    }

    /**
     * Returns full-width, content-height params with the given bottom margin in dp, which is 0 by
     * default.
     */
    private fun row(bottom: Int = 0) =
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(bottom) }

    private fun shape(color: Int, radius: Float) = GradientDrawable().apply {
        setColor(color)
        // The radius is truncated to whole dp before scaling, so 18f becomes dp(18).
        cornerRadius = dp(radius.toInt()).toFloat()
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(24) is 24 × 2.75 + 0.5 = 66.5, truncated to
     * 66.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density + .5f).toInt()
}
