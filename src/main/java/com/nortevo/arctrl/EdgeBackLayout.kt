package com.nortevo.arctrl

import android.content.Context
import android.os.Build
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * An edge-starting DOWN is held back from the children until the drag shows a direction. An inward
 * swipe is consumed as back; anything else replays the DOWN so the children still get the whole
 * stream.
 */
open class EdgeBackLayout(
    context: Context,
    /**
     * Only claim gestures that start inside the system gesture insets; [back] is not invoked
     * for them.
     */
    private val systemBack: Boolean = false,
    private val enabled: () -> Boolean = { true },
    private val horizontalEdgesOnly: Boolean = false,
    /**
     * Consult the system gesture insets even without [systemBack]; gestures starting inside
     * them are claimed without invoking [back].
     */
    private val deferSystemEdges: Boolean = false,
    /** Restricts detection to one edge; null allows every edge, or only left and right with [horizontalEdgesOnly]. */
    private val onlyEdge: () -> Edge? = { null },
    private val back: () -> Unit,
) : FrameLayout(context) {
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    // After the long-press timeout the held DOWN goes to the children and edge detection ends, so
    // a long press near an edge still works.
    private val heldContact = Runnable {
        forwardPending()
        eligible = false
    }
    private var downX = 0f
    private var downY = 0f
    private var inwardX = 0f
    private var inwardY = 0f
    private var eligible = false
    private var captured = false
    private var pendingDown: MotionEvent? = null
    private var systemOwnsGesture = false

    // The edge zone is the larger of 96dp and 15% of the shorter side. At density 2.75, 96dp is
    // 264px, which beats 162px on a 1080px-wide view.
    private fun edge(): Float =
        max(96f * resources.displayMetrics.density, minOf(width, height) * 0.15f)

    fun cancelGesture() {
        // Drop any held DOWN and its delayed replay before resetting the gesture state.
        discardPending()
        eligible = false
        captured = false
    }

    /**
     * Cancels only a gesture that is not yet captured; a captured gesture keeps consuming its
     * stream until its ACTION_UP or ACTION_CANCEL.
     */
    fun cancelPendingGesture() {
        if (!captured) cancelGesture()
    }

    /** Drops the held DOWN without dispatching it. */
    private fun discardPending() {
        removeCallbacks(heldContact)
        pendingDown?.recycle()
        pendingDown = null
    }

    private fun forwardPending() {
        removeCallbacks(heldContact)
        val down = pendingDown ?: return
        pendingDown = null
        try {
            // Deliver the held original DOWN to the children.
            super.dispatchTouchEvent(down)
        } finally {
            down.recycle()
        }
    }

    override fun onDetachedFromWindow() {
        cancelGesture()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        cancelGesture()
        super.onSizeChanged(w, h, oldw, oldh)
    }

    private fun startsOnEdge(event: MotionEvent): Boolean {
        // Only a finger, or an unknown tool from a touchscreen, qualifies; stylus and mouse
        // streams pass through untouched.
        val tool = event.getToolType(0)
        val touch = tool == MotionEvent.TOOL_TYPE_FINGER
            || (tool == MotionEvent.TOOL_TYPE_UNKNOWN && event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN))
        if (!enabled() || !touch) return false
        // systemGestureInsets exists only from API 29; below that no side is treated as reserved.
        val system = if ((systemBack || deferSystemEdges) && Build.VERSION.SDK_INT >= 29) {
            rootWindowInsets?.systemGestureInsets
        } else {
            null
        }
        // Only the left and right insets are checked. The sign is the inward x direction from that
        // side.
        val reservedSide = when {
            system == null -> 0f
            downX < system.left -> 1f
            width - downX < system.right -> -1f
            else -> 0f
        }
        systemOwnsGesture = reservedSide != 0f
        if (systemBack || systemOwnsGesture) {
            // Only a start inside a horizontal system gesture inset counts here.
            inwardX = reservedSide
            inwardY = 0f
            return systemOwnsGesture
        }
        // Otherwise take the nearest allowed edge.
        val current = onlyEdge()
        // A disallowed edge gets infinite distance, so it can never be the nearest.
        val left = if (current == null || current == Edge.LEFT) downX else Float.POSITIVE_INFINITY
        val right = if (current == null || current == Edge.RIGHT) width - downX else Float.POSITIVE_INFINITY
        val top = if (current == Edge.TOP || current == null && !horizontalEdgesOnly) downY else Float.POSITIVE_INFINITY
        val bottom = if (current == Edge.BOTTOM || current == null && !horizontalEdgesOnly) {
            height - downY
        } else {
            Float.POSITIVE_INFINITY
        }
        val nearest = min(min(left, right), min(top, bottom))
        // The inward direction points away from the nearest edge.
        inwardX = when (nearest) {
            left -> 1f
            right -> -1f
            else -> 0f
        }
        inwardY = if (inwardX != 0f) 0f else if (nearest == top) 1f else -1f
        return nearest <= edge()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                cancelGesture()
                downX = event.x
                downY = event.y
                eligible = startsOnEdge(event)
                if (eligible) {
                    // The copy belongs to this layout and is recycled by forwardPending or
                    // discardPending. Returning true keeps the rest of the stream coming here.
                    pendingDown = MotionEvent.obtain(event)
                    postDelayed(heldContact, ViewConfiguration.getLongPressTimeout().toLong())
                    return true
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second pointer ends edge detection; the stream goes to the children.
                forwardPending()
                eligible = false
            }
        }
        if (eligible && !captured && event.actionMasked == MotionEvent.ACTION_MOVE) {
            val dx = event.x - downX
            val dy = event.y - downY
            // inward is the displacement toward the screen centre and lateral is the perpendicular
            // part. From the left edge with slop 24, dx 30 and dy 20 give inward 30 and |lateral|
            // 20. Since 30 > 24 and 30 > 13, the gesture is captured.
            val inward = dx * inwardX + dy * inwardY
            val lateral = dx * inwardY - dy * inwardX
            if (inward > slop && inward > abs(lateral) * 0.65f) {
                // If the children never saw the DOWN, it is just dropped; otherwise they get a
                // CANCEL so they abandon the gesture.
                pendingDown?.let { discardPending() } ?: run {
                    val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                    try {
                        super.dispatchTouchEvent(cancel)
                    } finally {
                        cancel.recycle()
                    }
                }
                captured = true
                // A start inside a system inset is consumed without invoking back.
                if (!systemOwnsGesture) back()
            } else if (pendingDown != null) {
                // Small jitter keeps the DOWN held. A clear outward or sideways drag
                // delivers the stored DOWN and lets the current event through.
                if (inward < -slop || (abs(lateral) > slop * 3 && abs(lateral) > abs(inward) * 1.5f)) {
                    forwardPending()
                    eligible = false
                } else return true
            }
        }
        if (captured) {
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                captured = false
                eligible = false
            }
            return true
        }
        if (pendingDown != null) {
            // On a tap, the held DOWN is replayed before the UP falls through, so the children get
            // a full DOWN/UP pair. Other events are swallowed while the DOWN is held.
            if (event.actionMasked == MotionEvent.ACTION_UP) forwardPending()
            else if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                discardPending()
                eligible = false
                return true
            } else return true
        }
        val result = super.dispatchTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            eligible = false
        }
        return result
    }

    enum class Edge { LEFT, RIGHT, TOP, BOTTOM }
}
