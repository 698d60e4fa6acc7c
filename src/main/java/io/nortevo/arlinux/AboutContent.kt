/*
 * Builds a scrollable, centred About screen for a view-hosted window. It shows the app icon, name,
 * version, the active distribution style's title when there is one, a platforms line, a homepage
 * label and an OK button that calls the supplied close callback. Sizes are given in dp and
 * converted to pixels with the display density.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

internal class AboutContent(
    context: Context,
    activity: Activity,
    close: () -> Unit
) : AndroidViewWindow.Content {
    /**
     * Must be declared before column, because column's initializer calls dp, which reads this
     * field.
     */
    private val density = context.resources.displayMetrics.density
    private val column: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(32), dp(28), dp(32), dp(24))
    }
    /**
     * Fills the viewport so short content still spans the full height behind the centred column.
     */
    private val root: ScrollView = ScrollView(context).apply {
        setBackgroundColor(0xFFF5F1ED.toInt())
        isFillViewport = true
        addView(column)
    }

    init {
        column.addView(ImageView(context).apply {
            setImageDrawable(activity.packageManager.getApplicationIcon(activity.applicationInfo))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(88), dp(88)).apply { bottomMargin = dp(16) })
        label(context, context.getString(R.string.app_name), 30f, bold = true)
        @Suppress("DEPRECATION")
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty()
        label(context, context.getString(R.string.desktop_about_version, version), 15f)
        // The style title line appears only when a style is active.
        DistributionInstances.activeStyle(activity)?.let {
            label(context, context.getString(it.title), 18f, bold = true)
        }
        label(context, context.getString(R.string.desktop_about_platforms), 15f)
        label(context, "homepage.example", 14f)
        column.addView(Button(context).apply {
            setText(android.R.string.ok)
            isAllCaps = false
            setTextColor(Color.DKGRAY)
            setOnClickListener { close() }
        }, LinearLayout.LayoutParams(dp(120), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
        })
    }

    /**
     * Truncates toward zero: with density 2.75, dp(32) gives 88 pixels and dp(88) gives 242.
     */
    private fun dp(value: Int): Int = (value * density).toInt()

    /**
     * Each label spans the full width with an 8 dp gap below it; bold labels also use a darker
     * colour than regular ones.
     */
    private fun label(context: Context, text: CharSequence, size: Float, bold: Boolean = false) {
        column.addView(TextView(context).apply {
            this.text = text
            textSize = size
            gravity = Gravity.CENTER
            setTextColor(if (bold) 0xFF292522.toInt() else 0xFF746B65.toInt())
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(8) })
    }

    override fun view(): View = root

    /**
     * Nothing here holds resources beyond the views, and no output surface is drawn, so both
     * callbacks do nothing.
     */
    override fun destroy() = Unit

    override fun setOutputSurface(surface: Surface?, width: Int, height: Int) = Unit
}
