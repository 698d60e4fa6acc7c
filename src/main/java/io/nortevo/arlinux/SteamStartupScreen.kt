/*
 * Shows a full-screen opaque cover over a parent FrameLayout, with a title, a spinner, status text
 * and a button that calls openDesktop, and hides the parent's other children from accessibility
 * while it is shown. awaitWindow starts one background thread that runs guest python3 on a bundled
 * script and waits up to 190 seconds for it to exit with 0. On success it calls openDesktop on the
 * UI thread; any other outcome shows the failure text. close sets the shared closed flag, kills
 * any running probe, restores the saved accessibility values and removes the cover. closed and
 * probe are volatile because the worker thread and the UI thread both read and write them.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit

internal class SteamStartupScreen(
    private val activity: Activity,
    private val parent: FrameLayout,
    private val openDesktop: () -> Unit,
) : AutoCloseable {
    /**
     * Set only by close and never cleared; the worker checks it before each visible action, so
     * results that arrive after close are dropped.
     */
    @Volatile private var closed = false
    /**
     * Holds the running guest process so close can kill it from another thread; the worker clears
     * it in its finally block.
     */
    @Volatile private var probe: Process? = null
    /**
     * Read and written only in awaitWindow, where it ensures that at most one probe thread is ever
     * started.
     */
    private var started = false
    private val cover: FrameLayout
    private val status: TextView
    private val progress: ProgressBar
    /**
     * Maps each sibling that the cover hid to its original importantForAccessibility value, so
     * close can restore every one.
     */
    private val accessibility = mutableMapOf<android.view.View, Int>()

    init {
        cover = FrameLayout(activity).apply {
            setBackgroundColor(0xFF101820.toInt())
            // Being clickable and focusable, the cover takes touches and focus itself, so they do
            // not reach views beneath it.
            isClickable = true
            isFocusable = true
        }
        status = TextView(activity).apply {
            setText(R.string.steam_starting)
            setTextColor(0xFFC5D3DF.toInt())
            textSize = 16f
            gravity = Gravity.CENTER
        }
        progress = ProgressBar(activity).apply {
            isIndeterminate = true
            indeterminateDrawable = activity.getDrawable(R.drawable.steam_loading_spinner)
        }
        // Sizes are dp times density; at density 2.75, for example, 24dp padding becomes
        // (66.0).toInt() = 66 pixels.
        val density = activity.resources.displayMetrics.density
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding((24f * density).toInt(), (24f * density).toInt(), (24f * density).toInt(), (24f * density).toInt())
            addView(TextView(activity).apply {
                text = "Steam"
                textSize = 40f
                setTextColor(0xFFFFFFFF.toInt())
                gravity = Gravity.CENTER
            })
            addView(progress, LinearLayout.LayoutParams(
                (32f * density).toInt(),
                (32f * density).toInt(),
            ).apply {
                topMargin = (24f * density).toInt()
                bottomMargin = (24f * density).toInt()
            })
            addView(status)
        }
        cover.addView(content, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
        ))
        val button = Button(activity).apply {
            setText(R.string.steam_open_desktop)
            textSize = 14f
            isAllCaps = false
            stateListAnimator = null
            minWidth = 0
            minimumWidth = 0
            minHeight = (48f * density).toInt()
            minimumHeight = minHeight
            setPadding((24f * density).toInt(), 0, (24f * density).toInt(), 0)
            // ColorStateList uses the first entry that matches, so the empty state set, which
            // matches everything, has to come last or the bright focused/hovered color would never
            // apply.
            setTextColor(ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_hovered),
                    intArrayOf(),
                ),
                intArrayOf(0xFFE4F3FF.toInt(), 0xFFE4F3FF.toInt(), 0xFF91A4B5.toInt()),
            ))
            // StateListDrawable also uses the first match, so the unconditional state follows the
            // focused one.
            val stateful = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), shape(density, true))
                addState(intArrayOf(), shape(density, false))
            }
            val mask = GradientDrawable().apply {
                cornerRadius = 24f * density
                setColor(0xFFFFFFFF.toInt())
            }
            // The white mask keeps the ripple inside the same 24dp rounded shape as the stateful
            // background.
            background = RippleDrawable(
                ColorStateList.valueOf(0x3366C0F4),
                stateful,
                mask,
            )
            setOnClickListener { openDesktop() }
        }
        cover.addView(button, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
        ).apply {
            bottomMargin = (20f * density).toInt()
        })
        parent.addView(cover, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        bringToFront()
    }

    /**
     * The focused look is a translucent fill plus a stroke; maxOf keeps the stroke visible on
     * low-density screens, e.g. density 0.75 gives toInt() 0, raised to 1 pixel.
     */
    private fun shape(density: Float, focused: Boolean): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = 24f * density
            setColor(if (focused) 0x182F83B9 else Color.TRANSPARENT)
            if (focused) setStroke(maxOf(1, density.toInt()), 0xFF66C0F4.toInt())
        }

    /**
     * Can be called again after the parent gains new children; putIfAbsent keeps the first value
     * seen, so a later call never records the NO_HIDE_DESCENDANTS it set itself and the original
     * value survives.
     */
    fun bringToFront() {
        cover.bringToFront()
        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)
            if (child !== cover) {
                accessibility.putIfAbsent(child, child.importantForAccessibility)
                child.importantForAccessibility =
                    android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }
        }
    }

    /**
     * Does nothing if it was already started or the screen is closed.
     */
    fun awaitWindow() {
        if (started || closed) return
        started = true
        Thread(
            {
                var ready = false
                try {
                    val profile = AppProfile.load(activity)
                    val python = File(activity.filesDir, "rootfs/usr/bin/python3").path
                    // The "-" argument makes python read its program from stdin, which is fed
                    // below.
                    val command = profile.guestCommand(
                        activity,
                        python,
                        "-",
                    )
                    val log = File(activity.filesDir, "runtime/steam-entry-ready.log")
                    // stdout and stderr are merged into one log file, which is rewritten on each
                    // run.
                    val process = ProcessBuilder(command)
                        .redirectErrorStream(true)
                        .redirectOutput(log)
                        .start()
                    // probe is published before closed is checked: if close ran before this point
                    // it could not see the process, so the worker kills it here.
                    probe = process
                    if (closed) {
                        process.destroyForcibly()
                        return@Thread
                    }
                    // Closing stdin after copying the script gives python end of input, and only
                    // then does it run the script.
                    process.outputStream.use { output ->
                        activity.assets.open("guest/steam-window-ready.py").use { input ->
                            input.copyTo(output)
                        }
                    }
                    // A timeout makes waitFor return false, so exitValue is never called on a live
                    // process; that process is then killed.
                    ready = process.waitFor(190, TimeUnit.SECONDS) && process.exitValue() == 0
                    if (!ready) process.destroyForcibly()
                    // The view changes run on the UI thread, and closed is checked again there
                    // because close may run between posting and execution.
                    activity.runOnUiThread {
                        if (!closed) {
                            if (ready) openDesktop() else failed()
                        }
                    }
                } catch (failure: Exception) {
                    // Failures after close are dropped silently, since the screen is already gone.
                    if (!closed) {
                        Log.w("ArlinuxSteam", "Steam presentation readiness failed", failure)
                        activity.runOnUiThread { if (!closed) failed() }
                    }
                } finally {
                    // Runs on every path; killing a process that has already exited is harmless,
                    // and clearing probe leaves close nothing stale to kill.
                    probe?.destroyForcibly()
                    probe = null
                }
            },
            "steam-presentation",
        ).start()
    }

    /**
     * Only the spinner and text change; the cover and its button stay, so the user can still open
     * the desktop.
     */
    fun failed() {
        progress.visibility = android.view.View.GONE
        status.setText(R.string.steam_start_wait_failed)
    }

    /**
     * closed is set before probe is read, so a worker that publishes probe afterwards sees closed
     * and kills the process itself.
     */
    override fun close() {
        closed = true
        probe?.destroyForcibly()
        for ((child, importance) in accessibility) {
            child.importantForAccessibility = importance
        }
        accessibility.clear()
        parent.removeView(cover)
    }
}
