/*
 * Embeds a sandboxed app's activity, or a sandboxed input method, inside the host UI, and keeps
 * one current Guest whose parent chain links child launches back to their callers. The open,
 * openApk and openIme methods replace the current guest through closeGuest and then call
 * startIfReady. startIfReady waits for a valid output surface, a non-zero viewport and, for
 * embedded activities, a host token. It then prepares the package and asks the sandbox activity
 * manager for a session on the shared single-thread executor, and posts back to the main looper to
 * attach either a SurfacePackage or an output Surface. After that, input, IME edits, resizes and
 * focus grants go to the IHostedSession. A binder death or DeadObjectException leads to finish,
 * which returns to the parent guest with the child's result, relaunches a root guest, or closes
 * the view and calls onClosed.
 */
package top.drararen.blackbox.app.hosted

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.Region
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.Display
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceControl
import android.view.SurfaceControlViewHost
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.BlackBoxHost
import top.drararen.blackbox.app.ArctrlSandboxPinState
import top.drararen.blackbox.app.HostedActivities
import top.drararen.blackbox.core.system.DaemonService
import top.drararen.blackbox.utils.StartupTiming

/**
 * onPrepareWindow receives the resolved target activity's screenOrientation plus a continuation to
 * call once the host window is ready; layerOutput, when non-null, gives every Guest its own
 * GuestLayerEndpoint; restartPackageForProjection is forwarded only for non-IME sessions.
 */
