/*
 * Runs one embedded activity task inside a hosted window. It keeps a back stack of Entry records
 * and drives each activity through its lifecycle via HostedPlatform, reporting task, window,
 * editor and result state to an IHostedSessionObserver. Work runs on the main looper through
 * enqueue or post, each wrapped by run: run publishes window state after the action, and on any
 * throw it records the cause chain and closes the session. Targets in the same process are pushed
 * locally; others go to the observer under numbered requests whose results return through
 * deliverActivityResult. The root activity is pushed only after the first resize call.
 */
package top.drararen.blackbox.app.hosted

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceControlViewHost
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowManager
import black.android.app.ActivityContext
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.app.GuestActivityExtras
import top.drararen.blackbox.app.HostedActivities
import top.drararen.blackbox.core.ArboxBinderProxyInstaller
import top.drararen.blackbox.core.SandboxWebIntents
import top.drararen.blackbox.core.system.pm.BPackageInstallerService
import top.drararen.blackreflection.BlackReflection
import java.lang.reflect.Method

/**
 * width and height change only through resize. register links each entry token to this session and
 * is called with null when the entry is destroyed. ownsProcess decides whether resize also pushes
 * the configuration to the whole process.
 */
internal class HostedSession(
    private var width: Int,
    private var height: Int,
    configuration: Configuration,
    private val platform: HostedPlatform,
    private val ownsProcess: Boolean,
    private val displayId: Int,
    hostToken: IBinder,
    private val taskId: Int,
    launch: Intent,
    private val rootInfo: ActivityInfo,
    private val observer: IHostedSessionObserver,
    private val updateTask: (ActivityManager.RunningTaskInfo?) -> Unit,
    private val register: (IBinder, HostedSession?) -> Unit,
    private val useBufferWindowComposition: Boolean,
    layerOutput: IHostedLayerOutput?,
) {
    /**
     * One activity in the back stack. Its own Binder token keys entries and register, and that
     * token survives a relaunch because the same Entry is recreated. lifecycle is a plain string
     * that moves through NEW, CREATED, STARTED, RESUMED, PAUSED, STOPPED and DESTROYED.
     */
    inner class Entry(
        var intent: Intent,
        val info: ActivityInfo,
        val requestCode: Int,
        val caller: Entry?,
        val resultWho: String? = null,
    ) {
        val token = Binder()
        var activity: Activity? = null
        /**
         * The ActivityClientRecord returned by platform.record. It is null before create and after
         * destroy or a relaunch teardown.
         */
        var record: Any? = null
        var lifecycle = "NEW"
        /**
         * Starts from the manifest value and is overwritten by setRequestedOrientation calls
         * answered in controller.
         */
        var requestedOrientation = info.screenOrientation
        /**
         * Set by overrideActivityTransition. push uses openTransition and finish uses
         * closeTransition, unless a pendingTransition takes priority.
         */
        var openTransition: HostedTransitions.Spec? = null
        var closeTransition: HostedTransitions.Spec? = null
        /**
         * True when the theme is translucent or floating. A translucent entry leaves the entries
         * below it visible in updateVisibility, and taskOrientation skips it when its orientation
         * is unspecified.
         */
        var translucent = false
        /**
         * The configuration last applied to this activity. applyConfiguration compares it with
         * hostConfiguration to decide whether any work is needed.
         */
        var configuration = Configuration(hostConfiguration)

        /**
         * The entry is put into entries and register before platform.create, so prepare and
         * controller can look the token up from that point on. resumeAfterApplying is false only
         * when a relaunch starts from resume(), which then finishes resuming by itself.
         */
        fun create(
            savedState: Bundle? = null,
            retained: Any? = null,
            resumeAfterApplying: Boolean = true,
        ) {
            configuration = Configuration(hostConfiguration)
            entries[token] = this
            register(token, this@HostedSession)
            activity = platform.create(token, intent, info, savedState, retained)
            // A missing record throws here; run catches the throw and closes the whole session.
            record =
                platform.record(token)
                    ?: throw IllegalStateException("Missing ActivityClientRecord")
            platform.recordConfiguration(record!!, hostConfiguration)
            lifecycle = "CREATED"
            creates += 1
            BlackBoxCore.get().appLifecycleCallbacks.forEach {
                it.onActivityCreated(
                    activity!!,
                    savedState,
                )
            }
            // An activity that finished during onCreate stays CREATED and is neither mounted nor
            // started. Its posted finish request removes it afterwards.
            if (activity!!.isFinishing) return
            activity!!
                .obtainStyledAttributes(
                    intArrayOf(
                        android.R.attr.windowIsTranslucent,
                        android.R.attr.windowIsFloating,
                    ),
                ).run {
                    // Indices 0 and 1 follow the order of the attribute array above.
                    translucent = getBoolean(0, false) || getBoolean(1, false)
                    recycle()
                }
            // The decor must be mounted in the hosted window before start, because resume later
            // shows it and brings it to the front.
            window.mount(activity!!)
            platform.start(record!!, activity!!, savedState)
            lifecycle = "STARTED"
            BlackBoxCore.get().appLifecycleCallbacks.forEach { it.onActivityStarted(activity!!) }
            if (resumeAfterApplying) resume()
        }

        /**
         * There are four outcomes. If nothing differs, it returns. If only non-public fields
         * differ, the record and resources are updated without notifying the activity. If every
         * changed public field is declared as handled, the change is delivered through
         * platform.configuration. Otherwise the activity is destroyed and recreated with its saved
         * state. Example: the changes are orientation and screen size, and the handled mask has
         * both bits, so the inverted mask ANDed with the changes gives 0 and the change is
         * delivered in place. If screen size were not handled, the result would be nonzero and the
         * activity would relaunch.
         */
        fun applyConfiguration(resumeAfterApplying: Boolean) {
            if (configuration == hostConfiguration) return
            val target = requireNotNull(activity)
            if (target.isFinishing) return
            val updated = Configuration(hostConfiguration)
            // diffPublicOnly returns a bitmask of the public fields that differ from the stored
            // configuration to the new one.
            val publicChanges =
                HostedPlatform
                    .method(Configuration::class.java, "diffPublicOnly", Configuration::class.java)
                    .invoke(
                        configuration,
                        updated,
                    ) as Int
            if (publicChanges == 0) {
                platform.recordConfiguration(
                    requireNotNull(record),
                    updated,
                )
                installResources(target, updated)
                configuration = Configuration(updated)
                return
            }
            // The handled-changes mask of this activity, read through getRealConfigChanged.
            val handled =
                HostedPlatform.method(ActivityInfo::class.java, "getRealConfigChanged").invoke(info) as Int
            // Relaunch unless the activity handles every changed setting itself
            if (handled.inv() and publicChanges == 0) {
                platform.configuration(
                    requireNotNull(record),
                    updated,
                    displayId,
                )
                configuration = Configuration(updated)
                return
            }
            // The intent is copied from the live activity so that any intent it set for itself
            // carries over into the recreated instance.
            intent = Intent(target.intent)
            val decor = target.window.decorView
            // The saved state and the retained object from teardown are passed to create below.
            val (recreateSavedState, recreateRetained) = platform.destroyForConfiguration(requireNotNull(record))
            // The old decor is removed from the hosted window before create mounts the new one.
            window.unmount(decor)
            destroys += 1
            // These are cleared so create starts from a clean state. The token stays the same, so
            // entries and register simply get rewritten.
            activity = null
            record = null
            lifecycle = "NEW"
            create(recreateSavedState, recreateRetained, resumeAfterApplying)
        }

        /**
         * This is called for entries below the top. It always pauses. It stops the entry only when
         * the entry is to be hidden and is STARTED or PAUSED, so a visible entry under a
         * translucent top stays paused but drawn.
         */
        fun cover(visible: Boolean) {
            pause()
            if (!visible && lifecycle in listOf("STARTED", "PAUSED")) {
                platform.stop(token)
                lifecycle = "STOPPED"
                BlackBoxCore.get().appLifecycleCallbacks.forEach { it.onActivityStopped(activity!!) }
            }
            activity?.window?.decorView?.let { window.setVisible(it, visible) }
        }

        /**
         * Any pending configuration is applied first, with resuming suppressed, and that may
         * relaunch the activity. An entry that is already RESUMED returns early, and a finishing
         * one is left alone.
         */
        fun resume() {
            applyConfiguration(resumeAfterApplying = false)
            if (lifecycle == "RESUMED") return
            val target = requireNotNull(activity)
            if (target.isFinishing) return
            val decor = requireNotNull(activity).window.decorView
            // The decor is shown and raised so the resumed activity draws above the others in the
            // hosted window.
            window.setVisible(decor, true)
            window.bringToFront(decor)
            // A STOPPED entry must go through restart before resume, and the started callbacks
            // fire again.
            if (lifecycle == "STOPPED") {
                platform.restart(requireNotNull(record))
                BlackBoxCore.get().appLifecycleCallbacks.forEach { it.onActivityStarted(activity!!) }
            }
            platform.resume(requireNotNull(record))
            lifecycle = "RESUMED"
            BlackBoxCore.get().appLifecycleCallbacks.forEach { it.onActivityResumed(activity!!) }
            Log.i(
                "ArctrlHosted",
                "Resumed ${info.name} display=$displayId " +
                    "activityDisplay=${activity!!.display?.displayId} " +
                    "baseDisplay=${activity!!.baseContext.display?.displayId} " +
                    "rootDisplay=${decor.display?.displayId} " +
                    "densityDpi=${activity!!.resources.displayMetrics.densityDpi} " +
                    "state=${platform.state(record!!)}",
            )
        }

        /**
         * Only a RESUMED entry is paused; calls in any other state do nothing.
         */
        fun pause() {
            if (lifecycle != "RESUMED") return
            platform.pause(token)
            lifecycle = "PAUSED"
            BlackBoxCore.get().appLifecycleCallbacks.forEach { it.onActivityPaused(activity!!) }
        }

        /**
         * Repeat calls return once the state is DESTROYED. When the record was already cleared, it
         * falls back to the platform's record for the token. The destroys counter grows only when
         * a record was held.
         */
        fun destroy() {
            if (lifecycle == "DESTROYED") return
            try {
                val target = record ?: platform.record(token)
                if (target != null) platform.destroy(target)
                if (record != null) destroys += 1
                lifecycle = "DESTROYED"
                activity?.let { target ->
                    BlackBoxCore.get().appLifecycleCallbacks.forEach {
                        it.onActivityDestroyed(target)
                    }
                }
            } finally {
                activity?.window?.decorView?.let(window::unmount)
                // Pending external requests from this entry keep their id but lose their caller.
                // deliverActivityResult then drops their result instead of reaching a dead
                // activity.
                externalRequests.replaceAll { _, request ->
                    if (request.caller == this) {
                        request.copy(caller = null)
                    } else {
                        request
                    }
                }
                entries.remove(token)
                register(token, null)
                record = null
            }
        }
    }

    /**
     * Records who is waiting for an external or hosted-process launch. caller is null for launches
     * made without a caller entry.
     */
    data class ExternalRequest(
        val caller: Entry?,
        val requestCode: Int,
        val resultWho: String?,
    )

    /**
     * What publishWindow last sent. Data class equality, including Configuration equality, lets it
     * skip sending an unchanged policy again.
     */
    data class WindowPolicy(
        val orientation: Int,
        val visibleBars: Int,
        val appearance: Int,
        val configuration: Configuration,
    )

    private val main = Handler(Looper.getMainLooper())
    private val userId = BActivityThread.getUserId()
    /**
     * The bottom of the stack is at index 0 and the top is last. entries also holds entries that
     * have left the stack but are still animating out, until they are destroyed.
     */
    private val stack = mutableListOf<Entry>()
    private val entries = mutableMapOf<IBinder, Entry>()
    /**
     * A working copy that only resize replaces. Entries copy it rather than share it.
     */
    private var hostConfiguration = Configuration(configuration)
    /**
     * The lambdas give the window the current top activity and a publish hook wrapped in run. A
     * window failure is enqueued as a throw, so run records it and closes the session.
     */
    private val window =
        HostedWindow(
            BlackBoxCore.getContext()!!,
            displayId,
            hostToken,
            width,
            height,
            {
                stack.lastOrNull()?.activity
            },
            { run { publishWindow() } },
            useBufferWindowComposition,
            layerOutput,
            { failure -> enqueue { throw failure } },
        )
    private val root = window.root
    private val input = HostedInput(window, layerOutput != null)
    private val transitions = HostedTransitions(root)
    /**
     * animationExits holds entries sliding out under an opening transition; cover keeps them
     * visible until the animation ends. retiring holds finished entries that animate out and are
     * destroyed when their transition completes.
     */
    private val animationExits = HashSet<Entry>()
    private val retiring = HashSet<Entry>()
    /**
     * The last policy, activity and focus view sent to the observer, used by publishWindow to skip
     * duplicate notifications.
     */
    private var sentPolicy: WindowPolicy? = null
    private var sentWindowActivity: Activity? = null
    private var sentFocusWindow: View? = null
    /**
     * Republishes the focused editor info whenever focus moves inside the watched view tree,
     * unless the session is closed.
     */
    private val editorFocusListener =
        ViewTreeObserver.OnGlobalFocusChangeListener { _, _ ->
            if (!closed) publishEditor()
        }
    private var editorFocusObserver: ViewTreeObserver? = null
    /**
     * Set by overridePendingTransition. It is used by the next push or finish and cleared after
     * every post, so it never leaks into a later action.
     */
    private var pendingTransition: HostedTransitions.Spec? = null
    /**
     * Holds the result of the last entry to finish when the stack empties. close reports it
     * through onTaskResult.
     */
    private var taskResultCode = Activity.RESULT_CANCELED
    private var taskResult: Intent? = null
    /**
     * A copy of the root launch intent, kept only until the first resize posts it.
     */
    private var initialLaunch: Intent? = Intent(launch)
    /**
     * The cause chain recorded by run. When it is set, close reports it in place of any teardown
     * problem.
     */
    private var error: String? = null
    private var creates = 0
    private var destroys = 0

    // Stand-in WindowContainerToken attached to the published task info
    private val taskToken =
        if (Build.VERSION.SDK_INT >= 31) {
            // The parcel is rewound to position 0 so createFromParcel reads back the binder just
            // written. It is recycled in finally even if the reflective lookup throws. Below API
            // 31 the value is null and publishTask leaves the token unset.
            val parcel = Parcel.obtain()
            try {
                parcel.writeStrongBinder(Binder())
                parcel.setDataPosition(0)
                (
                    Class
                        .forName("android.window.WindowContainerToken")
                        .getField("CREATOR")
                        .get(null)!! as Parcelable.Creator<*>
                ).createFromParcel(parcel)
            } finally {
                parcel.recycle()
            }
        } else {
            null
        }

    /**
     * Volatile, so a read on a thread other than main sees the top activity most recently written
     * by updateVisibility.
     */
    @Volatile
    private var accessibilityActivity: Activity? = null
    /**
     * Request ids come from a pre-increment of nextExternalRequestId, so the first id is 1.
     */
    private val externalRequests = mutableMapOf<Long, ExternalRequest>()
    private var nextExternalRequestId = 0L
    private var closed = false
    /**
     * Posted with a delay once the stack empties. It closes the session only if nothing was pushed
     * and no external request is pending by then. Because it runs through run, it does nothing on
     * a closed session.
     */
    private val closeIfStillEmpty =
        Runnable {
            run {
                if (stack.isEmpty() && externalRequests.isEmpty()) {
                    close()
                }
            }
        }

    /**
     * Marks the display as open; close pairs this with displayClosed.
     */
    init {
        HostedActivities.displayOpened(displayId)
        ArboxBinderProxyInstaller.forceInstallActivityClientControllerProxy()
    }

    /**
     * Runs the action later on the main looper inside run. It is skipped if the session closed in
     * the meantime.
     */
    fun enqueue(action: (HostedSession) -> Unit) {
        main.post { run { action(this) } }
    }

    /**
     * On failure, up to 8 throwables from the cause chain are joined by " <- ". Example: a
     * RuntimeException wrapping an IOException becomes "java.lang.RuntimeException: a <-
     * java.io.IOException: b".
     */
    private fun run(action: () -> Unit) {
        if (closed) return
        try {
            action()
            publishWindow()
        } catch (error: Throwable) {
            this.error =
                generateSequence(error) { it.cause }
                    .take(8)
                    .joinToString(" <- ")
            Log.e("ArctrlHosted", "Embedded task failed", error)
            close()
        }
    }

    /**
     * Throws IllegalStateException when startDetached refuses: the session is closed, nothing
     * resolves, or the target is in another package.
     */
    fun launch(intent: Intent) {
        check(startDetached(intent)) { "Hosted Activity launch was rejected" }
    }

    /**
     * Handles a start from a hosted activity. Targets that do not resolve, or are not installed in
     * the sandbox, become external requests. Targets in another package or process go through
     * launchHosted. Targets in the same package and process are handled on the local stack in a
     * posted action.
     */
    fun start(
        token: IBinder,
        rawIntent: Intent,
        requestCode: Int,
        resultWho: String?,
        options: Bundle?,
    ) {
        check(!closed)
        // A token that does not belong to this session throws IllegalArgumentException.
        val caller = requireNotNull(entries[token])
        val intent = SandboxWebIntents.unwrap(Intent(rawIntent))!!
        val packages = BlackBoxCore.getBPackageManager()
        val resolved =
            if (HostedExternalActivity.isSystemSettings(intent)) {
                null
            } else {
                packages
                    .resolveActivity(
                        intent,
                        PackageManager.GET_META_DATA,
                        intent.resolveType(BlackBoxCore.getContext()),
                        userId,
                    )?.activityInfo
            }?.takeIf {
                it.packageName == rootInfo.packageName ||
                    packages.isInstalled(it.packageName, userId)
            }
        if (resolved == null) {
            // Web intents with no sandbox browser are rejected here and are not sent to the
            // observer.
            if (SandboxWebIntents.isWeb(intent)) {
                throw ActivityNotFoundException("No sandbox browser is installed")
            }
            BPackageInstallerService.rejectSystemInstallerRequest(intent)
            // This is posted, so the caller may have left the stack by the time it runs, which is
            // why membership is checked. The caller stays paused until deliverActivityResult
            // resumes it.
            post {
                if (caller in stack) {
                    val id = ++nextExternalRequestId
                    externalRequests[id] = ExternalRequest(caller, requestCode, resultWho)
                    caller.pause()
                    observer.onLaunchExternalActivity(id, intent, options)
                }
            }
            return
        }
        intent.setComponent(ComponentName(resolved.packageName, resolved.name))
        // A different package or a different process both count as external. A same-package
        // activity in another process therefore also goes through launchHosted.
        if (resolved.packageName != rootInfo.packageName ||
            resolved.processName != rootInfo.processName
        ) {
            if (caller !in stack) return
            launchHosted(caller, requestCode, resultWho, resolved, intent, options)
        } else {
            Log.i(
                "ArctrlHosted",
                "Start ${caller.info.name} -> ${resolved.name} " +
                    "flags=0x${intent.flags.toString(16)}",
            )
            post {
                // Finds the topmost stack entry with the same activity class.
                val index = stack.indexOfLast { it.info.name == resolved.name }
                val singleTop =
                    resolved.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP ||
                        intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
                val clearTop = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0
                val singleTask =
                    resolved.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                // Example: with stack [A,B,C], starting B with CLEAR_TOP removes C. If B is
                // standard and not single-top, B is also removed and a new B is pushed, giving
                // [A,B']. With SINGLE_TOP, the existing B gets onNewIntent and resumes. singleTask
                // without CLEAR_TOP behaves the same way once B exists.
                when {
                    index >= 0 && (clearTop || singleTask) -> {
                        while (stack.lastIndex > index) {
                            removeTop()
                        }
                        if (singleTop || resolved.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
                            platform.getInstrumentation().callActivityOnNewIntent(
                                stack.last().activity!!,
                                intent,
                            )
                            stack.last().resume()
                        } else {
                            removeTop()
                            push(intent, resolved, requestCode, caller, resultWho)
                        }
                    }
                    // A single-top target reuses the existing instance only when that instance is
                    // already on top; otherwise a new entry is pushed.
                    singleTop && index >= 0 && index == stack.lastIndex -> {
                        platform.getInstrumentation().callActivityOnNewIntent(
                            stack.last().activity!!,
                            intent,
                        )
                    }
                    else -> push(intent, resolved, requestCode, caller, resultWho)
                }
            }
        }
    }

    /**
     * Starts a launch that has no caller token and reports whether it was accepted. When the stack
     * has a top entry, that entry acts as the caller through start with requestCode -1, so no
     * result is delivered.
     */
    fun startDetached(rawIntent: Intent): Boolean {
        if (closed) return false
        val intent = Intent(rawIntent)
        val resolved =
            BlackBoxCore
                .getBPackageManager()
                .resolveActivity(
                    intent,
                    PackageManager.GET_META_DATA,
                    intent.resolveType(BlackBoxCore.getContext()),
                    userId,
                )?.activityInfo
                ?: return false
        if (resolved.packageName != rootInfo.packageName) return false
        intent.setComponent(ComponentName(resolved.packageName, resolved.name))
        val caller = stack.lastOrNull()
        if (caller != null) {
            start(caller.token, intent, -1, null, null)
            return true
        }
        // With an empty stack, a target in another process goes out with no caller to receive its
        // result.
        if (resolved.processName != rootInfo.processName) {
            launchHosted(null, -1, null, resolved, intent, null)
            return true
        }
        Log.i(
            "ArctrlHosted",
            "Start (no caller) -> ${resolved.name} flags=0x${intent.flags.toString(16)}",
        )
        // Cancels any pending empty-task close, because a push is about to run.
        main.removeCallbacks(closeIfStillEmpty)
        post { push(intent, resolved, -1, null) }
        return true
    }

    /**
     * The request is stored before the observer is told, so a fast result can already find its id.
     * The caller is paused in a post, and only if it is still in the stack.
     */
    private fun launchHosted(
        caller: Entry?,
        requestCode: Int,
        resultWho: String?,
        info: ActivityInfo,
        intent: Intent,
        options: Bundle?,
    ) {
        val id = ++nextExternalRequestId
        externalRequests[id] = ExternalRequest(caller, requestCode, resultWho)
        Log.i(
            "ArctrlHosted",
            "Start hosted process ${rootInfo.processName} -> " +
                "${info.processName}: ${info.name}",
        )
        observer.onLaunchHostedActivity(id, info.processName, requestCode, intent, options)
        caller?.let { source -> post { if (source in stack) source.pause() } }
    }

    /**
     * The order is: pause the old top, add the entry, publish the task, then create it, which also
     * resumes it. The open animation runs only if both decors are attached and the new entry
     * really resumed, so an activity that finished in onCreate gets no transition. Spec priority
     * is pendingTransition, then the entry's openTransition, then the defaults.
     */
    private fun push(
        intent: Intent,
        info: ActivityInfo,
        requestCode: Int,
        caller: Entry?,
        resultWho: String? = null,
    ) {
        val exit = stack.lastOrNull()
        exit?.pause()
        val entry = Entry(intent, info, requestCode, caller, resultWho).also(stack::add)
        publishTask()
        entry.create()
        val exitActivity = exit?.activity
        if (exit != null &&
            exitActivity != null &&
            exitActivity.window?.decorView?.isAttachedToWindow == true &&
            entry.lifecycle == "RESUMED"
        ) {
            // The exit entry stays visible during the animation, because updateVisibility passes
            // visible for members of animationExits.
            animationExits += exit
            val spec =
                pendingTransition ?: entry.openTransition
                    ?: transitions.defaults(requireNotNull(entry.activity), opening = true)
            pendingTransition = null
            transitions.start(
                window.transitionView(entry.activity!!.window.decorView),
                window.transitionView(exitActivity.window.decorView),
                spec,
            ) {
                animationExits -= exit
                updateVisibility()
            }
        }
        updateVisibility()
    }

    /**
     * A result goes to the caller only for requestCode >= 0 and a caller still in the stack, and
     * it is delivered before the caller resumes. If the stack becomes empty, the result becomes
     * the task result, the entry is destroyed, and the session closes after the grace delay unless
     * something new arrives first.
     */
    private fun finish(
        entry: Entry,
        resultCode: Int,
        result: Intent?,
    ) {
        if (entry !in stack) return
        val finishingTop = stack.last() === entry
        entry.pause()
        stack -= entry
        publishTask()
        val caller = entry.caller
        if (entry.requestCode >= 0 && caller != null && caller in stack) {
            platform.deliverActivityResult(
                requireNotNull(caller.activity),
                entry.resultWho,
                entry.requestCode,
                resultCode,
                result,
            )
        }
        if (stack.isEmpty()) {
            taskResultCode = resultCode
            taskResult = result
            entry.destroy()
            main.postDelayed(closeIfStillEmpty, EMPTY_TASK_GRACE_MS)
            return
        }
        // When the top entry finishes, the entry below resumes first. The finishing decor is then
        // raised back above it so it can animate out on top, and it is destroyed in the transition
        // callback. An entry finished from below the top is destroyed at once, with no animation.
        if (finishingTop) {
            val enter = stack.last()
            enter.resume()
            window.bringToFront(entry.activity!!.window.decorView)
            retiring += entry
            val spec =
                pendingTransition ?: entry.closeTransition
                    ?: transitions.defaults(requireNotNull(entry.activity), opening = false)
            pendingTransition = null
            transitions.start(
                window.transitionView(enter.activity!!.window.decorView),
                window.transitionView(entry.activity!!.window.decorView),
                spec,
            ) {
                retiring -= entry
                entry.destroy()
                updateVisibility()
            }
        } else {
            entry.destroy()
        }
        updateVisibility()
    }

    /**
     * Destroys without any transition and without delivering a result.
     */
    private fun removeTop() {
        stack.removeAt(stack.lastIndex).destroy()
    }

    /**
     * Walks the stack from top to bottom; cover is true while everything above is translucent or
     * finishing. Example: with [A opaque, B translucent, C top], C is resumed and B and A are
     * shown paused. If B were opaque, cover becomes false after B, so A skips the configuration
     * update and is stopped and hidden, unless it is animating out.
     */
    private fun updateVisibility() {
        publishTask()
        var cover = true
        stack.asReversed().forEach { entry ->
            if (cover) entry.applyConfiguration(entry === stack.lastOrNull())
            if (entry !== stack.lastOrNull()) entry.cover(cover || entry in animationExits)
            // A finishing entry never hides the entries below it.
            if (!entry.translucent && entry.activity?.isFinishing != true) cover = false
        }
        accessibilityActivity = stack.lastOrNull()?.activity
        updateWindowFrame()
    }

    private fun updateWindowFrame() {
        stack.lastOrNull()?.activity?.let(window::updatePolicy)
        publishWindow()
    }

    fun dispatchKey(event: KeyEvent) {
        input.key(event)
    }

    /**
     * The event is copied because the caller owns the original. The copy is recycled in finally
     * even when run skips or fails. On ACTION_UP with buffer composition, editor info is
     * republished, since a tap may have focused a text field.
     */
    fun enqueueMotion(event: MotionEvent) {
        val copy = MotionEvent.obtain(event)
        main.post {
            try {
                run {
                    input.motion(copy)
                    if (useBufferWindowComposition && copy.actionMasked == MotionEvent.ACTION_UP) {
                        publishEditor()
                    }
                }
            } finally {
                copy.recycle()
            }
        }
    }

    /**
     * A running transition is completed first so back acts on a settled stack. The lambda is the
     * fallback HostedInput may call to send onBackPressed to the top activity.
     */
    fun back() {
        transitions.finish()
        input.back {
            stack.lastOrNull()?.activity?.onBackPressed()
        }
    }

    /**
     * Builds a diagnostics bundle. With an empty stack it reports lifecycle "DESTROYED" and the
     * host configuration. includeTree false skips the view dump, which can be large.
     */
    fun inspect(includeTree: Boolean = true): Bundle {
        val gamepads =
            InputDevice
                .getDeviceIds()
                .toList()
                .mapNotNull { id ->
                    InputDevice
                        .getDevice(id)
                        ?.takeIf { it.supportsSource(InputDevice.SOURCE_GAMEPAD) }
                }.map { device ->
                    "id=${device.id} name=${device.name} " +
                        "controller=${device.controllerNumber} axes=" +
                        "${device.motionRanges.map { it.axis }}"
                }
        return Bundle().apply {
            putAll(input.diagnostics())
            putStringArrayList("gamepads", ArrayList(gamepads))
            putInt("taskId", taskId)
            putAll(window.diagnostics())
            val current = stack.lastOrNull()
            if (includeTree) putString("tree", dump())
            putInt("requestedOrientation", taskOrientation())
            putParcelable("configuration", Configuration(current?.configuration ?: hostConfiguration))
            putString("activity", current?.info?.name)
            putString("lifecycle", current?.lifecycle ?: "DESTROYED")
            putInt("stackSize", stack.size)
            putInt("creates", creates)
            putInt("destroys", destroys)
            putInt("width", root.width)
            putInt("height", root.height)
            putBoolean("focused", current?.activity?.window?.peekDecorView()?.hasWindowFocus() ?: false)
            putBoolean("released", closed)
        }
    }

    fun focusTarget(): Bundle = window.focusTarget()

    fun setLocalFocus(focused: Boolean) {
        window.enableLocalFocus()
        input.setFocus(focused)
    }

    fun editIme(
        operation: String,
        text: String,
        arg1: Int,
        arg2: Int,
    ) {
        input.editIme(operation, text, arg1, arg2)
    }

    fun commitText(text: String) {
        input.commitText(text)
    }

    fun accessibility(request: Bundle): Bundle = HostedAccessibility.handle(accessibilityActivity, window, request)

    /**
     * Delivers a result straight to the activity of a given token. An unknown token or a missing
     * activity is ignored. The class loader is set so extras unparcel with the guest's classes.
     */
    fun deliverLocalResult(
        token: IBinder,
        who: String?,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        val entry = entries[token] ?: return
        val target = entry.activity ?: return
        data?.setExtrasClassLoader(target.classLoader)
        platform.deliverActivityResult(target, who, requestCode, resultCode, data)
    }

    /**
     * Consumes the request, so a duplicate or unknown id does nothing. The caller resumes only if
     * it is the top entry. If the stack is empty and nothing else is pending, the empty-task close
     * timer is restarted.
     */
    fun deliverActivityResult(
        requestId: Long,
        resultCode: Int,
        data: Intent?,
    ) {
        val request = externalRequests.remove(requestId) ?: return
        Log.i(
            "ArctrlHosted",
            "Hosted result id=$requestId request=${request.requestCode} " +
                "result=$resultCode",
        )
        val caller = request.caller
        if (caller != null && caller in stack) {
            val target = requireNotNull(caller.activity)
            data?.setExtrasClassLoader(target.classLoader)
            if (request.requestCode >= 0) {
                platform.deliverActivityResult(
                    target,
                    request.resultWho,
                    request.requestCode,
                    resultCode,
                    data,
                )
            }
            if (stack.lastOrNull() === caller) {
                caller.resume()
            }
        } else if (stack.isEmpty() && externalRequests.isEmpty()) {
            main.removeCallbacks(closeIfStillEmpty)
            main.postDelayed(closeIfStillEmpty, EMPTY_TASK_GRACE_MS)
        }
    }

    // Answers ActivityClientController calls made for a hosted activity; args[0] is its token
    fun controller(
        method: Method,
        args: Array<Any?>,
    ): Any? {
        val token = args[0] as IBinder
        val entry = requireNotNull(entries[token])
        return when (method.name) {
            "getTaskForActivity" ->
                if (args[1] == true && entry !== stack.firstOrNull()) {
                    -1
                } else {
                    taskId
                }
            "getTaskConfiguration" -> Configuration(hostConfiguration)
            "getDisplayId" -> displayId
            "getRequestedOrientation" -> entry.requestedOrientation
            "setRequestedOrientation" -> {
                // The new orientation is published later; publishWindow checks on its own whether
                // the session is closed.
                entry.requestedOrientation = args[1] as Int
                main.post(::publishWindow)
                null
            }
            "isTopOfTask" -> entry === stack.lastOrNull()
            "isActivityResumed" -> entry.lifecycle == "RESUMED"
            "willActivityBeVisible" -> entry.activity?.window?.decorView?.visibility == View.VISIBLE
            "getLaunchedFromPackage" ->
                entry.caller?.info?.packageName ?: BlackBoxCore.getHostPkg()
            "getLaunchedFromUid" -> android.os.Process.myUid()
            "getCallingPackage" ->
                if (entry.requestCode >= 0) entry.caller?.info?.packageName else null
            "getCallingActivity" ->
                if (entry.requestCode >= 0) entry.caller?.activity?.componentName else null
            "getActivityCallerPackage" ->
                entry.caller?.info?.packageName ?: BlackBoxCore.getHostPkg()
            "getActivityCallerUid" -> android.os.Process.myUid()
            "isHandoffEnabled" -> false
            "setTaskDescription" -> null
            "showAssistFromActivity" -> false
            "isRootVoiceInteraction" -> false
            "enterPictureInPictureMode" -> false
            "convertToTranslucent", "convertFromTranslucent" -> false
            "setTurnScreenOn" -> null
            "setShowWhenLocked" -> null
            "setInheritShowWhenLocked" -> null
            "overridePendingTransition" -> {
                // Built from args[2], args[3] and an optional args[4] that defaults to 0. It is
                // consumed by the next push or finish.
                pendingTransition =
                    HostedTransitions.Spec(
                        requireNotNull(entry.activity),
                        args[2] as Int,
                        args[3] as Int,
                        args.getOrNull(4) as? Int ?: 0,
                    )
                null
            }
            "overrideActivityTransition" -> {
                HostedTransitions.Spec(
                    requireNotNull(entry.activity),
                    args[2] as Int,
                    args[3] as Int,
                    args.getOrNull(4) as? Int ?: 0,
                ).also {
                    // args[1] true stores the spec as the open transition, and false stores it as
                    // the close transition.
                    if (args[1] == true) {
                        entry.openTransition = it
                    } else {
                        entry.closeTransition = it
                    }
                }
                null
            }
            "clearOverrideActivityTransition" ->
                null.also {
                    if (args[1] == true) {
                        entry.openTransition = null
                    } else {
                        entry.closeTransition = null
                    }
                }
            "onBackPressedOnTaskRoot",
            "onBackPressed",
            -> {
                // Back on the task root is answered by calling requestFinish on the callback
                // argument, found reflectively on the declared parameter type.
                val backCallback = requireNotNull(args[1])
                HostedPlatform.method(method.parameterTypes[1], "requestFinish").invoke(backCallback)
                null
            }
            "finishActivity", "finishActivityWithKeyEvent" -> {
                Log.i("ArctrlHosted", "Finish requested ${entry.info.name} lifecycle=${entry.lifecycle}")
                // When the call carries no result code or data, the values are read from the
                // activity's own result fields. The finish itself is posted, and the call returns
                // true at once.
                val resultCode =
                    args.getOrNull(1) as? Int
                        ?: BlackReflection.create(ActivityContext::class.java, entry.activity, false).mResultCode()
                val result =
                    args.getOrNull(2) as? Intent
                        ?: BlackReflection.create(ActivityContext::class.java, entry.activity, false).mResultData()
                post { finish(entry, resultCode, result) }
                true
            }
            "activityStopped",
            "activityDestroyed",
            "activityIdle",
            "activityResumed",
            "activityPaused",
            "activityTopResumedStateLost",
            -> {
                // Lifecycle reports from the client are ignored, because the session tracks each
                // entry's lifecycle itself.
                null
            }
            "splashScreenAttached",
            "reportSizeConfigurations",
            "setRecentsScreenshotEnabled",
            -> {
                null
            }
            "isImmersive" -> false
            "setPictureInPictureParams" -> null
            "reportActivityFullyDrawn" -> null
            "isUniversalResizeable" -> false
            "setHandoffEnabled" -> null
            "getActivityTokenBelow" -> null
            "isRequestedToLaunchInTaskFragment" -> false
            "setTaskDescriptionOneWay" -> null
            "moveActivityTaskToBack" -> false
            else -> throw UnsupportedOperationException(
                "Hosted ActivityClient.${method.name} is not implemented",
            )
        }
    }

    /**
     * Rebuilds the resources behind the activity token for the given configuration on this
     * display.
     */
    private fun installResources(
        target: Activity,
        configuration: Configuration,
    ) {
        val token = BlackReflection.create(ActivityContext::class.java, target, false).mToken()!!
        platform.resources(token, configuration, displayId)
    }

    /**
     * Binds an activity to its Entry by the activity's token and returns if the token is unknown.
     * It moves the base context to the hosted display and applies the host configuration. It then
     * gives the window a token and a WindowManager from the hosted window, and writes that manager
     * into Activity.mWindowManager so both use the same one.
     */
    fun prepare(target: Activity) {
        val entry = entries[BlackReflection.create(ActivityContext::class.java, target, false).mToken()] ?: return
        entry.activity = target
        val baseContext = target.baseContext
        HostedPlatform
            .method(baseContext.javaClass, "updateDisplay", Int::class.javaPrimitiveType!!)
            .invoke(baseContext, displayId)
        // Recording the configuration here makes applyConfiguration see the entry as current right
        // after creation.
        val configuration = Configuration(hostConfiguration)
        entry.configuration = Configuration(configuration)
        installResources(target, configuration)
        val targetWindow = target.window
        val windowToken = window.prepare(target)
        targetWindow.attributes.token = windowToken
        val manager = window.context.getSystemService(Context.WINDOW_SERVICE)!! as WindowManager
        targetWindow.setWindowManager(manager, windowToken, entry.info.name, true)
        HostedPlatform.field(Activity::class.java, "mWindowManager").set(target, targetWindow.windowManager)
    }

    /**
     * Sizes must be between 1 and 8192 inclusive; for example, 0 or 8193 throws
     * IllegalArgumentException. Work is done only when the size or configuration changed. The
     * first call also posts the root push exactly once.
     */
    fun resize(
        newWidth: Int,
        newHeight: Int,
        rawConfiguration: Configuration,
    ) {
        require(newWidth in 1..<8193 && newHeight in 1..<8193)
        val configuration = HostedPlatform.viewport(rawConfiguration, newWidth, newHeight)
        if (width != newWidth || height != newHeight || hostConfiguration != configuration) {
            // A running transition is completed before the layout changes under it.
            transitions.finish()
            width = newWidth
            height = newHeight
            hostConfiguration = configuration
            if (ownsProcess) {
                platform.processConfiguration(configuration)
            }
            window.resize(width, height, configuration)
            updateVisibility()
            root.requestLayout()
            Log.i(
                "ArctrlHosted",
                "Resized ${width}x$height density=${configuration.densityDpi}",
            )
        }
        initialLaunch?.let { rootIntent ->
            initialLaunch = null
            // Posted through the root view and wrapped in run, so a failure during the root push
            // closes the session.
            root.post {
                run {
                    push(rootIntent, rootInfo, -1, null)
                }
            }
        }
    }

    /**
     * Does nothing unless the top entry is RESUMED and its decor is attached. Visible bars start
     * from what the insets controller requests, or all system bars. Legacy fullscreen flags then
     * remove the status bars, and HIDE_NAVIGATION removes the navigation bars. Example: all bars
     * are requested and FLAG_FULLSCREEN is set, so the result keeps every system bar type except
     * the status bars.
     */
    private fun publishWindow() {
        if (closed) return
        input.updateFocus()
        val entry = stack.lastOrNull()
        val target = entry?.activity
        if (entry == null ||
            target == null ||
            entry.lifecycle != "RESUMED" ||
            !target.window.decorView.isAttachedToWindow
        ) {
            return
        }
        window.updatePolicy(target)
        val controller = target.window.decorView.windowInsetsController
        var visible =
            controller?.let(platform::requestedVisibleBars)
                ?: WindowInsets.Type.systemBars()
        val decorFlags = target.window.decorView.systemUiVisibility
        if (target.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0 ||
            decorFlags and View.SYSTEM_UI_FLAG_FULLSCREEN != 0
        ) {
            visible = visible and WindowInsets.Type.statusBars().inv()
        }
        if (decorFlags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0) {
            visible = visible and WindowInsets.Type.navigationBars().inv()
        }
        val policy =
            WindowPolicy(
                taskOrientation(),
                visible and WindowInsets.Type.systemBars(),
                controller?.systemBarsAppearance ?: 0,
                Configuration(hostConfiguration),
            )
        val focus = window.focusView()
        // The editor focus listener follows the focused window even when nothing else changed, so
        // it runs before the duplicate check below.
        if (useBufferWindowComposition && sentFocusWindow !== focus) {
            setEditorFocusObserver(focus?.viewTreeObserver)
        }
        // Skips the observer when the policy, the activity and the focus view all match what was
        // last sent.
        if (policy == sentPolicy && sentWindowActivity === target && sentFocusWindow === focus) {
            return
        }
        sentPolicy = policy
        sentWindowActivity = target
        sentFocusWindow = focus
        observer.onWindowChanged(
            policy.orientation,
            policy.visibleBars,
            policy.appearance,
        )
        if (useBufferWindowComposition) publishEditor()
    }

    /**
     * The listener is removed from the previous observer only if it is still alive. A dead or null
     * new observer leaves nothing attached.
     */
    private fun setEditorFocusObserver(observer: ViewTreeObserver?) {
        editorFocusObserver?.let { previous ->
            if (previous.isAlive) previous.removeOnGlobalFocusChangeListener(editorFocusListener)
        }
        editorFocusObserver = observer?.takeIf(ViewTreeObserver::isAlive)
        editorFocusObserver?.addOnGlobalFocusChangeListener(editorFocusListener)
    }

    /**
     * Sends inputType and imeOptions for the focused editor, or 0 for both when no editor has
     * focus.
     */
    private fun publishEditor() {
        val editor = input.focusedEditorInfo()
        observer.onImeEvent(
            "hostedEditor",
            "",
            editor?.inputType ?: 0,
            editor?.imeOptions ?: 0,
        )
    }

    /**
     * Any running transition is completed first. pendingTransition is cleared after the action, so
     * it affects only a push or finish inside this action. Visibility is then recomputed, and run
     * publishes the window.
     */
    private fun post(action: () -> Unit) {
        enqueue {
            transitions.finish()
            action()
            pendingTransition = null
            updateVisibility()
        }
    }

    /**
     * Uses the topmost entry that states an orientation. Finishing entries, BEHIND, and
     * translucent entries with UNSPECIFIED are skipped. Example: [A portrait, B translucent
     * unspecified] gives portrait, while an opaque unspecified B gives unspecified.
     */
    private fun taskOrientation(): Int =
        stack
            .asReversed()
            .firstNotNullOfOrNull { entry ->
                val orientation = entry.requestedOrientation
                if (entry.activity?.isFinishing == true ||
                    orientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND ||
                    (entry.translucent && orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                ) {
                    null
                } else {
                    orientation
                }
            } ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    private fun publishTask() {
        // close() has cleared the task; a transition it completes must not publish it again.
        if (closed) return
        val base = stack.firstOrNull()
        val top = stack.lastOrNull()
        // An empty stack publishes null. Otherwise the task describes the base and top entries,
        // and displayId and the token are written by reflection.
        val task =
            if (base == null || top == null) {
                null
            } else {
                ActivityManager.RunningTaskInfo().apply {
                    taskId = this@HostedSession.taskId
                    // Inside apply, taskId is the receiver's field assigned on the line above.
                    id = taskId
                    val name = ComponentName(base.info.packageName, base.info.name)
                    baseIntent = Intent(base.intent).setComponent(name)
                    // The base intent is a copy with an explicit component, restored by
                    // GuestActivityExtras before it is published.
                    GuestActivityExtras.restoreForExternalLaunch(baseIntent)
                    baseActivity = name
                    topActivity =
                        ComponentName(top.info.packageName, top.info.name)
                    numActivities = stack.size
                    javaClass
                        .getField("displayId")
                        .setInt(this, displayId)
                    taskToken?.let { javaClass.getField("token").set(this, it) }
                }
            }
        updateTask(task)
    }

    /**
     * Dumps the top activity's view tree, then every other window view except the root, each under
     * a WINDOW header line.
     */
    fun dump(): String =
        buildString {
            stack.lastOrNull()?.activity?.window?.decorView?.dumpWalk(this, 0)
            window.views().forEach { view ->
                if (view !== root) {
                    appendLine("WINDOW ${view.layoutParams} density=${view.resources.displayMetrics.density}")
                    view.dumpWalk(this, 0)
                }
            }
        }

    private fun View.dumpWalk(
        builder: StringBuilder,
        depth: Int,
    ) {
        // Recursion stops past depth 40 or once the text exceeds 200,000 characters, which bounds
        // the output for deep or huge trees.
        if (depth > 40 || builder.length > 200_000) return
        val bounds = Rect().also(::getGlobalVisibleRect)
        builder
            .append(" ".repeat(depth))
            .append(javaClass.simpleName)
            .append(" id=")
            .append(
                if (id == View.NO_ID) {
                    ""
                } else {
                    // An id with no resource name falls back to its number instead of failing the
                    // dump.
                    try {
                        resources.getResourceName(id)
                    } catch (e: Exception) {
                        id.toString()
                    }
                },
            ).append(" bounds=")
            .append(bounds)
            .append(" vis=")
            .append(visibility)
            .append(" shown=")
            .append(isShown)
            .append(" enabled=")
            .append(isEnabled)
            .append(" click=")
            .append(isClickable)
            .append(" focus=")
            .append(hasWindowFocus())
            .appendLine()
        if (this is ViewGroup) {
            repeat(childCount) { getChildAt(it).dumpWalk(builder, depth + 1) }
        }
    }

    /**
     * The frame commit callback is registered before invalidate forces a frame, so onSurfaceReady
     * fires after the next committed frame, unless the session has closed by then.
     */
    fun surfacePackage(): SurfaceControlViewHost.SurfacePackage {
        root.viewTreeObserver.registerFrameCommitCallback {
            if (!closed) observer.onSurfaceReady()
        }
        root.invalidate()
        return window.surfacePackage()
    }

    /**
     * Pending requests are cleared even on repeat calls. Teardown then runs once, and each step
     * runs even if an earlier one throws. The problem collected is reported as the close reason
     * only when run recorded no error.
     */
    fun close() {
        externalRequests.clear()
        if (closed) return
        closed = true
        setEditorFocusObserver(null)
        updateTask(null)
        HostedActivities.displayClosed(displayId)
        var problem: Throwable? = null
        try {
            input.close()
        } catch (error: Throwable) {
            problem = error
        }
        try {
            transitions.finish()
        } catch (error: Throwable) {
            problem = error
        }
        // removeTop takes the entry off the stack before destroying it, so this loop always
        // shrinks even when a destroy throws.
        while (stack.isNotEmpty()) {
            try {
                removeTop()
            } catch (error: Throwable) {
                if (problem == null) {
                    problem = error
                } else {
                    problem.addSuppressed(error)
                }
            }
        }
        try {
            window.release()
        } catch (error: Throwable) {
            if (problem == null) {
                problem = error
            } else {
                problem.addSuppressed(error)
            }
        }
        try {
            // The task result is sent before onClosed. A RemoteException from an observer that is
            // already gone ends the close quietly.
            observer.onTaskResult(taskResultCode, taskResult)
            observer.onClosed(error ?: problem?.toString())
        } catch (ignored: RemoteException) {
        }
    }

    private companion object {
        /**
         * The delay in milliseconds that an empty task waits before it closes, leaving time for a
         * new push or a pending result.
         */
        const val EMPTY_TASK_GRACE_MS = 1_500L
    }
}
