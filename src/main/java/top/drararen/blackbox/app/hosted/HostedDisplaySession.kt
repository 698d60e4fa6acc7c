/*
 * Hosts activities on a private virtual display that renders into a caller-supplied Surface, and
 * reports their state to an IHostedSessionObserver. The constructor creates the display, and init
 * registers the session for the application's activity lifecycle callbacks. Activities whose
 * window sits on this display are tracked in `activities`, and the resumed one becomes `current`.
 * Work from outside goes through `enqueue` and `enqueueMotion`, which run on the main looper. Each
 * enqueued action is followed by `publishWindow`, which sends orientation and system bar state
 * only when it changes. `close` is idempotent and ends the session after an action fails or the
 * last hosted task empties.
 */
package top.drararen.blackbox.app.hosted

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager

import black.android.app.ActivityContext

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.ArctrlHostedImePolicy
import top.drararen.blackbox.app.ArctrlSandboxProcessState
import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.app.HostedActivities
import top.drararen.blackbox.core.ArboxInputMethodServiceInstaller
import top.drararen.blackreflection.BlackReflection

internal class HostedDisplaySession(
    private var width: Int,
    private var height: Int,
    configuration: Configuration,
    surface: Surface,
    private val observer: IHostedSessionObserver,
) : Application.ActivityLifecycleCallbacks {
    private val main = Handler(Looper.getMainLooper())
    private var outputSurface: Surface? = surface
    private var density = configuration.densityDpi
    /**
     * The display shows only its own content. `requireNotNull` makes construction throw if the
     * DisplayManager returns no display.
     */
    private val output: VirtualDisplay = requireNotNull(
        BlackBoxCore.getContext().getSystemService(DisplayManager::class.java).createVirtualDisplay(
            "Hosted Activity", width, height, density, surface,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
        ),
    )
    /**
     * The lambda reads `displayId` when it is called, by which time `output` already exists.
     */
    private val window = HostedDisplayWindows { displayId }
    private val input = HostedInput(window)
    private val application = requireNotNull(BActivityThread.getApplication())
    /**
     * Insertion order matters: `onActivityDestroyed` uses `lastOrNull` to fall back to the most
     * recently added activity that is still alive.
     */
    private val activities = linkedSetOf<Activity>()
    @Volatile
    private var current: Activity? = null
    private var ready = false
    private var closed = false
    private var error: String? = null
    /**
     * Holds the last (orientation, bar visibility, appearance) triple sent, so that repeated
     * `publishWindow` calls with the same triple send nothing.
     */
    private var sentPolicy: Triple<Int, Int, Int>? = null
    val displayId: Int get() = output.display.displayId

    /**
     * This runs after `output` is initialised, because `displayId` reads its display.
     */
    init {
        ArctrlSandboxProcessState.setHostedActivityInputDisplayId(displayId)
        HostedActivities.displayOpened(displayId)
        application.registerActivityLifecycleCallbacks(this)
    }

    fun prepare(activity: Activity) {
        if (ArctrlHostedImePolicy.ownsCurrentProcessIme()) {
            val result = ArboxInputMethodServiceInstaller.install(activity)
            // Any installer result not starting with "success=true" throws IllegalStateException,
            // with the result string as the message.
            check(result.startsWith("success=true")) { result }
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE)
        }
    }

    /**
     * The display is switched to the new surface before the old one is released, so it never
     * renders into a released surface. Passing null detaches the output.
     */
    fun setOutputSurface(surface: Surface?) {
        output.setSurface(surface)
        outputSurface?.release()
        outputSurface = surface
    }

    fun launch(intent: Intent) {
        // The intent is copied so the caller's intent keeps its extras, and it is tagged with this
        // display's id.
        val start = Intent(intent)
            .putExtra("top.drararen.blackbox.extra.LAUNCH_DISPLAY_ID", displayId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        start.removeExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_PIN_STATE")
        check(BlackBoxCore.getBActivityManager().startActivity(start, 0)) { "Cannot launch $start" }
    }

    fun resize(newWidth: Int, newHeight: Int, configuration: Configuration) {
        // Sizes outside 1..8192 throw IllegalArgumentException. A call with an unchanged width,
        // height and density returns without resizing the display.
        require(newWidth in 1..8192 && newHeight in 1..8192)
        if (width == newWidth && height == newHeight && density == configuration.densityDpi) return
        width = newWidth
        height = newHeight
        density = configuration.densityDpi
        output.resize(width, height, density)
    }

    fun commitText(text: String) = input.commitText(text)

    fun back() = input.dispatchWindowBack()

    fun accessibility(request: android.os.Bundle) = HostedAccessibility.handle(current, window, request)

    fun dispatchKey(event: KeyEvent) = input.key(event)

    fun setLocalFocus(value: Boolean) = input.setFocus(value)

    fun editIme(action: String, text: String, first: Int, second: Int) {
        input.editIme(action, text, first, second)
    }

    /**
     * Actions run on the main looper and are dropped once the session is closed. A throw is
     * logged, stored in `error` and passed to the observer through `close`.
     */
    fun enqueue(action: (HostedDisplaySession) -> Unit) {
        main.post {
            if (closed) return@post
            try {
                action(this)
                publishWindow()
            } catch (failure: Throwable) {
                Log.e("ArctrlHosted", "Hosted display failed", failure)
                error = failure.toString()
                close()
            }
        }
    }

    fun enqueueMotion(event: MotionEvent) {
        // The event is copied because the caller may recycle it before the post runs. The copy is
        // recycled in `finally`, even when the session has already closed.
        val copy = MotionEvent.obtain(event)
        main.post {
            try {
                if (!closed) input.motion(copy)
            } finally {
                copy.recycle()
            }
        }
    }

    fun inspect() = android.os.Bundle().apply {
        putAll(input.diagnostics())
        putInt("displayId", displayId)
        putInt("taskId", current?.taskId ?: -1)
        putString("activity", current?.javaClass?.name)
        // This is derived only from whether `current` is set, not from the activity's real
        // lifecycle state.
        putString("lifecycle", if (current == null) "STARTING" else "RESUMED")
        putInt("stackSize", activities.size)
        putInt("width", width)
        putInt("height", height)
        putBoolean("released", closed)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (owns(activity)) activities += activity
    }

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) {
        if (!owns(activity)) return
        activities += activity
        current = activity
        // Posting to the decor view defers the work until after resume handling. Until the session
        // is ready, a one-shot frame-commit callback plus `invalidate` make the first committed
        // frame trigger `onSurfaceReady` exactly once.
        activity.window.decorView.post {
            if (closed || activity.isDestroyed) return@post
            publishWindow()
            if (!ready) {
                activity.window.decorView.viewTreeObserver.registerFrameCommitCallback {
                    if (!closed && !ready) {
                        ready = true
                        observer.onSurfaceReady()
                    }
                }
                activity.window.decorView.invalidate()
            }
        }
    }

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        // Activities that were never tracked, i.e. those on other displays, are ignored.
        if (!activities.remove(activity)) return
        if (current === activity) current = activities.lastOrNull { !it.isFinishing }
        // Recreation for a configuration change is skipped. Otherwise a later check closes the
        // session only if no tracked activity remains and no app task with the destroyed
        // activity's task id still holds activities.
        if (!activity.isChangingConfigurations) {
            main.post {
                if (closed || activities.isNotEmpty()) return@post
                val running = application.getSystemService(ActivityManager::class.java).getAppTasks()
                if (running.none { task ->
                        task.taskInfo?.let { it.taskId == activity.taskId && it.numActivities > 0 } == true
                    }
                ) close()
            }
        }
    }

    fun owns(activity: Activity) = activity.windowManager.defaultDisplay.displayId == displayId

    /**
     * Matches the token by reading `mToken` from each tracked activity via reflection.
     */
    fun owns(token: IBinder) = activities.any {
        BlackReflection.create(ActivityContext::class.java, it, false).mToken() == token
    }

    fun close() {
        if (closed) return
        closed = true
        ArctrlSandboxProcessState.setHostedActivityInputDisplayId(-1)
        // Unregistering before finishing the activities keeps their destroy callbacks from
        // re-entering this session during teardown.
        application.unregisterActivityLifecycleCallbacks(this)
        input.close()
        activities.toList().forEach { if (!it.isDestroyed) it.finishAndRemoveTask() }
        activities.clear()
        current = null
        HostedActivities.displayClosed(displayId)
        output.release()
        outputSurface?.release()
        outputSurface = null
        // A RemoteException from an observer that has gone away is swallowed, so close still
        // completes.
        try { observer.onClosed(error) } catch (ignored: RemoteException) {}
    }

    private fun publishWindow() {
        if (closed) return
        input.updateFocus()
        val activity = current ?: return
        val decor = activity.window.decorView
        // Visible bar types: status bars (1), navigation bars (2), caption bar (4)
        var visibility = if (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == 0 &&
            decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0
        ) 7 else 6
        // For example, a non-fullscreen window that hides navigation gets 7 and ~2 = 5 (status and
        // caption). A fullscreen one that also hides navigation gets 6 and ~2 = 4.
        if (decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
            visibility = visibility and 2.inv()
        // Below Android R there is no WindowInsetsController, so the appearance is reported as 0.
        val appearance = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) 0
            else decor.windowInsetsController?.systemBarsAppearance ?: 0
        val policy = Triple(activity.requestedOrientation, visibility, appearance)
        if (policy == sentPolicy) return
        sentPolicy = policy
        observer.onWindowChanged(policy.first, policy.second, policy.third)
    }
}
