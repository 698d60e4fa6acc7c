/*
 * Runs an InputMethodService inside this process and draws its windows through a HostedImeWindow
 * bound to a supplied Surface. It reports the service's edits, key results, show and hide requests
 * and window bounds to an IHostedSessionObserver. Construction creates the service and initializes
 * it by reflection with a proxy for the privileged operations. A post to the root view then
 * creates a session, binds and starts input, and applies the requested visibility. Edits go
 * through a HostedImeConnection tagged with the current editor generation, and configureEditor
 * swaps in a fresh connection. Flags such as closed, started and visible are shared by the
 * methods, and bounds reports are coalesced into one pending post.
 */
package top.drararen.blackbox.app.hosted

import android.app.Application
import android.app.Dialog
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.Region
import android.graphics.RegionIterator
import android.inputmethodservice.InputMethodService
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import android.os.ResultReceiver
import android.os.SystemClock
import android.text.InputType
import android.text.Selection
import android.text.method.TextKeyListener
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodSession
import android.widget.TextView
import java.lang.reflect.Proxy
import java.util.ArrayList
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.BActivityThread

/**
 * Owns one hosted IME service for its whole lifetime. Several public methods return early once
 * close() has run, and floating is only forwarded to HostedImePreferences.prepareService.
 */
class HostedImeSession(
    width: Int,
    height: Int,
    viewport: Configuration,
    surface: Surface,
    serviceInfo: ServiceInfo,
    private val observer: IHostedSessionObserver,
    floating: Boolean,
) {
    /**
     * Property initializers run in declaration order, so the window must exist before the service,
     * which is created on window.display.
     */
    private val window = HostedImeWindow(BlackBoxCore.getContext(), width, height, viewport, surface)
    /**
     * Assigned inside the createService factory callback; resize reads it, and it would throw
     * UninitializedPropertyAccessException if that callback never ran.
     */
    private lateinit var serviceContext: HostedImeContext
    /**
     * Fails construction if createService returns null or if the created service is not an
     * InputMethodService, naming the service class in the message.
     */
    private val service: InputMethodService = checkNotNull(
        requireNotNull(
            BActivityThread.currentActivityThread()
                .createService(serviceInfo, Binder(), window.display) { context ->
                    HostedImeContext(context, viewport).also { serviceContext = it }.also {
                        HostedImePreferences.prepareService(it, floating)
                    }
                }
        ) as? InputMethodService
    ) { "${serviceInfo.name} is not an InputMethodService" }
    private val input = HostedInput(window)
    /**
     * Starting editor state: plain text, no extract UI and an empty selection at 0.
     * configureEditor overwrites inputType and imeOptions later.
     */
    private val editor = EditorInfo().apply {
        packageName = BlackBoxCore.getHostPkg()
        inputType = InputType.TYPE_CLASS_TEXT
        imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_NONE
        initialSelStart = 0
        initialSelEnd = 0
    }
    /**
     * Holds the Editable that reportSelection reads; the observer-facing connection wraps it and
     * is rebuilt together with it.
     */
    private var localConnection = createLocalConnection()
    private var connection = createConnection()
    private val inputMethod: InputMethod = service.onCreateInputMethodInterface()
    private var inputSession: InputMethodSession? = null
    /**
     * Last selection and composing range sent to the session, with -1 meaning no composing span.
     * reportSelection passes these as the old values to updateSelection.
     */
    private var selectionStart = 0
    private var selectionEnd = 0
    private var composingStart = -1
    private var composingEnd = -1
    /**
     * Stamps each edit and key result so that callbacks from an earlier editor can be told apart
     * after configureEditor.
     */
    private var editorGeneration = 0L
    private var hardwareKeySequence = 0
    private val selectionUpdate = Runnable { reportSelection() }
    /**
     * Clears the flag before reporting, so a windowsChanged call made while the report runs can
     * schedule another pass.
     */
    private val updateBounds = Runnable {
        boundsUpdateScheduled = false
        reportInputBounds()
    }
    private var boundsUpdateScheduled = false
    private var lastBounds = ""
    private var started = false
    private var visible = false
    /**
     * Defaults to shown, so the IME appears as soon as the deferred start completes unless
     * setVisible(false) ran first.
     */
    private var requestedVisible = true
    private var readyReported = false
    private var closed = false
    /**
     * True only while resize applies a configuration change; the proxy then drops hide and show
     * requests that the service makes as a side effect.
     */
    private var configuring = false
    /**
     * Copy of the service's configuration, compared against each new viewport in resize to detect
     * real changes.
     */
    private val configuration = Configuration(service.resources.configuration)

    private val displayId: Int
        get() = window.display.displayId

    init {
        // Attach the IME dialog to a window manager bound to the hosted display.
        val windowType = window.windowType
        // Display context used directly before R and as the base for window contexts on R.
        val baseContext = BlackBoxCore.getContext().createDisplayContext(window.display)
        val context = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                BlackBoxCore.getContext().createWindowContext(window.display, windowType, null)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                baseContext.createWindowContext(windowType, null)
            else -> baseContext
        }
        val manager = requireNotNull(context.getSystemService(WindowManager::class.java))
        // Gives the IME dialog's window a window manager tied to the hosted display instead of the
        // default one.
        service.window.window.setWindowManager(
            manager, null, "Hosted IME", false
        )
        // Dialog keeps its own private window manager reference, so it is set to the same manager;
        // otherwise the dialog would add its window through the old one.
        HostedPlatform.field(Dialog::class.java, "mWindowManager")
            .set(service.window, service.window.window.windowManager)
        service.window.window.setType(windowType)
        // Startup is deferred to the root view's thread; close() may already have run by then,
        // hence the check.
        window.root.post {
            if (closed) {
                return@post
            }
            runCatching {
                installPrivilegedOperations()
                // The session callback may arrive before or after started is set, so reportReady
                // is called from both places and fires once both conditions hold.
                inputMethod.createSession { session ->
                    inputSession = session
                    reportReady()
                }
                inputMethod.bindInput(InputBinding(connection, Binder(), Process.myUid(), Process.myPid()))
                // Reads the connection and editor at post time, so a configureEditor call made
                // before this point is already reflected.
                inputMethod.startInput(connection, editor)
                started = true
                setVisible(requestedVisible)
                reportReady()
            }.onFailure { error ->
                Log.e("ArctrlHosted", "Cannot start hosted IME", error)
                // Any startup failure, including the IllegalStateException from
                // installPrivilegedOperations, is reported to the observer before the session
                // tears itself down.
                observer.onClosed(error.toString())
                close()
            }
        }
    }

    /**
     * Returns a copy so callers cannot mutate the tracked configuration.
     */
    fun processViewport(): Configuration = Configuration(configuration)

    fun resize(width: Int, height: Int, viewport: Configuration) {
        if (closed) {
            return
        }
        val hostedViewport = HostedPlatform.viewport(viewport, width, height)
        window.resize(width, height, hostedViewport)
        // A window resize alone does not reconfigure the service; only a nonzero diff against the
        // stored configuration does.
        if (configuration.diff(hostedViewport) != 0) {
            configuration.setTo(hostedViewport)
            // Captured before the change because the service may request hiding during
            // onConfigurationChanged; the request is reapplied afterwards.
            val wasVisible = requestedVisible
            configuring = true
            try {
                serviceContext.configure(hostedViewport)
                HostedPlatform.configureProcess(hostedViewport)
                service.onConfigurationChanged(hostedViewport)
            } finally {
                configuring = false
            }
            // Reapplies the requested visibility only once input has started, since
            // applyVisibility needs a running input method.
            if (started) applyVisibility(wasVisible)
        }
        windowsChanged()
    }

    @Suppress("UNCHECKED_CAST")
    private fun complete(arguments: Array<Any?>?, value: Any?) {
        arguments?.filterIsInstance<CompletableFuture<Any?>>()?.forEach { it.complete(value) }
    }

    private fun installPrivilegedOperations() {
        runCatching {
            val privilegedType =
                Class.forName("com.android.internal.inputmethod.IInputMethodPrivilegedOperations")
            // Returned from asBinder so the framework sees a stable binder for the proxy.
            val operationsBinder = Binder()
            // Stand-in for the system's privileged operations; futures passed by the framework are completed here.
            val operations = Proxy.newProxyInstance(
                privilegedType.classLoader,
                arrayOf(privilegedType),
            ) { proxy, method, args ->
                when (method.name) {
                    "asBinder" -> operationsBinder
                    "hideMySoftInput" -> {
                        // Hide and show requests reach the observer only outside a configuration
                        // change; their futures are completed in both cases so callers waiting on
                        // them do not block.
                        if (!configuring) {
                            observer.onImeEvent("requestHide", "", 0, 0)
                        }
                        complete(args, null)
                        null
                    }
                    "showMySoftInput" -> {
                        if (!configuring) {
                            observer.onImeEvent("requestShow", "", 0, 0)
                        }
                        complete(args, null)
                        null
                    }
                    "shouldOfferSwitchingToNextInputMethod",
                    "switchToNextInputMethod",
                    "switchToPreviousInputMethod" -> {
                        // Switching between input methods is never offered; both the return value
                        // and any future report false.
                        complete(args, false)
                        false
                    }
                    "equals" -> proxy === args?.firstOrNull()
                    "hashCode" -> System.identityHashCode(proxy)
                    "toString" -> "HostedImePrivilegedOperations"
                    else -> {
                        // Every other operation answers null and completes any future argument
                        // with null.
                        complete(args, null)
                        null
                    }
                }
            }
            // The presence of InitParams selects the parameter-object form of initializeInternal;
            // when the class or method is missing, the version-based branches below are tried.
            val paramsType = runCatching {
                Class.forName("com.android.internal.inputmethod.IInputMethod\$InitParams")
            }.getOrNull()
            val initializeQuietly = paramsType?.let {
                runCatching {
                    HostedPlatform.method(inputMethod::class.java, "initializeInternal", it)
                }.getOrNull()
            }
            if (initializeQuietly != null) {
                val initParamsType = requireNotNull(paramsType)
                // Builds InitParams by reflection and fills the token, the operations proxy and
                // zero navigation bar flags before invoking initializeInternal.
                val params = initParamsType.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
                HostedPlatform.field(initParamsType, "token").set(params, window.token)
                HostedPlatform.field(initParamsType, "privilegedOperations").set(params, operations)
                HostedPlatform.field(initParamsType, "navigationBarFlags").setInt(params, 0)
                initializeQuietly.invoke(inputMethod, params)
            } else if (Build.VERSION.SDK_INT <= 30) {
                HostedPlatform.method(inputMethod::class.java, "initializeInternal", IBinder::class.java, Int::class.javaPrimitiveType!!, privilegedType)
                    .invoke(inputMethod, window.token, displayId, operations)
            } else if (Build.VERSION.SDK_INT <= 32) {
                HostedPlatform.method(inputMethod::class.java, "initializeInternal", IBinder::class.java, Int::class.javaPrimitiveType!!, privilegedType, Int::class.javaPrimitiveType!!)
                    .invoke(inputMethod, window.token, displayId, operations, 0)
            } else {
                // Later signatures drop the display id and take (token, operations, int, boolean,
                // int), passed as 0, false and 0.
                HostedPlatform.method(
                    inputMethod::class.java,
                    "initializeInternal",
                    IBinder::class.java,
                    privilegedType,
                    Int::class.javaPrimitiveType!!,
                    Boolean::class.javaPrimitiveType!!,
                    Int::class.javaPrimitiveType!!,
                ).invoke(inputMethod, window.token, operations, 0, false, 0)
            }
        }.getOrElse { throw IllegalStateException("Cannot initialize hosted IME framework", it) }
    }

    private fun applyVisibility(show: Boolean) {
        val methodName = if (show) "showSoftInputWithToken" else "hideSoftInputWithToken"
        // The ImeTracker token class only exists on newer platforms; both token-based overloads
        // are looked up only when it is present.
        val tokenType = runCatching { Class.forName("android.view.inputmethod.ImeTracker\$Token") }.getOrNull()
        val tokenMethodWithFlags = tokenType?.let {
            runCatching { HostedPlatform.method(inputMethod::class.java, methodName, Int::class.javaPrimitiveType!!, ResultReceiver::class.java, IBinder::class.java, it) }.getOrNull()
        }
        val tokenMethod = tokenType?.let {
            runCatching { HostedPlatform.method(inputMethod::class.java, methodName, it) }.getOrNull()
        }
        // Pick the soft input entry point that matches the running platform version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (show) {
                inputMethod.showSoftInput(InputMethod.SHOW_EXPLICIT, null)
            } else {
                inputMethod.hideSoftInput(0, null)
            }
        } else when {
            // Prefers the single-token overload, passing a null token, then the four-argument one,
            // and otherwise the older (flags, receiver, binder) form.
            tokenMethod != null -> tokenMethod.invoke(inputMethod, null)
            tokenMethodWithFlags != null -> tokenMethodWithFlags.invoke(
                inputMethod,
                if (show) InputMethod.SHOW_EXPLICIT else 0,
                null,
                Binder(),
                null,
            )
            else -> HostedPlatform.method(
                inputMethod::class.java,
                methodName,
                Int::class.javaPrimitiveType!!,
                ResultReceiver::class.java,
                IBinder::class.java,
            ).invoke(
                inputMethod,
                if (show) InputMethod.SHOW_EXPLICIT else 0,
                null,
                Binder(),
            )
        }
        // Recorded only after the call succeeds; a reflective failure leaves visible unchanged and
        // propagates to the caller.
        visible = show
        // Showing or hiding changes the IME windows, so bounds are recomputed.
        windowsChanged()
    }

    /**
     * A full-editor BaseInputConnection keeps its own Editable on the root view, which tracks text
     * and selection for reportSelection.
     */
    private fun createLocalConnection() = object : BaseInputConnection(window.root, true) {
        override fun beginBatchEdit() = true

        // Reports that no batch is still open after each end call.
        override fun endBatchEdit() = false

        override fun performEditorAction(editorAction: Int) = true

        // Applies key events to the local Editable through the standard text key listener and
        // reports every event as consumed, including those with no editable.
        override fun sendKeyEvent(event: KeyEvent): Boolean {
            editable?.let {
                val listener = TextKeyListener.getInstance()
                when (event.action) {
                    KeyEvent.ACTION_DOWN ->
                        listener.onKeyDown(window.root, it, event.keyCode, event)
                    KeyEvent.ACTION_UP ->
                        listener.onKeyUp(window.root, it, event.keyCode, event)
                }
            }
            return true
        }
    }

    private fun createConnection(): HostedImeConnection {
        // Captured once, so edits arriving through an old connection keep reporting the generation
        // it was built for.
        val generation = editorGeneration
        return HostedImeConnection(
            localConnection,
            { operation, text, cursor, end ->
                if (Log.isLoggable("ArctrlHostedIme", Log.DEBUG)) {
                    val started = SystemClock.elapsedRealtimeNanos()
                    val accepted = observer.onImeEdit(generation, operation, text, cursor, end)
                    Log.d(
                        "ArctrlHostedIme",
                        "editor call operation=$operation accepted=$accepted elapsedUs=" +
                            (SystemClock.elapsedRealtimeNanos() - started) / 1_000,
                    )
                    accepted
                } else {
                    observer.onImeEdit(generation, operation, text, cursor, end)
                }
            },
            { scheduleSelectionUpdate() },
        )
    }

    fun configureEditor(generation: Long, inputType: Int, imeOptions: Int) {
        if (closed) {
            return
        }
        editorGeneration = generation
        editor.inputType = inputType
        // Extract UI and fullscreen are always suppressed, whatever options the caller passes.
        editor.imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
        // The old connection is closed first so it stops forwarding edits under the previous
        // generation.
        connection.closeConnection()
        // Drops a pending selection report that would read the replaced editable.
        window.root.removeCallbacks(selectionUpdate)
        localConnection = createLocalConnection()
        connection = createConnection()
        // The new editable starts empty, so the tracked selection resets to 0 and the composing
        // span to none.
        selectionStart = 0
        selectionEnd = 0
        composingStart = -1
        composingEnd = -1
        // Before startup only the fields change; the deferred start in init then uses the new
        // editor and connection.
        if (started) {
            inputMethod.restartInput(connection, editor)
        }
    }

    fun setVisible(visible: Boolean) {
        if (closed) {
            return
        }
        // The request is stored even before startup and applied once input starts; after startup
        // the IME is touched only when the state actually changes.
        requestedVisible = visible
        if (started && this.visible != visible) {
            applyVisibility(visible)
        }
    }

    fun back() {
        input.back {}
    }

    fun commitText(text: String) {
        input.commitText(text)
    }

    /**
     * Touches can open or move IME windows, so bounds are rechecked after each motion.
     */
    fun dispatchMotion(event: MotionEvent) {
        input.motion(event)
        windowsChanged()
    }

    fun dispatchKey(event: KeyEvent) {
        if (closed) {
            return
        }
        val generation = editorGeneration
        val session = inputSession
        // Without a session yet, the key is reported as unhandled right away so the caller is not
        // left waiting.
        if (session == null) {
            observer.onImeKeyResult(generation, event, false)
            return
        }
        // Gives each hardware key a fresh sequence number for the session call and for the debug
        // log pairing.
        val sequence = ++hardwareKeySequence
        if (Log.isLoggable("ArctrlHostedIme", Log.DEBUG)) {
            Log.d("ArctrlHostedIme", "hardware dispatch sequence=$sequence generation=$generation")
        }
        session.dispatchKeyEvent(sequence, event) { _, handled ->
            if (Log.isLoggable("ArctrlHostedIme", Log.DEBUG)) {
                Log.d("ArctrlHostedIme", "hardware result sequence=$sequence handled=$handled")
            }
            // Results are dropped after close or when the editor was reconfigured while the key
            // was in flight.
            if (!closed && generation == editorGeneration) {
                observer.onImeKeyResult(generation, event, handled)
            }
        }
    }

    fun setOutputSurface(surface: Surface?) {
        if (closed) {
            // After close nothing else takes the surface, so it is released here.
            surface?.release()
            return
        }
        window.setSurface(surface)
    }

    fun setLocalFocus(focused: Boolean) {
        input.setFocus(focused)
    }

    /**
     * After close an empty Bundle is returned instead of the window's transport data.
     */
    fun surfaceTransport(): Bundle =
        if (closed) Bundle() else window.surfaceTransport()

    fun externalActivityStarted() {
        observer.onImeEvent("externalActivityStarted", "", 0, 0)
    }

    fun windowsChanged() {
        // Coalesces calls: at most one bounds report is posted at a time.
        if (closed || boundsUpdateScheduled) {
            return
        }
        boundsUpdateScheduled = true
        window.root.post(updateBounds)
    }

    private fun reportInputBounds() {
        if (closed) {
            return
        }
        // The region stays empty while hidden, so a hidden IME reports no touchable area.
        val traversable = Region()
        if (visible) {
            window.views()
                .filter { it !== window.root && it.isShown }
                .forEach { view ->
                    val suppressesInput =
                        (view.layoutParams
                            ?.let { it as? WindowManager.LayoutParams }
                            ?.flags
                            ?.and(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) ?: 0) != 0
                    // Views flagged FLAG_NOT_TOUCHABLE are left out of the union; the root view
                    // itself is always skipped.
                    if (!suppressesInput) {
                        traversable.op(window.touchRegion(view), Region.Op.UNION)
                    }
                }
        }
        val rect = Rect()
        val rects = ArrayList<String>()
        val iterator = RegionIterator(traversable)
        while (iterator.next(rect)) {
            // Each rectangle is encoded as left,top,width,height and joined with semicolons; for
            // example, a rect (0,1500)-(1080,2400) becomes "0,1500,1080,900".
            rects.add("${rect.left},${rect.top},${rect.width()},${rect.height()}")
        }
        val value = rects.joinToString(";")
        // Events are sent only when the encoded bounds differ from the last report, and both the
        // bounds and the inset event are skipped when nothing changed.
        if (value != lastBounds) {
            lastBounds = value
            if (Log.isLoggable("ArctrlHosted", Log.DEBUG)) {
                val serviceConfiguration = service.resources.configuration
                val applicationConfiguration = service.application.resources.configuration
                val hierarchy = window.views().joinToString("\n") { dump(it) }
                Log.d(
                    "ArctrlHosted",
                    "IME windows $value service=$serviceConfiguration application=$applicationConfiguration\n$hierarchy",
                )
            }
            observer.onImeEvent("windowBounds", value, 0, 0)
            // Full-width areas touching the bottom edge count as the keyboard inset.
            var keyboardHeight = 0
            val insetIterator = RegionIterator(traversable)
            while (insetIterator.next(rect)) {
                // Full-width rectangles reaching the bottom count as keyboard; with a root 2400
                // tall and a rect top of 1500, the inset is 2400 - 1500 = 900, and the largest
                // such value wins.
                if (rect.left <= 0 && rect.right >= window.root.width && rect.bottom >= window.root.height) {
                    keyboardHeight = max(keyboardHeight, window.root.height - rect.top)
                }
            }
            observer.onImeEvent("keyboardInset", "", keyboardHeight, window.root.height)
        }
        // Runs on every pass, even when the bounds did not change.
        input.updateFocus()
    }

    private fun dump(root: View): String = buildString {
        fun walk(view: View, depth: Int) {
            // Depth over 30 or output over 100,000 characters stops the walk, keeping deep or
            // large hierarchies from producing huge logs.
            if (depth > 30 || length > 100_000) {
                return
            }
            append(" ".repeat(depth))
            append(view.javaClass.simpleName)
            append(" size=${view.width}x${view.height}")
            val screenOrigin = IntArray(2)
            view.getLocationOnScreen(screenOrigin)
            append(" at=${screenOrigin[0]},${screenOrigin[1]}")
            append(" visibility=${view.visibility}")
            append(" shown=${view.isShown}")
            append(" alpha=${view.alpha}\n")
            // Window-level details are printed only for each top-level view.
            if (depth == 0) {
                append(" hostedBounds=${window.bounds(view)}")
                append(" touchRegion=${window.touchRegion(view)}")
                append(" params=${view.layoutParams}\n")
            }
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) {
                    walk(view.getChildAt(index), depth + 1)
                }
            }
        }
        walk(root, 0)
    }

    /**
     * Returns a snapshot for diagnostics: state, visible views and labeled or clickable controls,
     * plus an optional hierarchy dump.
     */
    fun inspect(includeHierarchy: Boolean): Bundle {
        val info = Bundle()
        info.putString("kind", "hosted-ime")
        info.putString("service", service.javaClass.name)
        info.putString("processName", Application.getProcessName())
        info.putBoolean("visible", visible)
        info.putInt("width", window.root.width)
        info.putInt("height", window.root.height)
        info.putString("bounds", lastBounds)
        info.putInt("displayId", displayId)
        val controls = ArrayList<Bundle>()
        val views = ArrayList<Bundle>()
        window.views().forEach { collect(views, controls, it) }
        info.putParcelableArrayList("controls", controls)
        info.putParcelableArrayList("views", views)
        if (includeHierarchy) {
            val displayId = displayId
            val serviceConfiguration = service.resources.configuration
            val hierarchy = window.views().joinToString("\n") { dump(it) }
            info.putString("tree", "display=$displayId config=$serviceConfiguration\n$hierarchy")
        }
        return info
    }

    private fun collect(views: ArrayList<Bundle>, controls: ArrayList<Bundle>, view: View) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!view.isShown) {
            return
        }
        val description = view.contentDescription?.toString().orEmpty()
        // The label prefers the content description and falls back to a TextView's text.
        val label = description.ifEmpty { (view as? TextView)?.text?.toString().orEmpty() }
        val bounds = window.bounds(view)
        if (!bounds.isEmpty) {
            views += Bundle().apply {
                putString("className", view.javaClass.name)
                putParcelable("bounds", bounds)
            }
        }
        // A view is listed as a control when it is clickable or labeled, and only when it has
        // nonempty bounds.
        if ((view.isClickable || label.isNotEmpty()) && !bounds.isEmpty) {
            controls += Bundle().apply {
                putString("label", label)
                putString("className", view.javaClass.name)
                putParcelable("bounds", bounds)
            }
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                collect(views, controls, view.getChildAt(index))
            }
        }
    }

    private fun scheduleSelectionUpdate() {
        // Remove-then-post collapses bursts of selection changes into a single report on the next
        // loop pass.
        window.root.removeCallbacks(selectionUpdate)
        window.root.post(selectionUpdate)
    }

    private fun reportSelection() {
        if (closed) {
            return
        }
        val session = inputSession ?: return
        val editable = localConnection.editable ?: return
        val start = Selection.getSelectionStart(editable)
        val end = Selection.getSelectionEnd(editable)
        val composingStart = BaseInputConnection.getComposingSpanStart(editable)
        val composingEnd = BaseInputConnection.getComposingSpanEnd(editable)
        // Nothing is sent when the selection and composing span match the last report.
        if ((start == selectionStart &&
                end == selectionEnd &&
                composingStart == this.composingStart &&
                composingEnd == this.composingEnd)
        ) {
            return
        }
        val oldStart = selectionStart
        val oldEnd = selectionEnd
        selectionStart = start
        selectionEnd = end
        this.composingStart = composingStart
        this.composingEnd = composingEnd
        // Sends the previous and new ranges together, as updateSelection expects both.
        session.updateSelection(oldStart, oldEnd, start, end, composingStart, composingEnd)
    }

    private fun reportReady() {
        // Fires onSurfaceReady at most once, and only after input has started and a session
        // exists.
        if (!closed && started && inputSession != null && !readyReported) {
            readyReported = true
            observer.onSurfaceReady()
        }
    }

    fun close() {
        if (closed) {
            return
        }
        // Hides before closed is set, because setVisible returns early once the session is closed.
        runCatching { setVisible(false) }
        closed = true
        window.root.removeCallbacks(selectionUpdate)
        window.root.removeCallbacks(updateBounds)
        // Each teardown step is isolated so one failure does not skip the rest, and the window is
        // released last.
        runCatching { connection.closeConnection() }
        runCatching { inputSession?.finishInput() }
        inputSession = null
        runCatching { inputMethod.unbindInput() }
        runCatching { service.onDestroy() }
        window.release()
    }
}
