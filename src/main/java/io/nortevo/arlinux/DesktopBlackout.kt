/*
 * Covers the container with a full-screen black view that keeps the screen on and takes all
 * touches. show() saves the window's system UI flags and cutout mode, attaches the view, reports
 * true through changed and hides the system bars. hide() detaches it, reports false and restores
 * the saved values. A single tap shows a hint toast and a double tap calls hide().
 */
package io.nortevo.arlinux

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

class DesktopBlackout(
    private val activity: Activity,
    private val container: FrameLayout,
    private val changed: (Boolean) -> Unit,
) : View(activity) {
    /**
     * Saved only when show() runs while inactive, so repeat calls cannot overwrite them with the
     * immersive flags.
     */
    private var previousSystemUiVisibility = 0
    private var previousCutoutMode = 0
    private var hint: Toast? = null
    private val gestures = GestureDetector(
        activity,
        object : GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets the detector receive the rest of the gesture, which tap
            // and double-tap detection needs.
            override fun onDown(event: MotionEvent) = true

            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                performClick()
                return true
            }

            override fun onDoubleTap(event: MotionEvent): Boolean {
                hide()
                return true
            }
        },
    )

    init {
        setBackgroundColor(Color.BLACK)
        isClickable = true
        keepScreenOn = true
        contentDescription = activity.getString(R.string.desktop_blackout_hint)
    }

    /**
     * Derived from attachment to the container rather than a separate flag, so it cannot drift
     * from the view tree.
     */
    val active: Boolean
        get() = parent === container

    fun show() {
        if (active) return
        previousSystemUiVisibility = activity.window.decorView.systemUiVisibility
        previousCutoutMode = activity.window.attributes.layoutInDisplayCutoutMode
        activity.window.attributes = activity.window.attributes.apply {
            // The cutout mode lets the black layer reach into the display cutout area; ALWAYS
            // needs API 30, older versions use SHORT_EDGES.
            layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= 30)
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            else
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        container.addView(this, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        changed(true)
        hideSystemBars()
    }

    fun hide() {
        if (!active) return
        hint?.cancel()
        hint = null
        container.removeView(this)
        changed(false)
        // Restores the exact flags and cutout mode saved by show().
        activity.window.decorView.systemUiVisibility = previousSystemUiVisibility
        activity.window.attributes = activity.window.attributes.apply {
            layoutInDisplayCutoutMode = previousCutoutMode
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // The bars can return when focus is lost, so they are hidden again each time focus comes
        // back while active.
        if (hasWindowFocus && active) hideSystemBars()
    }

    private fun hideSystemBars() {
        // ORs onto the saved flags so the host's own flags remain while immersive.
        activity.window.decorView.systemUiVisibility = previousSystemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        if (Build.VERSION.SDK_INT >= 30) {
            // The legacy flags are already set, so a null controller only skips the newer API.
            val controller = activity.window.insetsController ?: return
            controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsets.Type.systemBars())
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestures.onTouchEvent(event)
        // Always consumes the event, so views underneath never get touches while blacked out.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        // Cancels the previous toast so repeated taps do not queue hints.
        hint?.cancel()
        hint = Toast.makeText(context, R.string.desktop_blackout_hint, Toast.LENGTH_SHORT)
            .also { it.show() }
        return true
    }
}
