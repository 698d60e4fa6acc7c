/*
 * Tracks displays lent to hosted guest apps by mapping each display id to an Entry holding its
 * owning binder, package, pin state and current rotation. Entries arrive through remember after a
 * display is created, or lazily from start. They leave through release, binder death or system
 * display removal, all of which go through releaseEntry. start checks the caller, resolves the
 * target and posts presentation creation and opening to the main thread, where every Presentation
 * is touched. The rotation a presentation picks feeds patchDisplayInfo and the registered
 * listeners, while inject and debug route input into the presentation by the same posting.
 */
package top.drararen.blackbox.core.system

import android.app.ActivityManager.RunningTaskInfo
import android.app.Presentation
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.TextView
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.ArctrlSandboxPinState
import top.drararen.blackbox.app.hosted.HostedSurfaceView

// Hosts guest apps on private displays through Presentations, one entry per display.
object ArboxHostedDisplays {
    private const val TAG = "ArboxHostedDisplays"
    /**
     * All presentation work and listener callbacks run through this handler, so binder-thread
     * callers post here instead of touching views directly.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Posted work compares the stored entry by identity before acting, so a post queued for a
     * released or replaced entry does nothing.
     */
    private val displays = ConcurrentHashMap<Int, Entry>()
    /**
     * Copy-on-write lets the main thread iterate while binder threads add or remove listeners.
     */
    private val displayListeners = CopyOnWriteArrayList<DisplayManager.DisplayListener>()
    /**
     * Resolved once by reflection; inject uses it to read which display an event targets.
     */
    private val inputDisplayId = InputEvent::class.java.getMethod("getDisplayId")

    /**
     * existingProcessId is nonzero only for entries start creates for a calling process; such
     * entries skip orientation handling and let a caller launch its own package.
     */
    class Entry(
        val displayId: Int, val callback: IBinder, val packageName: String, val pin: ArctrlSandboxPinState,
        val existingProcessId: Int = 0,
    ) {
        // One binder can own several displays, and its death releases every entry that shares it,
        // not just this one.
        val death = IBinder.DeathRecipient { release(callback) }
        @Volatile var presentation: AppPresentation? = null
        // Quarter turns 0..3, written on the main thread by updateOrientation and read by
        // patchDisplayInfo from other threads.
        @Volatile var rotation = 0
    }

