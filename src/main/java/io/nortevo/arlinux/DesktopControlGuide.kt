/*
 * Runs a five-step walkthrough of the desktop controls. show opens a full-size overlay in its own
 * sub-panel window over the container. The overlay dims everything except a cutout around the
 * control the current step describes, and shows a card with progress, title, body, Skip and Next.
 * Next advances step and calls updateStep, which refreshes the card and invalidates so onDraw
 * recomputes the cutout from the target's on-screen position. While the guide is up, the
 * container's children are hidden from accessibility and hide restores them. finish stores
 * completion, so later calls to show without replay do nothing.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes

/**
 * container both hosts the guide window and has its children hidden from accessibility. panel must
 * be on screen for show to act, and its size shapes where the card goes.
 */
class DesktopControlGuide(
    private val activity: Activity,
    private val container: FrameLayout,
    private val panel: View,
    private val rail: DesktopControlRail,
    private val back: View,
    private val displayControls: View,
    private val onVisibilityChanged: (Boolean) -> Unit
) : FrameLayout(container.context) {
    /**
     * Entry order is the walkthrough order and step indexes into it. onDraw maps each entry to the
     * view it highlights, with KEYBOARD and ASSISTANT both pointing at the rail's button.
     */
    private enum class Step(@StringRes val title: Int, @StringRes val body: Int) {
        KEYBOARD(R.string.control_guide_keyboard_title, R.string.control_guide_keyboard_body),
        ASSISTANT(R.string.control_guide_assistant_title, R.string.control_guide_assistant_body),
        BACK(R.string.control_guide_back_title, R.string.control_guide_back_body),
        DISPLAY(R.string.control_guide_display_title, R.string.control_guide_display_body),
        VISIBILITY(R.string.control_guide_visibility_title, R.string.control_guide_visibility_body)
    }

    private val preferences = context.getSharedPreferences("desktop_control_guide", Context.MODE_PRIVATE)
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shade = Path()
    private val target = RectF()
    /**
     * Holds each container child's importantForAccessibility from before show overwrote it. hide
     * writes these values back and then clears the map.
     */
    private val hiddenAccessibility = linkedMapOf<View, Int>()
    private val steps = Step.entries
    private var guideWindow: DesktopChromeWindow? = null
    /**
     * Index into steps, from 0 to steps.size - 1, and reset to 0 by every successful show.
     */
    private var step = 0

    private val title = TextView(context).apply {
        textSize = 22f
        setTextColor(Color.WHITE)
        setTypeface(typeface, Typeface.BOLD)
    }

    private val description = TextView(context).apply {
        textSize = 17f
        setTextColor(0xffd5e1eb.toInt())
    }

    private val progress = TextView(context).apply {
        textSize = 14f
        setTextColor(0xff75dbc2.toInt())
    }

    private val next = Button(context).apply {
        setTextColor(0xff10251f.toInt())
        isAllCaps = false
        background = rounded(0xff75dbc2.toInt(), 24f)
        setOnClickListener {
            // On the last step (index 4 of 5) the button reads Done and finishes the guide;
            // otherwise it moves on by one step and refreshes the card.
            if (step + 1 == steps.size) finish() else {
                step += 1
                updateStep()
            }
        }
    }

    private val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(24), dp(20), dp(24), dp(16))
        background = rounded(0xff1d2935.toInt(), 24f)
        elevation = dp(8).toFloat()
        addView(progress)
        addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
        })
        addView(description, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
        })
        addView(LinearLayout(context).apply {
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            addView(Button(context).apply {
                setText(R.string.control_guide_skip)
                isAllCaps = false
                setTextColor(0xffb5c5d2.toInt())
                setBackgroundColor(Color.TRANSPARENT)
                setOnClickListener { finish() }
            })
            addView(next, LinearLayout.LayoutParams(dp(112), dp(48)).apply { leftMargin = dp(12) })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(16)
        })
    }

    /**
     * The scroll view lets the card scroll when the overlay is too short to show it in full.
     * updateStep returns it to the top on each step.
     */
    private val cardScroll = ScrollView(context).apply {
        addView(card)
    }

    val active: Boolean get() = guideWindow != null

    init {
        // A ViewGroup skips onDraw by default, so this is needed for the shade to appear. Being
        // clickable makes the overlay consume touches that land outside the card.
        setWillNotDraw(false)
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // These layout params are only a starting point; onMeasure rewrites width, gravity and
        // margins on every measure pass.
        addView(cardScroll, LayoutParams(dp(420), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun show(replay: Boolean = false) {
        // Acts only when the guide is not already up and the panel is shown. It also needs either
        // a replay request or a guide that has not been completed.
        if (!active && (replay || !preferences.getBoolean("completed", false)) && panel.isShown) {
            step = 0
            // Hide the rest of the container from accessibility while the guide is up.
            for (index in 0 until container.childCount) {
                val child = container.getChildAt(index)
                hiddenAccessibility[child] = child.importantForAccessibility
                child.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }
            // The window is what active tracks, so a second show is ignored until hide closes it.
            guideWindow = DesktopChromeWindow(activity, this, windowType = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL).apply {
                attach(container, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            onVisibilityChanged(true)
            updateStep()
        }
    }

    fun hide() {
        // The early return keeps hide from restoring saved accessibility values or notifying the
        // listener when nothing is showing.
        if (!active) return
        guideWindow?.close()
        guideWindow = null
        for ((child, importance) in hiddenAccessibility) child.importantForAccessibility = importance
        hiddenAccessibility.clear()
        onVisibilityChanged(false)
    }

    fun finish() {
        // Skip and Done both come here, so either one records completion before the overlay
        // closes.
        preferences.edit().putBoolean("completed", true).apply()
        hide()
    }

    private fun updateStep() {
        title.text = context.getString(steps[step].title)
        // Only the DISPLAY step gets a leading icon. Passing 0 on other steps clears an icon left
        // over from an earlier step.
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (steps[step] == Step.DISPLAY) R.drawable.ic_display_controls else 0,
            0,
            0,
            0
        )
        title.compoundDrawablePadding = dp(8)
        description.text = context.getString(steps[step].body)
        progress.text = context.getString(R.string.control_guide_progress, step + 1, steps.size)
        next.setText(if (step + 1 == steps.size) R.string.control_guide_done else R.string.control_guide_next)
        cardScroll.scrollTo(0, 0)
        // Screen readers announce the new title politely, and focus moves to Next so keyboard and
        // accessibility users carry on from the button.
        title.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        next.requestFocus()
        invalidate()
    }

    /**
     * Places the card in the space the panel leaves free. In landscape the panel's width comes off
     * the usable width; in portrait the panel's height is added to the bottom margin. For example,
     * at density 2 with a 2000x1000 view and a 200px-wide panel, contentWidth is 1800. The card
     * width is min(840, 1704) = 840, and the left margin is (1800 - 840) / 2 = 480.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val params = cardScroll.layoutParams as LayoutParams
        val portrait = width < height
        val contentWidth = width - if (portrait) 0 else panel.width
        // The card is at most 420dp wide, leaves 24dp on each side when it can, and never shrinks
        // below 240dp.
        params.width = minOf(dp(420), (contentWidth - dp(48)).coerceAtLeast(dp(240)))
        params.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
        params.leftMargin = maxOf(dp(16), (contentWidth - params.width) / 2)
        params.topMargin = dp(16)
        params.bottomMargin = dp(16) + if (portrait) panel.height else 0
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The guard makes drawing stop if step is outside the range of steps.
        val currentStep = steps.getOrNull(step) ?: return
        val targetView = when (currentStep) {
            Step.KEYBOARD, Step.ASSISTANT -> rail
            Step.BACK -> back
            Step.DISPLAY -> displayControls
            Step.VISIBILITY -> panel
        }
        // Only the rail's button area is highlighted, not the whole rail. Other targets use their
        // full size in their own coordinates.
        if (targetView === rail) rail.buttonBounds(target) else target.set(0f, 0f, targetView.width.toFloat(), targetView.height.toFloat())
        val selfLocation = IntArray(2)
        val targetLocation = IntArray(2)
        getLocationOnScreen(selfLocation)
        targetView.getLocationOnScreen(targetLocation)
        target.offset((targetLocation[0] - selfLocation[0]).toFloat(), (targetLocation[1] - selfLocation[1]).toFloat())
        target.inset(-dp(6).toFloat(), -dp(6).toFloat())
        // Dim the whole view except for a cutout around the highlighted control.
        shade.reset()
        // EVEN_ODD turns the inner shape into a hole in the full-view rectangle, so the dim fill
        // leaves the highlighted control visible.
        shade.fillType = Path.FillType.EVEN_ODD
        shade.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        if (currentStep == Step.VISIBILITY) shade.addRoundRect(target, dp(16).toFloat(), dp(16).toFloat(), Path.Direction.CW)
        else {
            // Other steps use a circle whose diameter is the longer side of the target, centered
            // on it. For example, a 40x100 target becomes a 100x100 square around the same center.
            val radius = maxOf(target.width(), target.height()) / 2f
            target.set(target.centerX() - radius, target.centerY() - radius, target.centerX() + radius, target.centerY() + radius)
            shade.addOval(target, Path.Direction.CW)
        }
        paint.style = Paint.Style.FILL
        paint.color = 0xb8000000.toInt()
        canvas.drawPath(shade, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2).toFloat()
        paint.color = 0xff75dbc2.toInt()
        // The outline uses the same shape and bounds as the cutout, so it rings the hole exactly.
        if (currentStep == Step.VISIBILITY) canvas.drawRoundRect(target, dp(16).toFloat(), dp(16).toFloat(), paint) else canvas.drawOval(target, paint)
    }

    /**
     * radius is given in dp and converted here.
     */
    private fun rounded(color: Int, radius: Float) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius * density
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel for positive input. For example, 6 at
     * density 2.625 gives 15.75 + 0.5, which truncates to 16.
     */
    private fun dp(value: Int) = (value * density + .5f).toInt()
}
