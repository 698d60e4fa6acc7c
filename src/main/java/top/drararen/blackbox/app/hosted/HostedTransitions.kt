/*
 * Plays an activity-style enter/exit animation pair on two views inside a root FrameLayout, then
 * runs a completion callback once. defaults builds a Spec from the activity theme's window
 * animation style. start first ends any running transition, loads and scales the animations, and
 * swaps the root background. It then waits for every animation to end, or for a timeout. finish
 * restores the saved state and calls the callback; the shared sequence counter turns end callbacks
 * and timeouts left over from an older transition into no-ops.
 */
package top.drararen.blackbox.app.hosted

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout

class HostedTransitions(
    private val root: FrameLayout,
) {
    data class Spec(
        val context: Context,
        val enter: Int,
        val exit: Int,
        val background: Int = Color.TRANSPARENT,
    )

    private val main = Handler(Looper.getMainLooper())
    private var sequence = 0
    private var completion: (() -> Unit)? = null
    private var background: Drawable? = null
    private var views: List<View> = emptyList()
    private var timeout: Runnable? = null

    /**
     * The theme's windowAnimationStyle is resolved first, then the open or close attribute pair is
     * read from that style; a missing attribute gives 0, which start treats as no animation for
     * that view. Background stays TRANSPARENT, which is 0, so start leaves the root background
     * alone for these specs.
     */
    fun defaults(activity: Activity, opening: Boolean): Spec {
        val theme = activity.obtainStyledAttributes(intArrayOf(android.R.attr.windowAnimationStyle))
        val style = try {
            theme.getResourceId(0, 0)
        } finally {
            theme.recycle()
        }
        val attrs = activity.obtainStyledAttributes(
            style,
            if (opening) {
                intArrayOf(
                    android.R.attr.activityOpenEnterAnimation,
                    android.R.attr.activityOpenExitAnimation,
                )
            } else {
                intArrayOf(
                    android.R.attr.activityCloseEnterAnimation,
                    android.R.attr.activityCloseExitAnimation,
                )
            },
        )
        return try {
            Spec(
                context = activity,
                enter = attrs.getResourceId(0, 0),
                exit = attrs.getResourceId(1, 0),
            )
        } finally {
            attrs.recycle()
        }
    }

    /**
     * True only between a start that animated at least one view and the finish that consumes the
     * callback.
     */
    val running: Boolean
        get() = completion != null

    fun start(
        enter: View,
        exit: View,
        spec: Spec,
        done: () -> Unit,
    ) {
        // Ending the previous transition first restores its background before this one saves
        // root.background; otherwise the temporary color would be saved and restored later as if
        // it were the original.
        finish()
        val scale = Settings.Global.getFloat(
            root.context.contentResolver,
            Settings.Global.TRANSITION_ANIMATION_SCALE,
            1f,
        )
        // A scale of 0 disables animation, so done runs at once and nothing is saved or changed.
        val animations = if (scale <= 0f) {
            emptyList()
        } else {
            listOf(enter to spec.enter, exit to spec.exit).mapNotNull { (view, id) ->
                if (id == 0) return@mapNotNull null
                val animation = AnimationUtils.loadAnimation(spec.context, id)
                // The duration is capped before scaling, so a 300 ms animation at scale 0.5 runs
                // 150 ms.
                animation.restrictDuration(10_000L)
                animation.scaleCurrentDuration(scale)
                view to animation
            }
        }
        Log.i(
            "ArctrlHosted",
            "Transition enter=0x${spec.enter.toString(16)} exit=0x${spec.exit.toString(16)} animated=${animations.size}",
        )
        if (animations.isEmpty()) {
            done()
            return
        }
        // finish increments sequence, so posts made for this token are ignored once the transition
        // has ended or been replaced.
        val token = ++sequence
        completion = done
        views = animations.map { it.first }
        background = root.background
        if (spec.background != 0) root.setBackgroundColor(spec.background)
        // Counts down once per ended animation; finish is posted only when both views have ended.
        var pending = animations.size
        animations.forEach { (view, animation) ->
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    pending -= 1
                    if (pending == 0) main.post { if (sequence == token) finish() }
                }
            })
            view.visibility = View.VISIBLE
            view.startAnimation(animation)
        }
        // Fallback in case an animation never reports its end.
        val alarm = Runnable { if (sequence == token) finish() }
        // The alarm fires after the longest duration hint plus 100 ms; hints of 250 and 300 give
        // 400 ms.
        main.postDelayed(alarm, animations.maxOf { it.second.computeDurationHint() } + 100L)
        timeout = alarm
    }

    fun finish() {
        // Returning when completion is null makes repeated calls harmless, such as the alarm
        // firing after the end callback already finished.
        val done = completion ?: return
        completion = null
        sequence += 1
        timeout?.let(main::removeCallbacks)
        timeout = null
        views.forEach { it.clearAnimation() }
        views = emptyList()
        root.background = background
        background = null
        done()
    }
}
