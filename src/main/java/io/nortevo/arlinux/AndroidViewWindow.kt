/*
 * Bridges an Android view into a window of a native desktop reached over a socket. Native code
 * calls back through onNativeEvent and onNativeActiveMenu, and both post their work to the
 * main-thread handler. There, size requests are debounced into resizeTask, and pointer, touch and
 * key events are rebuilt as Android MotionEvents and KeyEvents. resize creates the content from
 * the Factory on the first usable size, then either hands it the native surface directly or shows
 * it in a Presentation on a virtual display backed by that surface. A rotation chosen from the
 * requested activity orientation is kept in inputTransform so that input coordinates follow the
 * rotated buffer, and close tears everything down once before running onClose.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.app.Presentation
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import java.lang.reflect.Method
import java.util.TreeMap
import kotlin.math.max

/**
 * The constructor opens the native window at once. By default directOutput is on only for API
 * level 29, and it is switched off for good when a content asks for a virtual display.
 */
class AndroidViewWindow(
    private val activity: Activity,
    socket: String,
    private val title: String,
    private val appId: String,
    private val factory: Factory,
    private val onClose: Runnable,
    initialDensityDpi: Int = 160,
    initialWidth: Int = 1200,
    initialHeight: Int = 800,
    private var directOutput: Boolean = Build.VERSION.SDK_INT == 29,
    acceptsKeyboardFocus: Boolean = true,
    private val desktopLayer: Boolean = false,
) : AutoCloseable {
    /**
     * Called from resize with a context that carries the window density on the direct-output path,
     * or with the presentation's context on the virtual-display path.
     */
    fun interface Factory {
        fun create(displayContext: Context): Content
    }

    /**
     * Native callbacks post their work here, so the state they touch changes on the main thread;
     * the delayed resize and key-repeat tasks also run here.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Handle passed to every native call; close resets it to 0.
     */
    private var nativeHandle = nativeOpen(
        socket,
        title,
        appId,
        initialWidth,
        initialHeight,
        acceptsKeyboardFocus,
        desktopLayer,
    )

    /**
     * A zero handle means the native window could not be opened, so construction throws
     * IllegalStateException before the fields declared below are initialized.
     */
    init {
        check(nativeHandle != 0L) { "Cannot connect to the desktop" }
    }

    /**
     * Native buffer surface currently in use. It is kept while the buffer size and rotation stay
     * the same, and released when it is replaced or on close.
     */
    private var surface: Surface? = null
    private var content: Content? = null
    private var closed = false
    private var focused = false
    private var hostFocused = true
    /**
     * Size last applied by resize, in window coordinates before any rotation.
     */
    private var width = 0
    private var height = 0
    /**
     * Latest size reported by the native side, which resizeTask applies after the debounce.
     */
    private var requestedWidth = 0
    private var requestedHeight = 0
    private var fullscreen = false
    private var requestedFullscreen = false
    /**
     * Set while a resizeTask is posted, so a burst of size, fullscreen or policy changes schedules
     * only one task.
     */
    private var resizeQueued = false
    private var activityOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    /**
     * 1 for landscape, 2 for portrait and 0 for no preference, as computed in requestWindowPolicy.
     */
    private var activityAxis = 0
    /**
     * Forces the next resizeTask to rebuild even when the size is unchanged, because a new
     * orientation or fullscreen state can change the rotation.
     */
    private var policyResize = false
    /**
     * Size and rotation of the allocated buffer, which resize compares to decide whether a new
     * surface is needed.
     */
    private var bufferWidth = 0
    private var bufferHeight = 0
    private var bufferTransform = 0
    /**
     * Last pointer position from the native side, in window coordinates; scroll and hover-exit
     * events reuse it because they carry no position of their own.
     */
    private var pointerX = 0f
    private var pointerY = 0f
    /**
     * Down time for mouse MotionEvents, renewed on each button press.
     */
    private var pointerDown = 0L
    /**
     * MotionEvent button bits currently held; changedButton is the button whose press or release
     * is being sent.
     */
    private var buttons = 0
    private var changedButton = 0
    /**
     * Active touch points by id. The sorted keys give the pointer index order inside each touch
     * MotionEvent.
     */
    private val touches = TreeMap<Int, MotionEvent.PointerCoords>()

    // Without direct output, the content renders into a virtual display whose
    // surface is the native window buffer. Direct output renders straight into
    // the native surface.
    private var display: VirtualDisplay? = null
    private var presentation: Presentation? = null
    private var accessibility: AtspiBridge? = null
    /**
     * Density used for the virtual display and for the configuration of direct-output content.
     */
    private var densityDpi = initialDensityDpi
    /**
     * Maps window coordinates into buffer coordinates and is the identity when there is no
     * rotation. resize assigns a fresh matrix rather than changing the old one, and the volatile
     * field makes the new reference visible to readers on other threads.
     */
    @Volatile
    private var inputTransform = Matrix()
    // Directory that holds the desktop socket.
    private val runtime: String = socket.substringBeforeLast('/')
    /**
     * Down time shared by a key's press, its repeats and its release, taken from the latest press.
     */
    private var keyDownTime = 0L
    /**
     * Repeats per second, with the delay before the first repeat in milliseconds on the next
     * field; native event 9 replaces both defaults.
     */
    private var repeatRate = 25
    private var repeatDelay = 600
    /**
     * Scan code of the key being auto-repeated, or -1 when none; the fields below hold the values
     * to resend.
     */
    private var repeatScan = -1
    private var repeatCodepoint = 0
    private var repeatModifiers = 0
    private var repeatKeysym = 0
    private var repeatCount = 0
    /**
     * Maps the scan code of each key currently down to its codepoint and keysym. Stray releases
     * are ignored through it, and cancelInput uses it to release held keys.
     */
    private val pressedKeys = mutableMapOf<Int, Pair<Int, Int>>()
    /**
     * Last menu address from the native side, handed to new content in desktop-layer mode.
     */
    private var activeMenu: DbusAppMenus.Address? = null

    // Content shown in the window. The forward methods return true when the
    // content consumed the input.
    interface Content {
        /**
         * Root view. It is shown in the presentation on the virtual-display path and read for its
         * configuration after each resize.
         */
        fun view(): View

        /**
         * Called by close, or by resize when a direct-output content turns out to need a virtual
         * display.
         */
        fun destroy()

        // Surface for direct output rendering.
        fun setOutputSurface(surface: Surface?, width: Int, height: Int)

        // Whether the content must be shown through a virtual display instead
        // of direct output.
        fun requiresVirtualDisplay(): Boolean = false

        /**
         * -1 means none; systemInputDisplay also returns -1 when there is no content.
         */
        fun systemInputDisplay(): Int = -1

        fun accessibility(windowName: String): AccessibilityTree =
            LocalAccessibility(view())

        // Desired buffer size for the requested window size.
        fun bufferSize(width: Int, height: Int): Point =
            Point(width, height)

        /**
         * Called on the direct-output path before setOutputSurface, with the unrotated window
         * size.
         */
        fun windowSizeChanged(width: Int, height: Int) {}

        /**
         * Receives isFocused, so it is true only while both desktop and host focus are held.
         */
        fun setLocalFocus(focused: Boolean) {}

        fun fullscreenChanged(fullscreen: Boolean) {}

        // Contents that take raw key events skip the text fallback.
        fun acceptsRawKeys(): Boolean = false

        /**
         * When this returns false, the event is dispatched to the presentation if one exists.
         */
        fun forwardKey(event: KeyEvent): Boolean = false

        fun forwardMotion(event: MotionEvent): Boolean = false

        fun prepareIme() {}

        fun forwardText(text: String): Boolean = false

        fun editIme(
            operation: String,
            text: String,
            arg1: Int,
            arg2: Int,
        ): Boolean = false

        /**
         * Null clears the menu.
         */
        fun activeMenuChanged(address: DbusAppMenus.Address?) {}

        fun gamepadState(slot: Int, buttons: Int, axes: IntArray): Boolean = false

    }

    /**
     * Only windows on the desktop layer take an input region, and the flat array is passed to
     * native code unchanged.
     */
    fun setInputRegion(rectangles: IntArray) {
        if (closed || !desktopLayer) return
        nativeInputRegion(nativeHandle, rectangles)
    }

    // Called from native code; handled on the UI thread.
    private fun onNativeActiveMenu(service: String, path: String) {
        ui.post {
            if (closed) return@post
            val address = if (service.isEmpty() || path.isEmpty()) null
            else DbusAppMenus.Address(service, path)
            activeMenu = address
            content?.activeMenuChanged(address)
        }
    }

    /**
     * Only the virtual display is resized at once, at the current buffer size. Direct-output
     * content keeps the density from the configuration it was created with.
     */
    fun setDensityDpi(value: Int) {
        if (closed || value == densityDpi) return
        densityDpi = value
        display?.resize(bufferWidth, bufferHeight, value)
    }

    // Sends a BACK press and release. True when the content consumed them or a
    // presentation exists to receive them.
    fun sendBack(): Boolean {
        if (!hasDesktopFocus()) return false
        val content = this.content ?: return false
        val now = SystemClock.uptimeMillis()
        var dispatched = presentation != null
        for (action in intArrayOf(
            KeyEvent.ACTION_DOWN,
            KeyEvent.ACTION_UP,
        )) {
            val event = KeyEvent(
                now,
                SystemClock.uptimeMillis(),
                action,
                KeyEvent.KEYCODE_BACK,
                0,
                0,
                KeyCharacterMap.VIRTUAL_KEYBOARD,
                0,
                0,
                InputDevice.SOURCE_KEYBOARD,
            )
            if (content.forwardKey(event)) {
                dispatched = true
            } else {
                presentation?.dispatchKeyEvent(event)
            }
        }
        return dispatched
    }

    // Native desktop focus, regardless of the host's own focus.
    fun hasDesktopFocus(): Boolean {
        return focused && !closed
    }

    /**
     * Also requires the host focus set through setHostFocus, which starts true.
     */
    fun isFocused(): Boolean {
        return hasDesktopFocus() && hostFocused
    }

    fun activate() {
        if (closed) return
        nativeActivate(nativeHandle)
    }

    // Maps an activity orientation to an axis: 1 landscape, 2 portrait, 0 any.
    fun requestWindowPolicy(orientation: Int) {
        val axis = when (orientation) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> 1
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> 2
            ActivityInfo.SCREEN_ORIENTATION_LOCKED -> activityAxis
            else -> 0
        }
        if (closed || activityOrientation == orientation) return
        activityOrientation = orientation
        activityAxis = axis
        updateWindowOrientation()
        policyResize = true
        if (!resizeQueued) {
            resizeQueued = true
            ui.postDelayed(resizeTask, 60)
        }
    }

    private fun updateContentFocus() {
        content?.setLocalFocus(isFocused())
    }

    /**
     * Pushes the combined focus to the content at once, without a closed check.
     */
    fun setHostFocus(value: Boolean) {
        hostFocused = value
        updateContentFocus()
    }

    /**
     * Controller and gamepad input need both desktop and host focus, while editIme below needs
     * only desktop focus.
     */
    fun controllerKey(event: KeyEvent): Boolean {
        return isFocused() && content?.forwardKey(event) == true
    }

    fun controllerMotion(event: MotionEvent): Boolean {
        return isFocused() && content?.forwardMotion(event) == true
    }

    fun gamepadState(slot: Int, buttons: Int, axes: IntArray): Boolean {
        return isFocused() && content?.gamepadState(slot, buttons, axes) == true
    }

    /**
     * A RuntimeException from the content reports the failure and closes the window.
     */
    fun prepareIme() {
        if (!hasDesktopFocus()) return
        try {
            content?.prepareIme()
        } catch (error: RuntimeException) {
            fail(error)
        }
    }

    fun systemInputDisplay(): Int {
        return content?.systemInputDisplay() ?: -1
    }

    fun editIme(operation: String, text: String, arg1: Int, arg2: Int): Boolean {
        return hasDesktopFocus() && content?.editIme(operation, text, arg1, arg2) == true
    }

    /**
     * The rectangle goes to native code as its origin plus width and height.
     */
    fun setSourceBounds(bounds: Rect) {
        if (closed) return
        nativeCrop(nativeHandle, bounds.left, bounds.top, bounds.width(), bounds.height())
    }

    /**
     * Held keys, buttons and touches are released before minimizing, so the content is not left
     * with them pressed.
     */
    fun setMinimized(minimized: Boolean) {
        if (closed) return
        if (minimized) cancelInput()
        nativeMinimized(nativeHandle, minimized)
    }

    /**
     * Returns 0 when the connection fails, as checked in init.
     */
    private external fun nativeOpen(
        socket: String,
        title: String,
        appId: String,
        initialWidth: Int,
        initialHeight: Int,
        acceptsKeyboardFocus: Boolean,
        desktopLayer: Boolean,
    ): Long

    /**
     * Instance method keyed by appId; axis uses the same 0, 1, 2 coding as activityAxis.
     */
    private external fun nativeOrientation(appId: String, axis: Int)

    companion object {
        const val DESKTOP_DENSITY_DPI = 240

        // setActionButton is looked up reflectively; without it only the
        // primary button can be sent, as a touch.
        private val actionButtonSetter: Method? = try {
            // Looked up once on the public MotionEvent API. A null result makes button handling
            // fall back to touches.
            MotionEvent::class.java.getMethod(
                "setActionButton",
                Int::class.javaPrimitiveType,
            )
        } catch (_: ReflectiveOperationException) {
            null
        } catch (_: SecurityException) {
            null
        }

        @JvmStatic
        private external fun nativeCrop(
            handle: Long,
            x: Int,
            y: Int,
            width: Int,
            height: Int,
        )

        @JvmStatic
        private external fun nativeMinimized(handle: Long, minimized: Boolean)

        @JvmStatic
        private external fun nativeInputRegion(handle: Long, rectangles: IntArray)

        @JvmStatic
        private external fun nativeActivate(handle: Long)

        // A null result means the buffer could not be allocated, and resize then throws; transform
        // is a Surface rotation constant.
        @JvmStatic
        private external fun nativeSurface(
            handle: Long,
            width: Int,
            height: Int,
            transform: Int,
        ): Surface?

        @JvmStatic
        private external fun nativeClose(handle: Long)
    }

    /**
     * Each run sends another key down with a growing repeat count and reposts itself after 1000 /
     * repeatRate ms, but no sooner than 10 ms. A rate of 25 gives 40 ms and a rate of 200 gives 10
     * ms. It stops once repeatScan is cleared, the rate is not positive or the window closes.
     */
    private val repeat = object : Runnable {
        override fun run() {
            if (closed || repeatScan < 0 || repeatRate <= 0) return
            sendKey(
                repeatScan,
                true,
                repeatCodepoint,
                repeatModifiers,
                repeatKeysym,
                ++repeatCount,
            )
            ui.postDelayed(this, max(10, 1000 / repeatRate).toLong())
        }
    }

    // Applies the latest requested size and fullscreen state.
    private val resizeTask = Runnable {
        // fullscreenChanged runs before the resize, so the content learns the new state first;
        // policyResize is consumed here and forces the resize.
        resizeQueued = false
        if (closed) return@Runnable
        try {
            content?.let {
                if (fullscreen != requestedFullscreen) {
                    it.fullscreenChanged(requestedFullscreen)
                }
            }
            fullscreen = requestedFullscreen
            val forced = policyResize
            policyResize = false
            resize(requestedWidth, requestedHeight, forced)
        } catch (error: RuntimeException) {
            fail(error)
        }
    }

    // Called from native code; handled on the UI thread.
    private fun onNativeEvent(
        type: Int,
        a: Int,
        b: Int,
        c: Int,
        d: Int,
        fx: Float,
        fy: Float,
    ) {
        // Types are 1 size, 2 close, 3 pointer motion, 4 button, 5 scroll, 6 key, 7 focus, 8 hover
        // exit, 9 key repeat settings, 11 touch and 12 fullscreen. The meaning of a to d, fx and
        // fy depends on the type. A RuntimeException goes to fail, which closes the window.
        ui.post {
            if (closed) return@post
            try {
                when (type) {
                    1 -> {
                        requestedWidth = a
                        requestedHeight = b
                        // The first size is applied at once because it creates the content. Later
                        // sizes wait 60 ms, so a burst of sizes rebuilds only once.
                        val firstSize = content == null
                        if (firstSize) {
                            fullscreen = requestedFullscreen
                            resize(a, b)
                        } else if (!resizeQueued &&
                            (a != width || b != height || fullscreen != requestedFullscreen)
                        ) {
                            resizeQueued = true
                            ui.postDelayed(resizeTask, 60)
                        }
                    }
                    2 -> close()
                    3 -> {
                        pointerX = fx
                        pointerY = fy
                        // With no button held the move is a hover, otherwise it is a drag.
                        motion(if (buttons == 0) MotionEvent.ACTION_HOVER_MOVE else MotionEvent.ACTION_MOVE, 0f, 0f)
                    }
                    4 -> {
                        pointerX = fx
                        pointerY = fy
                        // Only BTN_LEFT, BTN_RIGHT and BTN_MIDDLE map to a button. Anything else
                        // is dropped.
                        val button = when (a) {
                            DesktopInputView.BTN_LEFT -> MotionEvent.BUTTON_PRIMARY
                            DesktopInputView.BTN_RIGHT -> MotionEvent.BUTTON_SECONDARY
                            DesktopInputView.BTN_MIDDLE -> MotionEvent.BUTTON_TERTIARY
                            else -> 0
                        }
                        if (button == 0) return@post
                        if (actionButtonSetter == null &&
                            button != MotionEvent.BUTTON_PRIMARY
                        ) {
                            return@post
                        }
                        // previous shows whether this press starts a gesture. A left press sends
                        // DOWN then BUTTON_PRESS, and a right press while left is held sends only
                        // BUTTON_PRESS. Releasing the two sends BUTTON_RELEASE for each, plus UP
                        // after the last one. Without the setter only the primary button gets
                        // here, giving DOWN and UP alone.
                        val previous = buttons
                        if (b != 0) {
                            buttons = buttons or button
                            pointerDown = SystemClock.uptimeMillis()
                        } else {
                            buttons = buttons and button.inv()
                        }
                        changedButton = button
                        if (b != 0 && previous == 0) {
                            motion(MotionEvent.ACTION_DOWN, 0f, 0f)
                        }
                        if (actionButtonSetter != null) {
                            motion(
                                if (b != 0) MotionEvent.ACTION_BUTTON_PRESS
                                else MotionEvent.ACTION_BUTTON_RELEASE,
                                0f,
                                0f,
                            )
                        }
                        if (b == 0 && buttons == 0) {
                            motion(MotionEvent.ACTION_UP, 0f, 0f)
                        }
                    }
                    // a selects the axis, 0 vertical and 1 horizontal. The amount is divided by 10
                    // and negated when vertical, so fx = 15 on axis 0 gives AXIS_VSCROLL -1.5.
                    5 -> motion(
                        MotionEvent.ACTION_SCROLL,
                        if (a == 1) fx / 10f else 0f,
                        if (a == 0) -fx / 10f else 0f,
                    )
                    // Bit 0 of b marks a press and bit 1 allows repeat; c is the codepoint, d the
                    // keysym, and the modifier mask arrives in fx.
                    6 -> key(a, b and 1 != 0, c, fx.toInt(), d, b and 2 != 0)
                    7 -> {
                        // Losing desktop focus releases all held input.
                        focused = a != 0
                        content?.setLocalFocus(isFocused())
                        if (a == 0) cancelInput()
                    }
                    8 -> motion(MotionEvent.ACTION_HOVER_EXIT, 0f, 0f)
                    9 -> {
                        repeatRate = a
                        repeatDelay = b
                    }
                    11 -> touch(a, b, fx, fy)
                    12 -> {
                        // A change of fullscreen updates the native orientation, because
                        // fullscreen requests no axis, and forces the next resize. Before any
                        // content exists, the state is taken over directly for the first resize.
                        val changed = requestedFullscreen != (a != 0)
                        requestedFullscreen = a != 0
                        if (changed) {
                            updateWindowOrientation()
                            policyResize = true
                        }
                        val contentMissing = content == null
                        if (contentMissing) {
                            fullscreen = requestedFullscreen
                        } else if (!resizeQueued && fullscreen != requestedFullscreen) {
                            resizeQueued = true
                            ui.postDelayed(resizeTask, 60)
                        }
                    }
                }
            } catch (error: RuntimeException) {
                fail(error)
            }
        }
    }

    // Reports the failure and closes the window.
    private fun fail(error: RuntimeException) {
        // Logs the error and shows a toast before closing the window.
        Log.e("ArlinuxView", "Android view window failed", error)
        Toast.makeText(activity, "$title: ${error.message}", Toast.LENGTH_LONG).show()
        close()
    }

    // Maps bounds in content coordinates back into window coordinates.
    fun mapAccessibilityBounds(bounds: Rect) {
        // Uses the inverse of inputTransform and changes bounds in place. When the matrix cannot
        // be inverted, bounds is left as it is; otherwise roundOut grows the result to whole
        // pixels.
        val inverse = Matrix()
        if (!inputTransform.invert(inverse)) return
        val mapped = RectF(bounds)
        inverse.mapRect(mapped)
        mapped.roundOut(bounds)
    }

    private fun updateWindowOrientation() {
        // Fullscreen windows request no axis.
        nativeOrientation(appId, if (requestedFullscreen) 0 else activityAxis)
    }

    private fun resize(w: Int, h: Int, force: Boolean = false) {
        // Sizes of zero or below are ignored, and so is an unchanged size unless force is set.
        // Held input is cancelled first because coordinates are about to change. On the
        // direct-output path the content is created once here. If it needs a virtual display, it
        // is destroyed and the same call continues on the virtual-display path.
        if (w <= 0 || h <= 0 || !force && w == width && h == height) return
        cancelInput()
        if (directOutput && content == null) {
            val configuration = Configuration(activity.resources.configuration).apply {
                densityDpi = this@AndroidViewWindow.densityDpi
            }
            factory.create(activity.createConfigurationContext(configuration)).also {
                if (it.requiresVirtualDisplay()) {
                    it.destroy()
                    directOutput = false
                } else {
                    content = it
                    if (desktopLayer) it.activeMenuChanged(activeMenu)
                    updateContentFocus()
                    // The accessibility bridge is built with the socket's directory and the window
                    // title.
                    accessibility = AtspiBridge(it.accessibility(title), runtime, title)
                }
            }
        }
        // Rotate the buffer when the requested axis disagrees with the window's shape.
        val forcedRotation = activityAxis != 0 && (activityAxis == 2) != (h > w)
        val reverseRotation = forcedRotation && when (activityOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> true
            else -> false
        }
        val presentationTransform = when {
            !forcedRotation -> Surface.ROTATION_0
            reverseRotation -> Surface.ROTATION_270
            else -> Surface.ROTATION_90
        }
        val rotated = presentationTransform == Surface.ROTATION_90 ||
            presentationTransform == Surface.ROTATION_270
        // For example, axis 1 with an 800x1200 window gives false != true, so the buffer turns by
        // 90 degrees and requested becomes 1200x800. Only the two reverse orientations use 270
        // degrees instead.
        val requested = if (rotated) Point(h, w) else Point(w, h)
        // Direct-output content may choose its own buffer size, while the virtual display uses the
        // requested size as it is.
        val buffer = if (directOutput) {
            content!!.bufferSize(requested.x, requested.y)
        } else {
            requested
        }
        // A new native surface is allocated only when there is none yet, or when the buffer size
        // or rotation has changed.
        val nextSurface = if (
            surface == null ||
            buffer.x != bufferWidth ||
            buffer.y != bufferHeight ||
            presentationTransform != bufferTransform
        ) {
            nativeSurface(nativeHandle, buffer.x, buffer.y, presentationTransform)
                ?: error("Cannot allocate display buffers")
        } else {
            surface!!
        }
        try {
            if (directOutput) {
                content!!.windowSizeChanged(w, h)
                content!!.setOutputSurface(nextSurface, buffer.x, buffer.y)
            } else if (display == null) {
                val manager = activity.getSystemService(Context.DISPLAY_SERVICE)
                    as DisplayManager
                display = manager.createVirtualDisplay(
                    title,
                    buffer.x,
                    buffer.y,
                    densityDpi,
                    nextSurface,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                ) ?: error("Cannot create virtual display")
                presentation = Presentation(
                    activity,
                    display!!.display,
                    android.R.style.Theme_Material_Light_NoActionBar,
                )
                presentation!!.also {
                    val window = it.window!!
                    window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    // Keys arrive from the native side; the soft keyboard stays hidden.
                    window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
                    )
                    // The content is built from the presentation's context, so its views belong to
                    // the virtual display.
                    content = factory.create(it.context)
                    if (desktopLayer) content!!.activeMenuChanged(activeMenu)
                    updateContentFocus()
                    it.setContentView(content!!.view())
                    // Dismissal from elsewhere closes the window, and the closed check stops close
                    // from re-entering through its own dismiss.
                    it.setOnDismissListener { if (!closed) close() }
                    it.show()
                    window.setLayout(buffer.x, buffer.y)
                }
                accessibility = AtspiBridge(content!!.accessibility(title), runtime, title)
            } else {
                display?.setSurface(null)
                display!!.resize(buffer.x, buffer.y, densityDpi)
                display!!.setSurface(nextSurface)
                presentation!!.window!!.setLayout(buffer.x, buffer.y)
            }
            // The old surface is released only after the new one is in use, and never when both
            // are the same object.
            val previous = surface
            surface = nextSurface
            if (previous !== nextSurface) previous?.release()
            bufferWidth = buffer.x
            bufferHeight = buffer.y
            bufferTransform = presentationTransform
            // ROTATION_90 maps (x, y) to (y, bufferHeight - x). With a 1200x800 buffer, window
            // point (0, 0) lands at (0, 800) and (800, 1200) at (1200, 0). ROTATION_270 maps (x,
            // y) to (bufferWidth - y, x), and any other transform keeps the identity.
            inputTransform = Matrix().apply {
                when (presentationTransform) {
                    Surface.ROTATION_90 -> setValues(
                        floatArrayOf(0f, 1f, 0f, -1f, 0f, buffer.y.toFloat(), 0f, 0f, 1f),
                    )
                    Surface.ROTATION_270 -> setValues(
                        floatArrayOf(0f, -1f, buffer.x.toFloat(), 1f, 0f, 0f, 0f, 0f, 1f),
                    )
                }
            }
            width = w
            height = h
            val configuration = content!!.view().resources.configuration
            val contentDensity = configuration.densityDpi
            val fontScale = configuration.fontScale
            Log.i(
                "ArlinuxView",
                "configured ${w}x$h density=$contentDensity fontScale=$fontScale " +
                    "hardware=${content!!.view().isHardwareAccelerated}",
            )
        } catch (error: RuntimeException) {
            // On failure the surface chosen above is released and the error rethrown, and the
            // callers in this class pass it to fail.
            nextSurface.release()
            throw error
        }
    }

    private fun touch(action: Int, id: Int, x: Float, y: Float) {
        // DOWN adds a point with full pressure and MOVE updates a known id; UP or any other action
        // for an unknown id is dropped. CANCEL is dispatched whenever points exist. Each event
        // carries all tracked points, including one going up, and that point is removed only after
        // dispatch.
        val current = content ?: return
        val time = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) {
            // The gesture's down time is taken when the first finger lands.
            if (touches.isEmpty()) touchDownTime = time
            touches[id] = MotionEvent.PointerCoords().apply {
                this.x = x
                this.y = y
                pressure = 1f
                size = 1f
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            touches[id]?.apply {
                this.x = x
                this.y = y
            } ?: return
        } else if (action != MotionEvent.ACTION_CANCEL && id !in touches) return

        if (touches.isEmpty()) return
        val properties = touches.keys.map {
            MotionEvent.PointerProperties().apply {
                this.id = it
                toolType = MotionEvent.TOOL_TYPE_FINGER
            }
        }
        val coords = touches.values.toTypedArray()
        val count = touches.size
        // An id missing from the map, as in the cancel sent by cancelInput, yields -1 and is
        // clamped to index 0.
        val index = touches.keys.indexOf(id).coerceAtLeast(0)
        // With more than one pointer, DOWN and UP become ACTION_POINTER_DOWN and ACTION_POINTER_UP,
        // with the pointer index in bits 8 and up. For example, ids {2, 5} with 5 going down give
        // 0x0105.
        val finalAction = when {
            count > 1 && action == MotionEvent.ACTION_DOWN ->
                MotionEvent.ACTION_POINTER_DOWN or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            count > 1 && action == MotionEvent.ACTION_UP ->
                MotionEvent.ACTION_POINTER_UP or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            else -> action
        }
        val event = MotionEvent.obtain(
            touchDownTime, time, finalAction, count, properties.toTypedArray(),
            coords, 0, 0, 1f, 1f, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0,
        )
        try {
            // Coordinates are converted to buffer space before the content or the presentation
            // sees them.
            event.transform(inputTransform)
            if (!current.forwardMotion(event)) presentation?.dispatchTouchEvent(event)
        } finally {
            event.recycle()
            when (action) {
                MotionEvent.ACTION_UP -> touches.remove(id)
                MotionEvent.ACTION_CANCEL -> touches.clear()
            }
        }
    }

    /**
     * Down time of the current touch gesture, shared by all its events.
     */
    private var touchDownTime = 0L

    private fun motion(action: Int, horizontal: Float, vertical: Float) {
        // Builds a one-pointer event at the last pointer position, with the given scroll amounts
        // and pressure 1 while any button is held. Without the setter, DOWN, MOVE, UP and CANCEL
        // become finger touches without button state. The event is recycled on every path,
        // including when an exception is thrown.
        val activeContent = content ?: return
        // Without setActionButton, primary-button gestures are sent as touches.
        val legacyPrimary = actionButtonSetter == null &&
                (action == MotionEvent.ACTION_DOWN ||
                    action == MotionEvent.ACTION_MOVE ||
                    action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_CANCEL)
        val properties = MotionEvent.PointerProperties().apply {
            id = 0
            toolType = if (legacyPrimary) {
                MotionEvent.TOOL_TYPE_FINGER
            } else {
                MotionEvent.TOOL_TYPE_MOUSE
            }
        }
        val coords = MotionEvent.PointerCoords().apply {
            x = pointerX
            y = pointerY
            pressure = if (buttons != 0) 1f else 0f
            setAxisValue(MotionEvent.AXIS_HSCROLL, horizontal)
            setAxisValue(MotionEvent.AXIS_VSCROLL, vertical)
        }
        val event = MotionEvent.obtain(
            pointerDown,
            SystemClock.uptimeMillis(),
            action,
            1,
            arrayOf(properties),
            arrayOf(coords),
            0,
            if (legacyPrimary) 0 else buttons,
            1f,
            1f,
            0,
            0,
            if (legacyPrimary) {
                InputDevice.SOURCE_TOUCHSCREEN
            } else {
                InputDevice.SOURCE_MOUSE
            },
            0,
        )
        val handled = try {
            event.transform(inputTransform)
            // The action button can be set only through reflection. The setter is non-null here
            // because these two actions are produced only when it exists.
            if (action == MotionEvent.ACTION_BUTTON_PRESS ||
                action == MotionEvent.ACTION_BUTTON_RELEASE
            ) {
                try {
                    actionButtonSetter!!.invoke(event, changedButton)
                } catch (error: ReflectiveOperationException) {
                    throw IllegalStateException("Mouse button dispatch failed", error)
                }
            }
            activeContent.forwardMotion(event)
        } catch (error: Throwable) {
            event.recycle()
            throw error
        }
        if (handled) {
            event.recycle()
            return
        }
        // Hover, scroll and button events go through generic motion dispatch, and the rest go as
        // touch events.
        val presentation = this.presentation
        try {
            when (action) {
                MotionEvent.ACTION_SCROLL,
                MotionEvent.ACTION_HOVER_MOVE,
                MotionEvent.ACTION_HOVER_EXIT,
                MotionEvent.ACTION_BUTTON_PRESS,
                MotionEvent.ACTION_BUTTON_RELEASE,
                -> presentation?.dispatchGenericMotionEvent(event)
                else -> presentation?.dispatchTouchEvent(event)
            }
        } finally {
            event.recycle()
        }
    }

    private fun sendKey(
        scan: Int,
        down: Boolean,
        cp: Int,
        mods: Int,
        keysym: Int,
        repeats: Int,
        flags: Int = 0,
    ) {
        val activeContent = content ?: return

        // The key code comes from WaylandKeyCodes using keysym and scan. mods become Android meta
        // flags through androidModifiers, and flags carries FLAG_CANCELED for releases sent by
        // cancelInput.
        val keyCode = WaylandKeyCodes.keyCode(keysym, scan)
        val event = KeyEvent(
            keyDownTime,
            SystemClock.uptimeMillis(),
            if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP,
            keyCode,
            repeats,
            androidModifiers(mods),
            KeyCharacterMap.VIRTUAL_KEYBOARD,
            scan,
            flags,
            InputDevice.SOURCE_KEYBOARD,
        )

        // Printable characters the key event cannot produce are committed as
        // text on key down, unless the content takes raw keys or a modifier
        // other than the lowest bit is held.
        if (!activeContent.acceptsRawKeys() && cp >= 32 && (mods and 0b1110) == 0 && event.unicodeChar != cp) {
            // For example, Shift alone (mods 1) takes this path, but Ctrl (mods 2) sends the key
            // event instead. The release of a key handled as text is dropped, because its press
            // sent no key event.
            if (!down) return
            // The content is asked first; otherwise the text is committed through an input
            // connection of the view focused in the presentation.
            if (activeContent.forwardText(String(Character.toChars(cp)))) return
            presentation?.window?.decorView?.findFocus()
                ?.onCreateInputConnection(EditorInfo())
                ?.commitText(String(Character.toChars(cp)), 1)
            return
        }
        // A key with no Android key code that did not take the text path is dropped.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) return
        if (!activeContent.forwardKey(event)) presentation?.dispatchKeyEvent(event)
    }

    private fun key(scan: Int, down: Boolean, cp: Int, mods: Int, keysym: Int, canRepeat: Boolean) {
        // A release with no recorded press is ignored, so keys already released by cancelInput
        // send nothing more. A repeatable press replaces any running repeat and starts the new one
        // after repeatDelay. Releasing the repeating key stops it, while releasing another key
        // leaves it running.
        if (down) {
            keyDownTime = SystemClock.uptimeMillis()
            pressedKeys[scan] = cp to keysym
        } else if (pressedKeys.remove(scan) == null) return
        sendKey(scan, down, cp, mods, keysym, 0)
        if (down && canRepeat) {
            ui.removeCallbacks(repeat)
            repeatScan = scan
            repeatCodepoint = cp
            repeatModifiers = mods
            repeatKeysym = keysym
            repeatCount = 0
            if (repeatRate > 0) ui.postDelayed(repeat, max(0, repeatDelay).toLong())
        } else if (!down && scan == repeatScan) {
            ui.removeCallbacks(repeat)
            repeatScan = -1
        }
    }

    private fun cancelInput() {
        // The held keys are copied before clearing and released with no modifiers and
        // FLAG_CANCELED. Mouse and touch gestures are cancelled next, and buttons is reset only
        // after the cancel event, so that event still carries the held state.
        ui.removeCallbacks(repeat)
        repeatScan = -1
        val pressed = pressedKeys.toMap()
        pressedKeys.clear()
        pressed.forEach { (scan, key) ->
            sendKey(
                scan,
                false,
                key.first,
                0,
                key.second,
                0,
                KeyEvent.FLAG_CANCELED,
            )
        }
        if (buttons != 0) motion(MotionEvent.ACTION_CANCEL, 0f, 0f)
        if (touches.isNotEmpty()) touch(MotionEvent.ACTION_CANCEL, 0, 0f, 0f)
        buttons = 0
    }

    override fun close() {
        // Runs only once. Input is cancelled while the content still exists so that it sees the
        // releases. The content is destroyed before its presentation is dismissed, and the display
        // drops the surface before both are released; onClose runs last.
        if (closed) return
        closed = true
        ui.removeCallbacks(resizeTask)
        cancelInput()
        accessibility?.close()
        content?.destroy()
        presentation?.dismiss()
        display?.apply {
            setSurface(null)
            release()
        }
        surface?.release()
        if (nativeHandle != 0L) {
            nativeClose(nativeHandle)
            nativeHandle = 0L
        }
        onClose.run()
    }

    private fun androidModifiers(mods: Int): Int {
        // Bits 0 to 3 map to Shift, Ctrl, Alt and Meta, so mods 5 gives META_SHIFT_ON or
        // META_ALT_ON.
        var result = 0
        if (mods and 1 != 0) result = result or KeyEvent.META_SHIFT_ON
        if (mods and 2 != 0) result = result or KeyEvent.META_CTRL_ON
        if (mods and 4 != 0) result = result or KeyEvent.META_ALT_ON
        if (mods and 8 != 0) result = result or KeyEvent.META_META_ON
        return result
    }
}
