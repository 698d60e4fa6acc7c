/*
 * Gives the desktop controls panel a swipe-to-dismiss gesture. onInterceptTouchEvent watches
 * single-finger drags and takes the gesture from its children once the finger has moved far enough
 * outward. onTouchEvent then calls dismiss if the release point is still outward. horizontal
 * switches the outward axis from x to y and changes the content description, and remote turns
 * interception off. Accessibility services get the same dismiss as a standard action.
 */
package io.nortevo.arlinux

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import kotlin.math.abs

class DesktopControlPanel(
    context: Context,
    private val dismiss: () -> Unit
) : FrameLayout(context) {
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * The drag threshold is twice the touch slop or 16dp, whichever is larger. For example, slop
     * 16px at density 2 gives max(32, 32) = 32px.
     */
    private val distance = maxOf(slop * 2f, 16f * resources.displayMetrics.density)
    private var eligible = false
    private var dragging = false
    private var downX = 0f
    private var downY = 0f

    var remote = false
    var horizontal = false
        set(value) {
            field = value
            contentDescription = context.getString(
                if (value) R.string.desktop_controls_portrait else R.string.desktop_controls
            )
        }

    init {
        isClickable = true
        setBackgroundColor(0xe6171f29.toInt())
        contentDescription = context.getString(R.string.desktop_controls)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // When remote is set, children receive every touch and no swipe is ever detected.
        if (remote) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                eligible = true
                dragging = false
                downX = event.x
                downY = event.y
            }
            // A second finger ends eligibility for the rest of this gesture, so pinches never
            // start a dismiss.
            MotionEvent.ACTION_POINTER_DOWN -> eligible = false
            MotionEvent.ACTION_MOVE -> if (eligible && event.pointerCount == 1 && movedOutward(event)) {
                dragging = true
                return true
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                // Requires both an intercepted drag and an outward release point, so dragging back
                // before lifting cancels the dismiss.
                if (dragging && movedOutward(event)) dismiss()
                dragging = false
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                dragging = false
                eligible = false
            }
        }
        // Returning true consumes every event, so touches on the panel's own background do not
        // reach views behind it.
        return true
    }

    // True when the pointer has travelled far enough in the dismiss direction and mostly along it.
    private fun movedOutward(event: MotionEvent): Boolean {
        val outward = if (horizontal) event.y - downY else event.x - downX
        val cross = if (horizontal) event.x - downX else event.y - downY
        return outward >= distance && outward > abs(cross)
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?) =
        if (action == AccessibilityNodeInfo.ACTION_DISMISS) {
            dismiss()
            true
        } else {
            super.performAccessibilityAction(action, arguments)
        }
}
