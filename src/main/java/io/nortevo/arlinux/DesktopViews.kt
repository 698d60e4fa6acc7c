package io.nortevo.arlinux

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

import io.nortevo.arlinux.WindowsLauncherWindow.Companion.INK

/** The view helpers that the desktop's Android-view windows (Windows launcher, desktop panel) build with. */
abstract class DesktopViews(private val display: Context) {
    protected fun button(label: String, primary: Boolean): Button = Button(display).apply {
        text = label
        setTextColor(INK)
        textSize = 12f
        isAllCaps = false
        minHeight = dp(32)
        minimumHeight = dp(32)
        // The tint is removed so the rounded background keeps its own color.
        backgroundTintList = null
        background = background(if (primary) 0xff3268dc.toInt() else 0xff22314c.toInt(), 10)
        setPadding(dp(12), dp(4), dp(12), dp(4))
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { setMargins(0, 0, dp(8), 0) }
    }

    protected fun text(value: String, size: Int, color: Int) = TextView(display).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(color)
    }

    protected fun background(color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }

    protected fun column() = row().apply { orientation = LinearLayout.VERTICAL }

    protected fun row() = LinearLayout(display).apply { gravity = Gravity.CENTER_VERTICAL }

    /**
     * The value is rounded to whole pixels. At density 2.75, dp(12) is 33.
     */
    fun dp(value: Int): Int = (value * display.resources.displayMetrics.density).roundToInt()
}