class HostedSurfaceView(
    context: Context,
    internal val onWindowChanged: (Int, Int, Int) -> Unit,
    private val onClosed: (String?) -> Unit,
    private val onPrepareWindow: ((Int, () -> Unit) -> Unit)? = null,
    private val useBufferWindowComposition: Boolean = false,
    private val layerOutput: HostedLayerOutput? = null,
    private val restartPackageForProjection: Boolean = false,
) : SurfaceView(context), SurfaceHolder.Callback, AutoCloseable {
    /**
     * Main-looper handler that executor work posts back to, so view and Guest updates after a
     * binder call happen on the UI thread.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Application context used for the foreground lease bind and unbind and for toasts, so both
     * calls of a binding pair use the same context whichever Activity holds the view.
     */
    internal val leaseContext = context.applicationContext
    /**
     * Current guest; a child launched from another guest keeps the caller in parent, and
     * closeGuest releases the whole chain.
     */
    internal var guest: Guest? = null
    /**
     * Set only when a SurfacePackage has been attached for an embedded activity; it relays window
     * insets with the current output rotation.
     */
    internal var embedding: HostedSurfaceHost? = null
    /**
     * Becomes true on the first setOutputSurface call and is never reset here, so from then on the
     * holder's surface and the surfaceChanged sizes are ignored.
     */
    private var externalOutput = false
    private var externalSurface: Surface? = null
    private var externalConfiguration: Configuration? = null
    /**
     * Size sent to the session: from surfaceChanged, from setOutputSurface, or from the view's own
     * size for in-view IME guests; startIfReady waits while either value is zero.
     */
    private var viewportWidth = 0
    private var viewportHeight = 0
    /**
     * One of the Surface.ROTATION_* values; odd values make dispatchResize swap width and height.
     */
    private var outputRotation = 0
    /**
     * Three-state override: null leaves focus to transferActivityFocus, while true or false is
     * pushed to the session and disables the embedded focus grant.
     */
    private var localFocus: Boolean? = null
    /**
     * Token last granted embedded window focus, kept so that a new token first revokes the old
     * one.
     */
    private var activityFocusToken: Any? = null
    /**
     * Display id reported by the create call for activity guests; -1 while no activity guest is
     * attached.
     */
    var activityInputDisplayId = -1
        private set
    /**
     * Incremented by each configureIme and sent with every configuration, so every editor setup
     * the session sees carries a new, larger number.
     */
    internal var imeEditorGeneration = 0L
    private var imeInputType = EditorInfo.TYPE_CLASS_TEXT
    private var imeOptions = EditorInfo.IME_ACTION_NONE
    internal var imeEventListener: ((String, String, Int, Int) -> Boolean)? = null
    internal var imeKeyResult: ((KeyEvent, Boolean) -> Unit)? = null
    internal var imeVisibilityRequest: ((Boolean) -> Boolean)? = null
    private var resizeLayout: ViewTreeObserver.OnPreDrawListener? = null
    /**
     * Gamepad state is turned into key and motion events through the same send paths used for
     * direct input.
     */
    private val gamepad = HostedGamepad(::sendKeyEvent, ::sendMotionEvent)
    private val displayManager =
        context.getSystemService(DisplayManager::class.java)
    /**
     * Display and rotation baseline taken in onAttachedToWindow; the listener compares later
     * rotations against it.
     */
    private var observedDisplayId = Display.INVALID_DISPLAY
    private var observedRotation = -1
    private var observingDisplay = false
    internal var disposed = false
    private val displayListener =
        object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = Unit

            override fun onDisplayRemoved(displayId: Int) = Unit

            // Only a rotation change on the observed display triggers a resize. For example, 0 to
            // 1 stores 1 and resizes, and a later change report with rotation still 1 does
            // nothing.
            override fun onDisplayChanged(displayId: Int) {
                if (disposed || displayId != observedDisplayId) return
                val rotation =
                    displayManager.getDisplay(displayId)?.rotation
                        ?: return
                if (rotation != observedRotation) {
                    observedRotation = rotation
                    resizeGuest()
                }
            }
        }

    /**
     * Media-overlay z-order puts the surface above the window but below other overlays;
     * focusability is needed for key events to reach dispatchKeyEvent, and insets are forwarded to
     * the embedding unchanged.
     */
    init {
        setZOrderMediaOverlay(true)
        holder.addCallback(this)
        isFocusable = true
        isFocusableInTouchMode = true
        setOnApplyWindowInsetsListener { _, insets ->
            embedding?.dispatchInsets(this)
            insets
        }
    }

    /**
     * One launch attempt for one package. The boolean flags track the progress of preparation,
     * session creation, first frames and focus, and the taskResult fields hold what is handed to
     * the parent on return.
     */
    inner class Guest(
        val packageName: String,
        val pin: ArctrlSandboxPinState,
        val initialIntent: Intent?,
        val ready: (String?) -> Unit,
        val existingProcessId: Int = 0,
        val imeServiceClass: String? = null,
        val apkPath: String? = null,
        val parent: Guest? = null,
        val parentRequestId: Long = -1L,
    ) {
        /**
         * Stays null until the attach block on the main thread runs; most input paths check it and
         * do nothing while it is null.
         */
        var endpoint: IHostedSession? = null
        var processName: String? = null
        /**
         * Set before the asynchronous create so repeated surface callbacks cannot start a second
         * one; releaseGuest also sends close to the manager only when this is set.
         */
        var requested = false
        var packagePrepared = false
        var windowPrepared = false
        var completed = false
        var processDead = false
        var foregroundBound = false
        /**
         * Both this and hostFrameReady must be true before transferFocus moves focus into the
         * guest.
         */
        var guestFrameReady = false
        var hostFrameReady = false
        var focusTransferred = false
        var layersClosed = false
        /**
         * Defaults to cancelled, so a child that exits without setting a result reports
         * RESULT_CANCELED to its parent.
         */
        var taskResultCode = Activity.RESULT_CANCELED
        var taskResult: Intent? = null
        /**
         * Guarded by synchronizing on the map itself, the same lock closeRenderedLayers takes.
         */
        val renderedLayers = HashMap<Int, HostedLayerOutput.Input>()
        val layerEndpoint: IHostedLayerOutput.Stub? = layerOutput?.let { GuestLayerEndpoint(this, it) }
        /**
         * Launch waiting to be forwarded to this guest while it is being returned to; the death
         * recipient passes it on so a restart can reuse it.
         */
        var pendingReturnLaunch: Intent? = null
        val timing = StartupTiming("hosted:$packageName")
        val foregroundConnection: ServiceConnection = GuestForegroundConnection(this)
        var imeVisible = true
        var imeFloating = true
        /**
         * Launch callbacks queued by launch() before the session existed; the attach block drains
         * them on the main thread.
         */
        val externalLaunches = ArrayList<() -> Unit>()

        /**
         * Runs on a binder thread, so it posts to the main thread. It always marks the process
         * dead, but it calls finish only if this guest is still current; a parent further down the
         * chain learns of its death through hasExited.
         */
        val death =
            IBinder.DeathRecipient {
                main.post {
                    processDead = true
                    if (guest === this) finish(this, "应用进程已退出", pendingReturnLaunch)
                }
            }

        val observer: IHostedSessionObserver.Stub = GuestObserver(this@HostedSurfaceView, this)

        /**
         * Only a top-level guest that did not join an existing process may be reopened from
         * scratch in finish.
         */
        fun canRestartAsRoot(): Boolean = parent == null && existingProcessId == 0

        /**
         * Closes every layer input and sets layersClosed while holding the map's lock, so the flag
         * and the emptied map change together.
         */
        fun closeRenderedLayers() {
            synchronized(renderedLayers) {
                layersClosed = true
                renderedLayers.values.forEach { it.close() }
                renderedLayers.clear()
            }
        }

        /**
         * ready fires at most once; later outcomes such as a close after a successful start are
         * dropped.
         */
        fun complete(error: String?) {
            if (completed) return
            completed = true
            ready(error)
        }

        /**
         * A null endpoint gives null == false, which is false, so a guest that never attached
         * counts as exited only if processDead was set.
         */
        fun hasExited(): Boolean = processDead || endpoint?.asBinder()?.isBinderAlive == false

        /**
         * Blocking binder call to the sandbox activity manager with the operation name and this
         * guest's observer binder as owner; throws if the manager service is null, and every
         * caller here runs it on the management executor.
         */
        fun manage(operation: String, configure: Bundle.() -> Unit = {}): Bundle {
            val service = requireNotNull(BlackBoxCore.getBActivityManager().service)
            return service.hostedActivity(
                Bundle().apply {
                    putString("operation", operation)
                    putBinder("owner", observer.asBinder())
                    configure()
                }
            )
        }

        /**
         * Idempotent: the flag is cleared first, so a second call never unbinds twice.
         */
        fun unbindForeground() {
            if (!foregroundBound) return
            foregroundBound = false
            leaseContext.unbindService(foregroundConnection)
        }
    }

    fun setImeEventListener(imeEventListener: ((String, String, Int, Int) -> Boolean)?) {
        this.imeEventListener = imeEventListener
    }

    fun setImeKeyResultListener(imeKeyResult: ((KeyEvent, Boolean) -> Unit)?) {
        this.imeKeyResult = imeKeyResult
    }

    fun setImeVisibilityRequestListener(imeVisibilityRequest: ((Boolean) -> Boolean)?) {
        this.imeVisibilityRequest = imeVisibilityRequest
    }

    /**
     * Ready only when the current guest is an IME with an attached session that has reported its
     * first frame.
     */
    fun isImeReady(): Boolean {
        val current = guest
        return current?.imeServiceClass != null &&
            current.endpoint != null &&
            current.guestFrameReady
    }

    /**
     * The value is stored on the Guest so it is reapplied when a session attaches later, and
     * restoreImePresentation skips its work while it is false.
     */
    fun setImeVisible(visible: Boolean) {
        val current = guest ?: return
        if (current.imeServiceClass == null) return
        current.imeVisible = visible
        current.endpoint?.setImeVisible(visible)
    }

    /**
     * Checks on the executor whether the IME's saved presentation still matches its floating mode,
     * asking the session for its process name only for the HostedImeKind.DOUBAO package. Back on
     * the main thread, an error or a match goes straight to onReady. A mismatch calls
     * beforeRestart and reopens the same package and service with the same floating setting.
     */
    fun restoreImePresentation(beforeRestart: () -> Unit, onReady: (String?) -> Unit) {
        val current = guest ?: return
        val service = current.imeServiceClass ?: return
        val session = current.endpoint ?: return
        management.execute {
            val result =
                runCatching {
                    val processName =
                        if (current.packageName == HostedImeKind.DOUBAO.packageName)
                            session.inspect(false)?.getString("processName")
                        else null
                    HostedImePreferences.presentationMatches(
                        current.packageName,
                        current.imeFloating,
                        processName
                    )
                }
            main.post {
                // Drops the result if the guest was replaced, the view was closed or the IME was
                // hidden meanwhile.
                if (guest !== current || disposed || !current.imeVisible) return@post
                result.exceptionOrNull()?.let {
                    onReady(it.message ?: it.javaClass.simpleName)
                    return@post
                }
                if (result.getOrNull() == true) {
                    onReady(null)
                    return@post
                }
                Log.i(
                    "HostedSurfaceView",
                    "Restoring IME presentation ${current.packageName} floating=${current.imeFloating}"
                )
                beforeRestart()
                openIme(
                    packageName = current.packageName,
                    serviceClass = service,
                    floating = current.imeFloating,
                    onReady = onReady
                )
            }
        }
    }

    /**
     * Stores the type and options so a session attaching later gets them at attach, and pushes
     * them now only to an IME guest.
     */
    fun configureIme(inputType: Int, options: Int) {
        imeInputType = inputType
        imeOptions = options
        imeEditorGeneration++
        guest?.takeIf { it.imeServiceClass != null }?.endpoint?.configureIme(
            imeEditorGeneration,
            inputType,
            options
        )
    }

    /**
     * Like every withSession call, does nothing without a session and turns a DeadObjectException
     * into finish.
     */
    fun editIme(operation: String, text: String, arg1: Int, arg2: Int) {
        withSession { endpoint ->
            endpoint.editIme(
                operation,
                text,
                arg1,
                arg2
            )
        }
    }

    fun sendKeyEvent(event: KeyEvent) {
        withSession { endpoint -> endpoint.dispatchKey(event) }
    }

    fun sendMotionEvent(event: MotionEvent) {
        withSession { endpoint -> endpoint.dispatchMotion(event) }
    }

    fun sendGamepadState(slot: Int, buttons: Int, axes: IntArray) {
        gamepad.state(slot, buttons, axes)
    }

    /**
     * Builds a one-pointer finger event. Pressure is 0 for ACTION_UP and ACTION_CANCEL and 1
     * otherwise, so ACTION_MOVE at (120, 300) is sent with pressure 1.
     */
    fun sendTouch(action: Int, x: Float, y: Float, downTime: Long, eventTime: Long) {
        val properties =
            MotionEvent.PointerProperties().apply {
                id = 0
                toolType = MotionEvent.TOOL_TYPE_FINGER
            }
        val coordinates =
            MotionEvent.PointerCoords().apply {
                this.x = x
                this.y = y
                size = 1f
                pressure = if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) 0f else 1f
            }
        // Meta state, button state, device id, edge flags and flags are all 0, precision is 1, and
        // the source is the touchscreen.
        val event =
            MotionEvent.obtain(
                downTime,
                eventTime,
                action,
                1,
                arrayOf(properties),
                arrayOf(coordinates),
                0,
                0,
                1f,
                1f,
                0,
                0,
                InputDevice.SOURCE_TOUCHSCREEN,
                0
            )
        // The event is recycled in finally, whether or not sending threw.
        try {
            sendMotionEvent(event)
        } finally {
            event.recycle()
        }
    }

    /**
     * Losing focus resets the gamepad state first; any non-null value then also stops
     * transferActivityFocus from granting window focus.
     */
    fun setLocalFocus(focused: Boolean) {
        if (!focused) gamepad.reset()
        localFocus = focused
        guest?.endpoint?.setLocalFocus(focused)
    }

    /**
     * Only true is kept; false sets the override back to null, so the next guest uses the
     * automatic focus transfer.
     */
    fun setLocalFocusForNextOpen(enabled: Boolean) {
        localFocus = enabled.takeIf { it }
    }

    fun inspect(result: (Bundle?) -> Unit) = inspect(true, result)

    fun inspectImeControls(result: (Bundle?) -> Unit) = inspect(false, result)

    /**
     * Throws IllegalStateException when the current guest is not an IME; gives null when there is
     * no guest, no session or the call fails, after logging the failure.
     */
    fun imeSurfaceTransport(result: (Bundle?) -> Unit) {
        val current = guest
        if (current == null) {
            result(null)
            return
        }
        check(current.imeServiceClass != null)
        management.execute {
            val transport =
                try {
                    current.endpoint?.surfaceTransport
                } catch (error: Exception) {
                    Log.w("HostedSurfaceView", "Cannot obtain IME layers", error)
                    null
                }
            main.post { result(transport) }
        }
    }

    /**
     * Runs the inspection on the executor; any failure turns into a null result instead of an
     * exception.
     */
    fun inspect(includeTree: Boolean, result: (Bundle?) -> Unit) {
        val session = guest?.endpoint
        if (session == null) {
            result(null)
            return
        }
        management.execute {
            val info = runCatching { session.inspect(includeTree) }.getOrNull()
            main.post { result(info) }
        }
    }

    fun commitText(text: String) {
        withSession { endpoint -> endpoint.commitText(text) }
    }

    /**
     * The intent is copied, so later changes by the caller do not affect the launch; if the guest
     * is closed before attach, the queued launch is dropped with it.
     */
    fun launch(intent: Intent) {
        val current = guest ?: return
        fun launch() {
            requireNotNull(current.endpoint).launch(Intent(intent))
        }
        // Launches requested before the session exists run once it is attached.
        if (current.endpoint == null) current.externalLaunches.add(::launch) else launch()
    }

    fun back() {
        withSession { endpoint -> endpoint.back() }
    }

    /**
     * Returns null when no session is attached or the session died.
     */
    fun accessibility(request: Bundle): Bundle? = withSession { it.accessibility(request) }

    fun open(packageName: String, onReady: (String?) -> Unit) {
        open(packageName, ArctrlSandboxPinState(), onReady)
    }

    /**
     * The apkPath makes startIfReady run the prepareApk step instead of the ABI check and
     * preparePackageForLaunch.
     */
    fun openApk(
        packageName: String,
        apk: File,
        pin: ArctrlSandboxPinState,
        onReady: (String?) -> Unit
    ) {
        check(!disposed)
        closeGuest()
        guest =
            Guest(
                packageName,
                ArctrlSandboxPinState.copyOf(pin),
                null,
                onReady,
                apkPath = apk.absolutePath
            )
        visibility = View.VISIBLE
        startIfReady()
    }

    fun openApk(packageName: String, apk: File, onReady: (String?) -> Unit) {
        openApk(packageName, apk, ArctrlSandboxPinState(), onReady)
    }

    fun openIme(
        packageName: String,
        serviceClass: String,
        onReady: (String?) -> Unit
    ) = openIme(packageName, serviceClass, true, onReady)

    /**
     * The translucent format lets areas the IME leaves transparent show the host content;
     * imeFloating is set before startIfReady so the create request carries it.
     */
    fun openIme(packageName: String, serviceClass: String, floating: Boolean, onReady: (String?) -> Unit) {
        check(!disposed)
        closeGuest()
        holder.setFormat(PixelFormat.TRANSLUCENT)
        guest =
            Guest(
                packageName,
                ArctrlSandboxPinState(),
                null,
                onReady,
                imeServiceClass = serviceClass
            ).apply {
                imeFloating = floating
            }
        visibility = View.VISIBLE
        startIfReady()
    }

    fun open(packageName: String, pin: ArctrlSandboxPinState, onReady: (String?) -> Unit) {
        check(!disposed)
        closeGuest()
        guest =
            Guest(
                packageName,
                ArctrlSandboxPinState.copyOf(pin),
                null,
                onReady
            )
        visibility = View.VISIBLE
        startIfReady()
    }

    fun open(intent: Intent, onReady: (String?) -> Unit) {
        open(intent, ArctrlSandboxPinState(), 0, onReady)
    }

    /**
     * The target package comes from the component, then from the intent's package; with neither,
     * IllegalArgumentException is thrown before the current guest is closed.
     */
    fun open(
        intent: Intent,
        pin: ArctrlSandboxPinState,
        existingProcessId: Int = 0,
        onReady: (String?) -> Unit
    ) {
        check(!disposed)
        val packageName = intent.component?.packageName ?: intent.`package`
            ?: throw IllegalArgumentException("Hosted launch requires a target package")
        closeGuest()
        guest =
            Guest(
                packageName,
                ArctrlSandboxPinState.copyOf(pin),
                Intent(intent),
                onReady,
                existingProcessId
            )
        visibility = View.VISIBLE
        startIfReady()
    }

    /**
     * Input routing state is reset even when no guest is open; otherwise the current guest is
     * released first, then each parent in turn, for example child C and then its parent P.
     */
    fun closeGuest() {
        gamepad.reset()
        activityInputDisplayId = -1
        activityFocusToken = null
        val current = guest ?: return
        guest = null
        embedding = null
        visibility = View.INVISIBLE
        generateSequence(current) { it.parent }.forEach(::releaseGuest)
    }

    /**
     * Idempotent; once disposed, every open variant fails its check and posted callbacks stop at
     * their disposed checks.
     */
    override fun close() {
        if (disposed) return
        disposed = true
        resizeLayout?.let(viewTreeObserver::removeOnPreDrawListener)
        resizeLayout = null
        if (observingDisplay) {
            displayManager.unregisterDisplayListener(displayListener)
            observingDisplay = false
        }
        closeGuest()
    }

    /**
     * With a session attached every key is consumed: BACK becomes a single session back on a
     * non-cancelled ACTION_UP, and its ACTION_DOWN is swallowed.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (guest?.endpoint == null) return super.dispatchKeyEvent(event)
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) back()
            return true
        }
        sendKeyEvent(event)
        return true
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (guest?.endpoint == null) return super.onGenericMotionEvent(event)
        sendMotionEvent(event)
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        resizeGuest()
    }

    /**
     * With no display yet, nothing is observed; otherwise the listener is registered once, on the
     * main handler.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val currentDisplay = display ?: return
        observedDisplayId = currentDisplay.displayId
        observedRotation = currentDisplay.rotation
        if (!observingDisplay) {
            displayManager.registerDisplayListener(displayListener, main)
            observingDisplay = true
        }
    }

    override fun onDetachedFromWindow() {
        if (observingDisplay) {
            displayManager.unregisterDisplayListener(displayListener)
            observingDisplay = false
        }
        super.onDetachedFromWindow()
    }

    /**
     * Regaining window focus grants embedded focus to the guest again.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) guest?.let(::transferActivityFocus)
    }

    /**
     * When the window becomes visible again after focus was first transferred, the grant is redone
     * after the next committed frame.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        val current = guest ?: return
        if (visibility != View.VISIBLE || !current.focusTransferred) return
        viewTreeObserver.registerFrameCommitCallback { main.post { transferActivityFocus(current) } }
        invalidate()
    }

    /**
     * IME guests skip SurfaceView's own transparent-region handling and report false.
     */
    override fun gatherTransparentRegion(region: Region?): Boolean {
        if (guest?.imeServiceClass != null) return false
        return super.gatherTransparentRegion(region)
    }

    /**
     * Only IME guests follow the view's own size; dispatchResize reads width and height for them.
     */
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        if (guest?.imeServiceClass != null) {
            resizeGuest()
        }
    }

    /**
     * IME guests, and every guest on API 29, draw to a plain surface, so touches are forwarded
     * here and a DOWN also takes focus.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if ((guest?.imeServiceClass != null || Build.VERSION.SDK_INT == 29) && guest?.endpoint != null) {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) requestFocus()
            sendMotionEvent(event)
            return true
        }
        return super.onTouchEvent(event)
    }

    /**
     * Surface-output sessions draw into the holder surface unless an external surface has been
     * set.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (!externalOutput && (guest?.imeServiceClass != null || Build.VERSION.SDK_INT == 29)) {
            guest?.endpoint?.setOutputSurface(holder.surface)
        }
    }

    /**
     * The first valid size starts a pending guest; later size changes resize the attached one.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (externalOutput) return
        viewportWidth = width
        viewportHeight = height
        if (guest?.endpoint != null) resizeGuest() else startIfReady()
        if (Build.VERSION.SDK_INT == 29 && PixelFormat.formatHasAlpha(format)) {
            // Make the opaque background layer transparent so the translucent output shows through.
            val control =
                HostedPlatform.field(SurfaceView::class.java, "mBackgroundControl")
                    .get(this) as? SurfaceControl
            // Only a valid background control is changed; the alpha transaction is closed by use.
            if (control != null && control.isValid) {
                SurfaceControl.Transaction().use { transaction ->
                    transaction.setAlpha(control, 0f).apply()
                }
            }
        }
    }

    /**
     * Detaches the holder surface from the session before it goes away.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (!externalOutput && (guest?.imeServiceClass != null || Build.VERSION.SDK_INT == 29)) {
            guest?.endpoint?.setOutputSurface(null)
        }
    }

    /**
     * Only allowed for surface-output sessions, and requires a positive size. The configuration is
     * copied, and the view switches to external output for good.
     */
    fun setOutputSurface(
        surface: Surface?,
        width: Int,
        height: Int,
        configuration: Configuration? = null
    ) {
        check(Build.VERSION.SDK_INT == 29 || guest?.imeServiceClass != null) {
            "Activity sessions on this platform use embedded surfaces"
        }
        require(width > 0 && height > 0)
        externalOutput = true
        externalSurface = surface
        externalConfiguration = configuration?.let(::Configuration)
        viewportWidth = width
        viewportHeight = height
        if (guest?.endpoint == null) startIfReady()
        else {
            guest?.endpoint?.setOutputSurface(surface)
            resizeGuest()
        }
    }

    /**
     * Accepts ROTATION_0 through ROTATION_270 and does nothing if the value is unchanged.
     */
    fun setOutputRotation(rotation: Int) {
        require(rotation in Surface.ROTATION_0..Surface.ROTATION_270)
        if (outputRotation == rotation) return
        outputRotation = rotation
        resizeGuest()
    }

    /**
     * External output resizes at once. Otherwise the resize waits for the next pre-draw, and one
     * pending listener merges repeated calls: three calls before a frame give one dispatch.
     */
    fun resizeGuest() {
        if (externalOutput) {
            dispatchResize()
            return
        }
        // Without a session there is nothing to resize; startIfReady sends the size in the create
        // request instead.
        if (guest?.endpoint == null || resizeLayout != null) return
        resizeLayout =
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    viewTreeObserver.removeOnPreDrawListener(this)
                    resizeLayout = null
                    dispatchResize()
                    return true
                }
            }.also(viewTreeObserver::addOnPreDrawListener)
        invalidate()
    }

    /**
     * In-view IME guests take the view's current size. Then a quarter turn swaps the axes: a
     * 1080x1920 viewport at ROTATION_90 is sent as 1920x1080.
     */
    private fun dispatchResize() {
        if (!externalOutput && guest?.imeServiceClass != null && width > 0 && height > 0) {
            viewportWidth = width
            viewportHeight = height
        }
        // Quarter-turn output rotations swap the reported width and height.
        val quarterTurn = outputRotation % 2 != 0
        val width = if (quarterTurn) viewportHeight else viewportWidth
        val height = if (quarterTurn) viewportWidth else viewportHeight
        guest?.let { current ->
            current.endpoint?.let {
                try {
                    it.resize(
                        width,
                        height,
                        Configuration(
                            externalConfiguration ?: resources.configuration
                        )
                    )
                } catch (_: DeadObjectException) {
                    // A dead session during resize ends the guest the same way the other calls do.
                    finish(current, "应用进程已退出")
                }
            }
        }
        embedding?.dispatchInsets(this, outputRotation)
    }

    /**
     * The surface the session draws to, either the external one or the holder's.
     */
    private val outputSurface: Surface?
        get() = if (externalOutput) externalSurface else holder.surface

    /**
     * Gate for session creation: a guest not yet requested, a valid output surface, a positive
     * viewport and, for embedded activities, the SurfaceView host token. A missing item just
     * returns, and a later surface or size callback calls again.
     */
    internal fun startIfReady() {
        val current = guest ?: return
        val ime = current.imeServiceClass != null
        val assisted = Build.VERSION.SDK_INT == 29
        val usesSurface = ime || assisted
        if (current.requested) return
        if (outputSurface?.isValid != true) return
        if (viewportWidth <= 0 || viewportHeight <= 0) return
        val token =
            if (usesSurface) null
            else hostToken ?: return
        // Marked before any asynchronous work so overlapping callbacks cannot create two sessions.
        current.requested = true
        // Binds DaemonService in the host package to raise process importance while the guest
        // runs; a failure is only logged, and foregroundBound records the result for
        // unbindForeground.
        val leaseIntent =
            Intent("top.drararen.blackbox.HOSTED_FOREGROUND_LEASE")
                .setComponent(ComponentName(BlackBoxCore.getHostPkg(), DaemonService::class.java.name))
        try {
            if (!current.foregroundBound) {
                current.foregroundBound = leaseContext.bindService(
                    leaseIntent,
                    current.foregroundConnection,
                    Context.BIND_IMPORTANT or Context.BIND_AUTO_CREATE
                )
            }
        } catch (error: RuntimeException) {
            Log.w("HostedSurfaceView", "Cannot bind foreground importance lease", error)
        }
        // Size, display and configuration are captured on the main thread so the executor works
        // from one consistent snapshot.
        val width = viewportWidth
        val height = viewportHeight
        val displayId = display?.displayId ?: Display.DEFAULT_DISPLAY
        val configuration =
            Configuration(externalConfiguration ?: resources.configuration)
        management.execute {
            runCatching {
                val applicationContext = context.applicationContext
                // Each step below throws on failure, and onFailure turns any throw into finish on
                // the main thread.
                BlackBoxHost.startCore(applicationContext)
                val compatibilityError =
                    if (ime) null
                    else HostedActivities.platformCompatibilityError()
                compatibilityError?.let { error(it) }
                // APK guests are prepared from the file, and the manager must report the same
                // package name back.
                if (!current.packagePrepared && current.apkPath != null) {
                    val prepared =
                        current.manage("prepareApk") {
                            putString("apkPath", current.apkPath)
                            putString("package", current.packageName)
                        }
                    check(prepared.getString("package") == current.packageName) {
                        "APK package changed during preparation"
                    }
                } else if (!current.packagePrepared && current.parent == null) {
                    check(BlackBoxCore.get().isHostPackageAbiSupported(current.packageName)) {
                        "当前沙盒不支持该应用的 ABI"
                    }
                    current.timing.mark("coreAndAbi")
                    check(
                        BlackBoxCore.getBPackageManager().preparePackageForLaunch(
                            current.packageName,
                            0
                        )
                    ) {
                        "BlackBox 无法准备 ${current.packageName}"
                    }
                }
                if (ime) {
                    HostedImePreferences.preparePackage(current.packageName, current.imeFloating)
                }
                // Marked so that the rerun after window preparation does not prepare the package
                // again.
                current.packagePrepared = true
                // An IME is granted RECORD_AUDIO only when the host itself holds it, and a failed
                // grant aborts the start.
                if (current.imeServiceClass != null &&
                    context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED &&
                    !BlackBoxCore.getBPackageManager().grantRuntimePermission(
                        current.packageName,
                        Manifest.permission.RECORD_AUDIO,
                        0
                    )
                ) {
                    error("无法为托管输入法授权录音")
                }
                current.timing.mark("preparePackage")
                // Resolves the launch activity's orientation and hands it to the host. The
                // continuation clears requested and reruns startIfReady, this time with
                // windowPrepared set, and this executor job ends without creating a session.
                if (!ime && !current.windowPrepared && onPrepareWindow != null) {
                    // Let the host prepare its window for the target orientation, then retry.
                    val packageManager = BlackBoxCore.getBPackageManager()
                    val launch =
                        current.initialIntent ?: packageManager.getLaunchIntentForPackage(
                            current.packageName,
                            0
                        ) ?: error("No sandbox launcher for ${current.packageName}")
                    val target = packageManager.resolveActivity(launch, PackageManager.GET_META_DATA, null, 0)
                        ?.activityInfo ?: error("Cannot resolve $launch")
                    main.post {
                        if (guest !== current || disposed) return@post
                        onPrepareWindow.invoke(target.screenOrientation) {
                            if (guest === current && !disposed && !current.windowPrepared) {
                                current.windowPrepared = true
                                current.requested = false
                                startIfReady()
                            }
                        }
                    }
                    return@execute
                }
                // Surface-output sessions send their output surface and a null host token;
                // embedded sessions send the host token and later get a SurfacePackage back.
                val created =
                    current.manage(
                        if (ime) "createIme"
                        else "create"
                    ) {
                        putString("package", current.packageName)
                        current.imeServiceClass?.let { putString("serviceClass", it) }
                        putInt("existingProcessId", current.existingProcessId)
                        current.parent?.let {
                            putBinder("parentOwner", it.observer.asBinder())
                        }
                        current.initialIntent?.let { putParcelable("intent", it) }
                        putBinder("hostToken", token)
                        if (usesSurface) putParcelable("outputSurface", outputSurface)
                        putInt("displayId", displayId)
                        putInt("width", width)
                        putInt("height", height)
                        putBoolean("imeFloating", current.imeFloating)
                        putBoolean(
                            "useBufferWindowComposition",
                            useBufferWindowComposition
                        )
                        putBinder("layerOutput", current.layerEndpoint)
                        putBoolean(
                            "restartPackageForProjection",
                            restartPackageForProjection && !ime
                        )
                        putParcelable("configuration", configuration)
                        putParcelable("pinState", current.pin)
                    }
                val session = IHostedSession.Stub.asInterface(requireNotNull(created.getBinder("session")))
                val surface =
                    if (usesSurface) null
                    else requireNotNull(
                        session.surfaceTransport.getParcelable<SurfaceControlViewHost.SurfacePackage>(
                            "surfacePackage"
                        )
                    )
                current.timing.mark("createSession")
                // The remaining setup must run on the UI thread because it changes the view.
                main.post {
                    // A stale result is discarded, and its SurfacePackage is released so it is not
                    // leaked.
                    if (guest !== current || disposed) {
                        surface?.release()
                        return@post
                    }
                    var attached = false
                    try {
                        // linkToDeath comes before the endpoint is stored; if the binder is
                        // already dead it throws, and the catch finishes the guest.
                        session.asBinder().linkToDeath(current.death, 0)
                        current.endpoint = session
                        current.processName = created.getString("processName")
                        if (!ime) {
                            // Uses the display id reported by the manager, falling back to the one
                            // requested.
                            activityInputDisplayId = created.getInt("displayId", displayId)
                        }
                        if (usesSurface) {
                            session.setOutputSurface(outputSurface?.takeIf(Surface::isValid))
                        }
                        if (ime) {
                            session.configureIme(
                                imeEditorGeneration,
                                imeInputType,
                                imeOptions
                            )
                            session.setImeVisible(current.imeVisible)
                        }
                        localFocus?.let { focused -> session.setLocalFocus(focused) }
                        // attached records that the view now holds the package, so a later failure
                        // does not release one still in use.
                        if (surface != null) {
                            setChildSurfacePackage(surface)
                            attached = true
                            embedding = HostedSurfaceHost(this, surface)
                        }
                        embedding?.dispatchInsets(this, outputRotation)
                        // The host's first committed frame marks hostFrameReady and tries focus
                        // transfer, which also waits for guestFrameReady.
                        viewTreeObserver.registerFrameCommitCallback {
                            main.post {
                                current.hostFrameReady = true
                                transferFocus(current)
                            }
                        }
                        invalidate()
                        resizeGuest()
                        // Activity guests report success at once; an IME reports it here only if
                        // its first frame has already arrived.
                        if (!ime || current.guestFrameReady) current.complete(null)
                        // The queue is copied and cleared before running, so a launch that adds to
                        // it cannot change the list being walked.
                        val launches = current.externalLaunches.toList()
                        current.externalLaunches.clear()
                        launches.forEach { it() }
                    } catch (error: Throwable) {
                        if (!attached) surface?.release()
                        finish(current, error.message ?: error.javaClass.simpleName)
                    }
                }
            }.onFailure { error ->
                main.post { finish(current, error.message ?: error.javaClass.simpleName) }
            }
        }
    }

    /**
     * For a guest that is not current: if it is an ancestor of the current guest, the whole chain
     * closes and onClosed reports the parent's exit; any other stale guest is ignored.
     */
    internal fun finish(run: Guest, error: String?, launch: Intent? = null) {
        if (guest !== run) {
            if (generateSequence(guest) { it.parent }.any { it === run }) {
                closeGuest()
                onClosed(error ?: "父应用进程已退出")
            }
            return
        }
        // Reports the error, or a default exit message, to ready; does nothing if ready was
        // already called.
        run.complete(error ?: "应用已退出")
        val parent = run.parent
        // A child returns to its parent: the parent becomes current again and the child is
        // released before the parent is checked.
        if (parent != null) {
            // Return to the parent session and hand it the child's result.
            guest = parent
            releaseGuest(run)
            // A dead parent is finished with the same error and launch, possibly walking further
            // up the chain.
            if (parent.hasExited()) {
                finish(parent, error, launch)
                return
            }
            // Kept on the parent so a death during the hop below still forwards the launch.
            parent.pendingReturnLaunch = launch
            // The parent's SurfacePackage is fetched on the executor because the transport call
            // blocks.
            management.execute {
                try {
                    val session = requireNotNull(parent.endpoint)
                    val surface =
                        requireNotNull(
                            session.surfaceTransport
                                .getParcelable<SurfaceControlViewHost.SurfacePackage>("surfacePackage")
                        )
                    main.post {
                        if (guest !== parent || disposed) {
                            surface.release()
                            return@post
                        }
                        // The parent may have died while the package was fetched; then the package
                        // is released and the parent finished.
                        if (parent.hasExited()) {
                            surface.release()
                            finish(parent, error, launch)
                            return@post
                        }
                        setChildSurfacePackage(surface)
                        embedding = HostedSurfaceHost(this, surface)
                        resizeGuest()
                        viewTreeObserver.registerFrameCommitCallback { main.post { transferActivityFocus(parent) } }
                        invalidate()
                        try {
                            // The pending launch goes first, then the child's result with the
                            // request id the parent used.
                            if (launch != null) session.launch(launch)
                            session.deliverActivityResult(
                                run.parentRequestId, run.taskResultCode, run.taskResult
                            )
                        } catch (deadObject: DeadObjectException) {
                            parent.processDead = true
                            finish(parent, deadObject.message ?: "应用进程已退出", launch)
                            return@post
                        } finally {
                            // Cleared in every case so a later death does not replay the launch.
                            parent.pendingReturnLaunch = null
                        }
                        if (error != null) {
                            Toast.makeText(leaseContext,"启动应用失败：$error", Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (error: Throwable) {
                    // A failed fetch finishes the parent with its pending launch, and marks the
                    // process dead when the binder was dead.
                    main.post {
                        if (guest === parent && !disposed) {
                            if (error is DeadObjectException) parent.processDead = true
                            finish(parent, error.message ?: error.javaClass.simpleName, parent.pendingReturnLaunch)
                        }
                    }
                }
            }
            return
        }
        // A dead root guest with a launch to forward is reopened with its pin and a no-op
        // callback, since its ready callback has already fired.
        if (launch != null && run.hasExited() && run.canRestartAsRoot()) {
            open(launch, run.pin) {}
            return
        }
        closeGuest()
        onClosed(error)
    }

    /**
     * Returns null without a session; a DeadObjectException finishes the guest that was current
     * when the call started and also gives null.
     */
    private fun <T> withSession(action: (IHostedSession) -> T): T? {
        val current = guest ?: return null
        val session = current.endpoint ?: return null
        return try {
            action(session)
        } catch (_: DeadObjectException) {
            finish(current, "应用进程已退出")
            null
        }
    }

    /**
     * The order is complete, unbind, close layers, unlink death, then notify the manager; close is
     * sent only if a create was ever requested, and its failure is only logged.
     */
    private fun releaseGuest(run: Guest) {
        run.complete("托管会话已关闭")
        run.unbindForeground()
        run.closeRenderedLayers()
        run.endpoint?.asBinder()?.unlinkToDeath(run.death, 0)
        if (run.requested) {
            management.execute {
                runCatching { run.manage("close") }
                    .onFailure { Log.w("HostedSurfaceView", "Hosted owner already closed", it) }
            }
        }
    }


    /**
     * Runs once per activity guest, and only after both the guest and the host frames are ready
     * and while the guest is still current.
     */
    internal fun transferFocus(run: Guest) {
        if (run.imeServiceClass != null || guest !== run || disposed || run.focusTransferred ||
            !run.guestFrameReady || !run.hostFrameReady
        ) {
            return
        }
        run.focusTransferred = true
        run.timing.mark("framesReady")
        fun transfer() {
            if (guest !== run || disposed) return
            if (isFocused) clearFocus()
            requestFocus()
            transferActivityFocus(run)
        }
        // On API 33 and above, focus moves only after an empty transaction has been committed;
        // below that it moves at once.
        if (Build.VERSION.SDK_INT >= 33) {
            // Wait until an empty transaction has committed before moving focus.
            SurfaceControl.Transaction().use { transaction ->
                transaction.addTransactionCommittedListener(
                    context.mainExecutor
                ) {
                    main.post(::transfer)
                }
                transaction.apply()
            }
        } else {
            transfer()
        }
    }

    /**
     * Grants embedded window focus to the guest's activity on API 30 and above, for activity
     * guests with no local focus override, after the first transfer.
     */
    internal fun transferActivityFocus(run: Guest) {
        if (Build.VERSION.SDK_INT < 30 || run.imeServiceClass != null || localFocus != null) return
        if (!run.focusTransferred || guest !== run || disposed) return
        val session = run.endpoint ?: return
        management.execute {
            try {
                val focus = session.focusTarget
                main.post {
                    if (guest !== run || disposed) return@post
                    if (localFocus != null) return@post
                    try {
                        // Prefers the parcelable inputTransferToken and falls back to the binder
                        // inputToken; with neither, nothing is granted.
                        val token = focus.getParcelable<Parcelable>("inputTransferToken")
                            ?: focus.getBinder("inputToken") ?: return@post
                        // Looks up the view root's window session and window through
                        // HostedPlatform, then picks the three-argument grantEmbeddedWindowFocus
                        // whose token parameter accepts this token's type.
                        val viewRoot = HostedPlatform.method(View::class.java, "getViewRootImpl")
                            .invoke(this)
                            ?: return@post
                        val windowSession = HostedPlatform.field(viewRoot.javaClass, "mWindowSession")
                            .get(viewRoot)!!
                        val window = HostedPlatform.field(viewRoot.javaClass, "mWindow")
                            .get(viewRoot)
                        val grant = windowSession.javaClass.methods.first {
                            it.name == "grantEmbeddedWindowFocus" &&
                                it.parameterCount == 3 &&
                                it.parameterTypes[1].isInstance(token)
                        }
                        // A new token first revokes the previous one and then is granted; the same
                        // token is granted again only while the host window has focus.
                        val previous = activityFocusToken
                        if (previous != token || hasWindowFocus()) {
                            if (previous != null && previous != token) {
                                grant.invoke(windowSession, window, previous, false)
                            }
                            activityFocusToken = token
                            grant.invoke(windowSession, window, token, true)
                        }
                    } catch (error: Exception) {
                        Log.e("HostedSurfaceView", "Cannot focus foreground Activity", error)
                    }
                }
            } catch (error: Exception) {
                Log.e("HostedSurfaceView", "Cannot obtain foreground focus target", error)
            }
        }
    }

    /**
     * The executor is shared by every HostedSurfaceView, so all blocking manager and session calls
     * run one at a time in the order submitted.
     */
    companion object {
        private val management: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