    /**
     * Runs on first use of the object and is never unregistered; removing a tracked display
     * releases its entry on the main thread.
     */
    init {
        BlackBoxCore.getContext().getSystemService(DisplayManager::class.java)
            .registerDisplayListener(object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) {}
                override fun onDisplayChanged(displayId: Int) {}
                override fun onDisplayRemoved(displayId: Int) {
                    displays[displayId]?.let(::releaseEntry)
                }
            }, main)
    }

    private fun callerPin(): ArctrlSandboxPinState =
        BProcessManagerService.get().sandboxPinStateForCaller(Binder.getCallingPid())

    /**
     * A missing process record counts as disabled, because null is not equal to false.
     */
    fun callerEnabled(): Boolean = callerPin().run {
        runtimeMode == 4 && !isUsingShizuku
    } && BProcessManagerService.get().findProcessByPid(Binder.getCallingPid())?.hostedTask == false

    /**
     * Nothing is tracked for a null callback or a negative display id read from the reply.
     */
    fun remember(reply: android.os.Parcel, callback: IBinder?, packageName: String) {
        if (callback == null) return
        // The reply carries the created display id right after the exception header.
        val displayId = reply.dataPosition().let { p ->
            try { reply.setDataPosition(0); reply.readException(); reply.readInt() } finally { reply.setDataPosition(p) }
        }
        if (displayId < 0) return
        val entry = Entry(displayId, callback, packageName, callerPin())
        // The entry is stored before linkToDeath so that, if linking fails, release(callback) can
        // find and drop it before the error is rethrown.
        displays[displayId] = entry
        try { callback.linkToDeath(entry.death, 0) }
        catch (error: Exception) { release(callback); throw error }
        // Listeners hear about the display only if the entry was not released or replaced before
        // the post ran.
        main.post {
            if (displays[displayId] === entry) {
                displayListeners.forEach { it.onDisplayAdded(displayId) }
            }
        }
        Log.i(TAG, "Registered private display=$displayId owner=$packageName")
    }

    fun release(callback: IBinder?) {
        callback ?: return
        // filter makes a snapshot list, so releaseEntry can remove from the map without disturbing
        // this loop.
        displays.values.filter { it.callback == callback }.forEach(::releaseEntry)
    }

    private fun releaseEntry(entry: Entry) {
        // The two-argument remove succeeds only for this exact entry, so a death and a display
        // removal racing each other tear down once, and a newer entry on the same id is kept.
        if (!displays.remove(entry.displayId, entry)) return
        runCatching { entry.callback.unlinkToDeath(entry.death, 0) }
        // Dismissing also closes the hosted surface.
        main.post { entry.presentation?.dismiss(); entry.presentation = null }
        Log.i(TAG, "Released hosted display=${entry.displayId}")
    }

    /**
     * The content view is built in onCreate, so show() must run before open, input or inspect;
     * start and debug always show a new presentation before opening it.
     */
    class AppPresentation(
        context: Context, display: Display, private val entry: Entry,
    ) : Presentation(context, display, android.R.style.Theme_Material_NoActionBar) {
        private lateinit var content: HostedSurfaceView
        private var current: Intent? = null
        /**
         * Set once by dismiss; later error and diagnostics callbacks then leave task and the view
         * alone.
         */
        private var closed = false
        private var root: FrameLayout? = null
        // Renewed for every opened intent and written into the task's container token.
        private var taskIdentity = Binder()
        /**
         * Built for tasks(); null until the guest reports diagnostics, and reset when the guest
         * reports an error or exit.
         */
        @Volatile var task: RunningTaskInfo? = null
            private set

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            requireNotNull(window).run {
                // The window never takes focus; input reaches the guest only through input().
                addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                setBackgroundDrawableResource(android.R.color.black)
            }
            root = FrameLayout(context)
            // On an error or exit report, task and current are cleared so a later open with an
            // equal intent is not skipped.
            content = HostedSurfaceView(context, { requestedOrientation, targetPackage, activity ->
                updateOrientation(requestedOrientation)
                refreshTask()
            }, onClosed = { error ->
                if (!closed) {
                    task = null; current = null; showError(error ?: "应用已退出")
                }
            })
            content.setLocalFocus(true)
            root!!.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            setContentView(root!!)
        }

        fun open(intent: Intent) {
            val opened = current
            // An intent equal under filterEquals (action, data, type, component, categories;
            // extras ignored) is not reopened, so repeated launches of a running target leave it
            // alone.
            if (opened != null && opened.filterEquals(intent)) return
            // A fresh binder makes the next synthesized task token differ from the previous one.
            taskIdentity = Binder()
            // Kept as a copy so later changes to the caller's intent cannot alter the filterEquals
            // check.
            current = Intent(intent)
            content.open(intent, entry.pin, entry.existingProcessId) { error ->
                if (error != null && !closed) showError(error)
                else {
                    refreshTask()
                    Log.i(TAG, "Hosted app ready display=${display.displayId} target=${intent.component}")
                }
            }
        }

        fun input(event: InputEvent) {
            when (event) {
                is MotionEvent -> content.sendMotionEvent(event)
                is KeyEvent -> when (event.keyCode) {
                    // Back is sent once, on key up, as a back action; the down event is dropped.
                    KeyEvent.KEYCODE_BACK -> if (event.action == KeyEvent.ACTION_UP) content.back()
                    else -> content.sendKeyEvent(event)
                }
            }
        }

        fun inspect(callback: (Bundle?) -> Unit) = content.inspect(callback)


        private fun refreshTask() {
            // The orientation callback can fire before the view is assigned or after dismissal, so
            // both cases return early.
            if (!::content.isInitialized || closed) return
            content.inspect(false) { diagnostics ->
                val intent = current ?: return@inspect
                if (diagnostics == null || closed) return@inspect
                task = RunningTaskInfo().apply {
                    taskId = diagnostics.getInt("taskId")
                    baseIntent = Intent(intent)
                    baseActivity = intent.component
                    // The reported activity class is paired with the intent's package, and
                    // requireNotNull throws if the intent has no component.
                    topActivity = diagnostics.getString("activity")?.let {
                        ComponentName(
                            requireNotNull(intent.component).packageName,
                            it,
                        )
                    } ?: intent.component
                    javaClass.getField("displayId").setInt(this, display.displayId)
                    numActivities = diagnostics.getInt("stackSize")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On S and later, the token is made by writing taskIdentity into a parcel
                        // and reading it back through WindowContainerToken's CREATOR, so each
                        // opened intent gets its own token.
                        val userToken = Parcel.obtain().run {
                            try {
                                writeStrongBinder(taskIdentity)
                                setDataPosition(0)
                                val creator = Class.forName("android.window.WindowContainerToken")
                                    .getField("CREATOR").get(null) as Parcelable.Creator<*>
                                creator.createFromParcel(this)
                            } finally {
                                recycle()
                            }
                        }
                        javaClass.getField("token").set(this, userToken)
                    }
                }
            }
        }
        private fun updateOrientation(requested: Int) {
            // Entries backed by an existing process, and releases before R, never rotate.
            if (entry.existingProcessId != 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
            // Only the fixed portrait and landscape requests are mapped; any other value returns
            // and keeps the current rotation.
            val landscape = when (requested) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> false
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> true
                ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> false
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> true
                else -> return
            }
            val metrics = DisplayMetrics()
            display.getRealMetrics(metrics)
            val physicalLandscape = metrics.widthPixels > metrics.heightPixels
            val swap = landscape != physicalLandscape
            val reverse = requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ||
                requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            // Example: a 1080x1920 display with LANDSCAPE requested gives swap 1 and reverse 0, so
            // rotation 1; REVERSE_LANDSCAPE gives 3; REVERSE_PORTRAIT gives 0+2=2.
            val rotation = ((if (swap) 1 else 0) + if (reverse) 2 else 0) % 4
            if (entry.rotation != rotation) {
                entry.rotation = rotation
                content.setOutputRotation(rotation)
                // Listeners are told so they query display info again, which patchDisplayInfo then
                // rotates.
                displayListeners.forEach { it.onDisplayChanged(display.displayId) }
                Log.i(TAG, "Hosted display=${display.displayId} rotation=$rotation requestedOrientation=$requested")
            }
        }

        fun showError(message: String) {
            Log.w(TAG, "Display=${display.displayId}: $message")
            // Each error adds a full-size overlay above the surface, so repeated errors stack
            // views.
            root?.addView(TextView(context).apply {
                text = message; setTextColor(Color.WHITE); setBackgroundColor(Color.BLACK)
                gravity = android.view.Gravity.CENTER
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }

        override fun dismiss() {
            // A second dismiss does not close the content again.
            if (!closed) {
                closed = true
                if (::content.isInitialized) content.close()
            }
            super.dismiss()
        }
    }

    /**
     * Returns false when the launch is not taken; true only means opening was posted, and a later
     * failure shows on the presentation instead of being returned.
     */
    fun start(callerPackage: String, intent: Intent?, options: Bundle?): Boolean {
        intent ?: return false
        val processBacked = callerEnabled()
        val pinState = callerPin()
        // A caller failing callerEnabled but in runtime mode 4 with hostedTask false must be using
        // Shizuku; such callers may launch only their own package further down.
        if (!processBacked && pinState.runtimeMode != 4) return false
        if (!processBacked &&
            BProcessManagerService.get().findProcessByPid(Binder.getCallingPid())?.hostedTask != false
        ) return false
        val expanded: Intent
        val targetDisplay: Int
        val callerIsWrapper = intent.component?.packageName == callerPackage
        // The caller's wrapper activity carries the real target intent and display as extras.
        if (callerIsWrapper && intent.component?.className ==
            "ai.nreal.nebula.service.DummyActivity"
        ) {
            expanded = intent.getParcelableExtra<Intent>("target_intent") ?: return false
            targetDisplay = intent.getIntExtra("target_display", Display.INVALID_DISPLAY)
        } else {
            expanded = intent
            // Otherwise the target display comes from the standard launch-display option.
            targetDisplay = options?.getInt("android.activity.launchDisplayId", Display.INVALID_DISPLAY)
                ?: Display.INVALID_DISPLAY
        }
        if (targetDisplay == Display.INVALID_DISPLAY || targetDisplay == Display.DEFAULT_DISPLAY) return false
        // An unresolvable target throws only when the display is already hosted; otherwise the
        // launch is declined.
        val target = expanded.component ?: BlackBoxCore.getPackageManager()
            .resolveActivity(expanded, 0)?.activityInfo?.let {
                ComponentName(it.packageName, it.name)
            } ?: if (displays.containsKey(targetDisplay)) {
                throw IllegalStateException("Cannot resolve hosted target ${expanded}")
            } else return false
        if (!processBacked && target.packageName != callerPackage) return false
        // An untracked display gets an entry only for the caller's own package, on an existing
        // display whose getType() is 2, not on Q, and only with a process record whose activity
        // thread binder becomes the owner.
        val entry = displays[targetDisplay] ?: run {
            if (target.packageName != callerPackage || targetDisplay == Display.DEFAULT_DISPLAY) return false
            val physical = BlackBoxCore.getContext().getSystemService(DisplayManager::class.java)
                .getDisplay(targetDisplay) ?: return false
            if (Display::class.java.getMethod("getType").invoke(physical) != 2) return false
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                Log.i(TAG, "Use physical Activity display=$targetDisplay target=$target")
                return false
            }
            val process = BProcessManagerService.get().findProcessByPid(Binder.getCallingPid())
                ?: return false
            val callback = requireNotNull(process.bActivityThread).asBinder()
            val created = Entry(targetDisplay, callback, callerPackage, callerPin(), process.pid)
            // If another thread stored an entry first, that entry is used and created is never
            // linked; otherwise created is linked to its binder's death.
            displays.putIfAbsent(targetDisplay, created) ?: created.also {
                try { callback.linkToDeath(it.death, 0) }
                catch (error: Exception) { release(callback); throw error }
            }
        }
        if (entry.packageName != callerPackage) throw IllegalStateException(
            "AR desktop cannot launch on another owner's display")
        if (target.packageName == BlackBoxCore.getHostPkg()) return false
        // Same-package launches are hosted only on process-backed entries.
        if (target.packageName == callerPackage && entry.existingProcessId == 0) return false
        // The component is set so the presentation opens exactly the resolved target.
        val launch = Intent(expanded).setComponent(target)
        main.post {
            if (displays[targetDisplay] !== entry) return@post
            try {
                val display = checkNotNull(BlackBoxCore.getContext().getSystemService(DisplayManager::class.java)
                    .getDisplay(targetDisplay)) {
                    "Hosted display $targetDisplay disappeared"
                }
                // The first launch creates and shows the presentation; later launches reuse it,
                // and open replaces the content unless the intent is filterEquals-equal.
                val presentation = entry.presentation ?: AppPresentation(BlackBoxCore.getContext(), display, entry).also {
                    entry.presentation = it; it.show()
                }
                presentation.open(launch)
            } catch (error: Exception) {
                Log.e(TAG, "Cannot host $launch on display=$targetDisplay", error)
                // If creating the presentation failed, no presentation exists and the error is
                // only logged.
                entry.presentation?.showError(error.message ?: "无法启动应用")
            }
        }
        Log.i(TAG, "Accepted hosted launch display=$targetDisplay target=$target")
        return true
    }

    private fun swapDimensions(info: Any, width: String, height: String) {
        val widthField = info.javaClass.getField(width)
        val heightField = info.javaClass.getField(height)
        val value = widthField.getInt(info)
        widthField.setInt(info, heightField.getInt(info))
        heightField.setInt(info, value)
    }

    /**
     * Untracked displays and rotation 0 stay unchanged; for odd rotations a 1920x1080 logical size
     * becomes 1080x1920, and the app size likewise.
     */
    fun patchDisplayInfo(displayId: Int, info: Any) {
        val rotation = displays[displayId]?.rotation ?: return
        if (rotation == 0) return
        info.javaClass.getField("rotation").setInt(info, rotation)
        if (rotation % 2 != 0) {
            swapDimensions(info, "logicalWidth", "logicalHeight")
            swapDimensions(info, "appWidth", "appHeight")
        }
    }

    fun addDisplayListener(listener: DisplayManager.DisplayListener) {
        displayListeners.addIfAbsent(listener)
    }

    fun removeDisplayListener(listener: DisplayManager.DisplayListener) {
        displayListeners.remove(listener)
    }

    /**
     * Only entries whose guest has reported diagnostics appear.
     */
    fun tasks(callerPackage: String): List<RunningTaskInfo> =
        displays.values.filter { it.packageName == callerPackage }.mapNotNull { it.presentation?.task }

    /**
     * Works only in a debuggable host and blocks the caller up to ten seconds while the request
     * runs on the main thread.
     */
    fun debug(request: Bundle): Bundle {
        check(BlackBoxCore.getContext().applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0) { "Debug build required" }
        val callback = requireNotNull(request.getBinder("owner"))
        val action = request.getString("action")
        val result = CompletableFuture<Bundle>()
        main.post {
            try {
                if (action == "close") {
                    release(callback)
                    result.complete(Bundle())
                    return@post
                }
                val displayId = request.getInt("displayId", Display.INVALID_DISPLAY)
                if (action == "open") {
                    // open records the host package as owner with a pin in runtime mode 4, then
                    // falls through to the owner check and returns the display id.
                    check(!displays.containsKey(displayId)) { "Display already hosted" }
                    val context = BlackBoxCore.getContext()
                    val display = requireNotNull(context.getSystemService(DisplayManager::class.java).getDisplay(displayId))
                    check(display.flags and Display.FLAG_PRIVATE != 0) { "Private debug display required" }
                    val intent = requireNotNull(request.getParcelable<Intent>("intent"))
                    val created = Entry(displayId, callback, BlackBoxCore.getHostPkg(), ArctrlSandboxPinState().apply {
                        runtimeMode = 4
                    }).also { displays[displayId] = it; callback.linkToDeath(it.death, 0) }
                    created.presentation = AppPresentation(context, display, created).also {
                        it.show(); it.open(intent)
                    }
                }
                val entry = requireNotNull(displays[displayId]) { "No debug hosted display" }
                check(entry.callback == callback) { "Debug display owner mismatch" }
                val presentation = requireNotNull(entry.presentation)
                when (action) {
                    "input" -> {
                        val event = requireNotNull(request.getParcelable<InputEvent>("event"))
                        // The event read from the bundle is recycled after delivery when it is a
                        // MotionEvent.
                        try { presentation.input(event) } finally { (event as? MotionEvent)?.recycle() }
                    }
                    "dump" -> {
                        presentation.inspect { bundle ->
                            result.complete(bundle ?: Bundle().apply { putString("error", "Guest unavailable") })
                        }
                        // dump completes the future later from the inspect callback.
                        return@post
                    }
                    "open" -> Unit
                    else -> throw IllegalStateException("Unknown debug hosted action $action")
                }
                result.complete(Bundle().apply { putInt("displayId", displayId) })
            } catch (error: Throwable) {
                // A failed open releases every display held by the requesting binder.
                if (action == "open") release(callback)
                result.completeExceptionally(error)
            }
        }
        // get throws a TimeoutException if nothing completes within ten seconds.
        return result.get(10, TimeUnit.SECONDS)
    }

    fun inject(event: InputEvent): Boolean {
        if (!callerEnabled()) return false
        // Events aimed at untracked displays are not taken.
        val displayId = inputDisplayId.invoke(event) as Int
        val entry = displays[displayId]
        if (entry == null) {
            return false
        }
        val process = BProcessManagerService.get().findProcessByPid(Binder.getCallingPid())
        // A caller with no process record also fails this check, because null never equals the
        // entry's package.
        check(process?.packageName == entry.packageName) {
            "AR desktop input display owner mismatch"
        }
        // The copy outlives this binder call and is recycled after the posted delivery; events
        // that are neither motion nor key are refused.
        val copy = when (event) {
            is MotionEvent -> MotionEvent.obtain(event)
            is KeyEvent -> KeyEvent(event)
            else -> return false
        }
        main.post {
            try {
                if (displays[entry.displayId] === entry) entry.presentation?.input(copy)
            }
            finally { (copy as? MotionEvent)?.recycle() }
        }
        return true
    }

    /**
     * False for untracked displays.
     */
    fun isOwnedBy(displayId: Int, packageName: String): Boolean =
        displays[displayId]?.packageName == packageName
}
