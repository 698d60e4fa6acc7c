/*
 * Assembles the desktop control overlay: a panel that holds a full-size rail plus a back button
 * and a display button, with every user gesture routed to one Actions callback object. The rail
 * gets keyboard, apps, voice and scroll callbacks, the panel gets hide, and the two buttons map
 * taps, long presses and double taps to the remaining actions. layout flips all of these views
 * between a portrait and a landscape arrangement, and init applies the landscape arrangement once.
 */
package io.nortevo.arlinux

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.GestureDetector
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import kotlin.math.roundToInt

class DesktopControls(context: Context, actions: Actions) {
    interface Actions {
        fun back()
        fun cycleMode()
        fun restoreAndRecenter()
        fun smallWindow()
        fun blackout()
        fun keyboard()
        fun apps()
        fun voiceStart()
        fun voiceEnd()
        fun scroll(dy: Float)
        fun hide()
    }

    val panel = DesktopControlPanel(context, actions::hide)
    val rail = DesktopControlRail(
        context,
        toggleKeyboard = actions::keyboard,
        toggleApps = actions::apps,
        startVoice = actions::voiceStart,
        endVoice = actions::voiceEnd,
        scroll = actions::scroll
    )
    val back = ImageButton(context).apply {
        setImageResource(R.drawable.ic_desktop_back)
        contentDescription = context.getString(R.string.desktop_back)
        setBackgroundResource(android.R.drawable.list_selector_background)
        // On API 29 and above the whole button area is excluded from system gestures, so edge
        // swipes land on the button; this reruns on each layout because the rectangle depends on
        // the current size.
        addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            if (Build.VERSION.SDK_INT >= 29) {
                view.systemGestureExclusionRects =
                    listOf(Rect(0, 0, view.width, view.height))
            }
        }
        setOnClickListener { actions.back() }
        setOnLongClickListener {
            actions.cycleMode()
            // The haptic pulse fires only after cycleMode has run, as confirmation of the mode
            // change.
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            true
        }
    }
    val display = ImageButton(context).apply {
        setImageResource(R.drawable.ic_display_controls)
        contentDescription = context.getString(R.string.desktop_display_controls)
        setBackgroundColor(0x66222222)
        scaleType = ImageView.ScaleType.CENTER
        setOnClickListener { actions.restoreAndRecenter() }
        setOnLongClickListener {
            actions.smallWindow()
            true
        }
        // A single tap is confirmed only after the double-tap timeout, so a double tap triggers
        // blackout without also firing restoreAndRecenter through performClick.
        val detector = GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown keeps the detector receiving the rest of the gesture;
                // otherwise taps and long presses would never be recognized.
                override fun onDown(event: MotionEvent): Boolean = true
                override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                    performClick()
                    return true
                }

                override fun onDoubleTap(event: MotionEvent): Boolean {
                    actions.blackout()
                    return true
                }

                override fun onLongPress(event: MotionEvent) {
                    performLongClick()
                }
            }
        )
        // Consuming every event stops the button's own click handling, so clicks and long clicks
        // arrive only through the detector's performClick and performLongClick.
        setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            true
        }
    }

    /**
     * The rail is added first and fills the panel, so the back and display buttons are drawn above
     * it.
     */
    init {
        panel.addView(rail, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        panel.addView(back)
        panel.addView(display)
        layout(false)
    }

    fun layout(portrait: Boolean) {
        rail.horizontal = portrait
        panel.horizontal = portrait
        // The 64 dp edge becomes pixels through the screen density; at density 2.0 this is 128 px.
        val edge = (64f * panel.resources.displayMetrics.density).roundToInt()
        // In portrait, back is a full-height strip on the left; in landscape, it is a full-width
        // strip along the bottom.
        back.layoutParams = if (portrait) {
            FrameLayout.LayoutParams(edge, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT)
        } else {
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, edge, Gravity.BOTTOM or Gravity.RIGHT)
        }
        display.layoutParams = if (portrait) {
            FrameLayout.LayoutParams(edge, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT)
        } else {
            // In landscape, display is a thinner 48 dp strip across the top, which is 96 px at
            // density 2.0.
            val height = (48f * panel.resources.displayMetrics.density).roundToInt()
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP or Gravity.RIGHT)
        }
    }

}
