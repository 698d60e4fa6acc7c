/*
 * Connects a cast receiver service to a desktop window that shows the incoming video and sends
 * local input back. The outer class binds the service through desktopReady and subscribes with a
 * Messenger whose main-looper handler takes STATE replies. It opens the window when streaming
 * first turns on, and a configuration-change broadcast tears down the window and binding before
 * binding again. CastContent owns the window's views and reports its SurfaceView surface, size,
 * rotation and crop through an output callback that becomes OUTPUT messages. Touch, mouse, key and
 * gamepad input go either to a Bluetooth HID or as network messages through the same send path.
 * Most view, size or focus changes call releaseInput first so no touch contact or button stays
 * held across the change.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * wayland, the title, APP_ID and the size arguments are only passed on to AndroidViewWindow;
 * pointerCaptureChanged is handed to CastContent, which calls it with true when pointer capture
 * starts and false when it ends.
 */
internal class WirelessCastWindow(
    private val activity: Activity,
    private val wayland: String,
    private val pointerCaptureChanged: (Boolean) -> Unit,
) : AutoCloseable {
    /**
     * Set only in onServiceConnected and cleared on disconnect, detach or close; while it is null,
     * send drops every command and returns false.
     */
    private var receiver: Messenger? = null
    /**
     * Holds bindService's result so that unbindService runs only for a live binding, and so that
     * desktopReady never binds twice.
     */
    private var bound = false
    private var window: AndroidViewWindow? = null
    private var content: CastContent? = null
    /**
     * 1920x1080 is used until a STATE reply arrives, and again whenever a reply lacks frameWidth
     * or frameHeight.
     */
    private var frameWidth = 1920
    private var frameHeight = 1080
    /**
     * CastContent reads entries 0 and 1 as crop fractions for each axis and entries 2 and 3 as
     * scales for Bluetooth touch contacts; a null value means no crop is known.
     */
    private var viewport: FloatArray? = null
    private var streaming = false
    /**
     * Set first in close; the handler, the connection and the broadcast receiver all check it and
     * return early.
     */
    private var closed = false

    // Replies from the cast receiver service; STATE carries the streaming state.
    private val events = Messenger(Handler(Looper.getMainLooper()) { message ->
        if (closed || receiver == null || message.what != WirelessCastReceiver.STATE) return@Handler true
        // True only on a transition from not streaming to streaming, for example arg1 going from 0
        // to 1. A repeated STATE with arg1 1 therefore does not reopen a window the user closed
        // during the same stream.
        val opening = !streaming && message.arg1 != 0
        streaming = message.arg1 != 0
        // These values are pushed to any live content, whose setters return early when nothing
        // changed; a window opened later is seeded from these same fields by the factory in open.
        frameWidth = message.data.getInt("frameWidth", 1920)
        frameHeight = message.data.getInt("frameHeight", 1080)
        viewport = message.data.getFloatArray("mirrorViewport")
        content?.setFrameSize(frameWidth, frameHeight)
        content?.setViewport(viewport)
        content?.setStreaming(streaming)
        if (opening && window == null) {
            // A failure to open is only logged, and the handler still returns true, so the message
            // counts as handled.
            try { open() } catch (error: RuntimeException) { Log.w("WirelessCastWindow", "Cannot open cast window", error) }
        }
        true
    })

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            if (closed) return
            // SUBSCRIBE goes out through send, which sets replyTo to events, so the service's
            // STATE replies reach the handler above.
            receiver = Messenger(binder)
            send(WirelessCastReceiver.SUBSCRIBE)
        }

        // Only the stream state is cleared here; bound stays true because the binding itself is
        // still registered with Android.
        override fun onServiceDisconnected(name: ComponentName) {
            receiver = null
            streaming = false
            viewport = null
            content?.setViewport(null)
            content?.setStreaming(false)
        }

        // After the binding dies it is dropped; desktopReady then binds again if the receiver is
        // still enabled and this instance is not closed.
        override fun onBindingDied(name: ComponentName) {
            onServiceDisconnected(name)
            if (bound) activity.unbindService(this)
            bound = false
            desktopReady()
        }
    }

    private val configurationChanges = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (closed) return
            // DETACH is sent before receiver is cleared, because send drops any message once
            // receiver is null.
            window?.close()
            send(WirelessCastReceiver.DETACH)
            receiver = null
            streaming = false
            viewport = null
            if (bound) activity.unbindService(connection)
            bound = false
            // Rebinding right away lets the receiver's new configuration take effect through a
            // fresh SUBSCRIBE.
            desktopReady()
        }
    }

    init {
        // Registered as not exported and kept until close unregisters it.
        ContextCompat.registerReceiver(
            activity,
            configurationChanges,
            IntentFilter("io.nortevo.arlinux.CAST_CONFIGURATION_CHANGED"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /**
     * Both pointer calls do nothing while no window content exists.
     */
    fun pointerRelative(dx: Float, dy: Float, button: Int, pressed: Int) {
        content?.pointerRelative(dx, dy, button, pressed)
    }

    fun pointerAxis(dx: Float, dy: Float) {
        content?.pointerAxis(dx, dy)
    }

    /**
     * True only when content exists and actually had the pointer captured.
     */
    fun releasePointerCapture(): Boolean = content?.releasePointerCapture() == true

    fun window(): AndroidViewWindow? = window

    fun desktopReady() {
        if (closed || bound || !WirelessCastReceiver.enabled(activity)) return
        // Flags of 0 leave out BIND_AUTO_CREATE, so this bind does not create the service itself;
        // bound records whether Android accepted the request.
        bound = activity.bindService(WirelessCastReceiver.receiverIntent(activity), connection, 0)
    }

    private fun send(
        command: Int,
        surface: Surface? = null,
        width: Int = 0,
        height: Int = 0,
        rotation: Int = 0,
        cropX: Float = 1f,
        cropY: Float = 1f,
    ) {
        // width and height travel as arg1 and arg2. The bundle with surface, rotation and crop is
        // attached only for a non-null surface, so an OUTPUT that clears the surface carries just
        // the two sizes.
        send(Message.obtain(null, command, width, height).apply {
            if (surface != null) data = Bundle().apply {
                putParcelable("surface", surface)
                putInt("rotation", rotation)
                putFloat("cropX", cropX)
                putFloat("cropY", cropY)
            }
        })
    }

    private fun send(message: Message): Boolean {
        val target = receiver ?: return false
        // Every outgoing message names events as its reply target.
        message.replyTo = events
        return try {
            target.send(message)
            true
        } catch (_: RemoteException) {
            // A failed send is handled like a disconnect: the stream state is cleared and later
            // sends are dropped until the service reconnects.
            connection.onServiceDisconnected(ComponentName(activity, WirelessCastReceiver::class.java))
            false
        }
    }

    fun open() {
        // If a window already exists, it is brought forward instead of being created again.
        window?.run {
            activate()
            return
        }
        val title = activity.getString(R.string.wireless_cast_app)
        // The factory builds CastContent seeded with the latest frame size, viewport and streaming
        // state, and stores it in content so STATE replies reach it.
        val factory = AndroidViewWindow.Factory { context ->
            CastContent(context, ::send, pointerCaptureChanged) { surface, width, height, rotation, cropX, cropY ->
                send(WirelessCastReceiver.OUTPUT, surface, width, height, rotation, cropX, cropY)
            }.also {
                it.setFrameSize(frameWidth, frameHeight)
                it.setViewport(viewport)
                it.setStreaming(streaming)
                content = it
            }
        }
        // The close callback clears both content and window, so the next open builds a fresh
        // window.
        window = AndroidViewWindow(
            activity,
            wayland,
            title,
            APP_ID,
            factory,
            { content = null; window = null },
            240,
            960,
            540,
            true,
        )
    }

    override fun close() {
        // closed is set before anything else so that callbacks fired during teardown return early;
        // DETACH is sent before receiver is cleared for the same reason as in the broadcast
        // receiver.
        closed = true
        activity.unregisterReceiver(configurationChanges)
        window?.close()
        send(WirelessCastReceiver.DETACH)
        receiver = null
        if (bound) activity.unbindService(connection)
        bound = false
    }

    /**
     * network reports whether a message was sent. output receives the surface, its width and
     * height, the quarter-turn count and the two crop factors.
     */
    private class CastContent(
        context: Context,
        private val network: (Message) -> Boolean,
        private val captureChanged: (Boolean) -> Unit,
        private val output: (Surface?, Int, Int, Int, Float, Float) -> Unit,
    ) : AndroidViewWindow.Content, SurfaceHolder.Callback {
        private val root = FrameLayout(context)
        private val bar = LinearLayout(context).apply { setBackgroundColor(0xff20252e.toInt()) }
        private val canvas = FrameLayout(context).apply { setBackgroundColor(Color.BLACK) }
        private val video = SurfaceView(context).apply { visibility = View.INVISIBLE }
        private val message = TextView(context).apply {
            gravity = Gravity.CENTER
            textSize = 18f
            setTextColor(Color.WHITE)
        }
        /**
         * Touch contacts keyed by pointer id. The insertion order fixes the order of points in
         * TOUCH messages, and no more than three are tracked.
         */
        private val contacts = LinkedHashMap<Int, WirelessCastHid.Contact>()
        /**
         * Read once, so the menus, the help text and the input routing keep the mode this content
         * was created with.
         */
        private val mode = WirelessCastReceiver.protocol(context).inputMode
        /**
         * Reports go to hid and count as unsent while hid is null.
         */
        private val controls = WirelessCastControls(mode) { type, data -> hid?.send(type, data) == true }
        private val pointer = WirelessCastPointer(controls)
        private var surface: Surface? = null
        private var width = 0
        private var height = 0
        private var frameWidth = 1920
        private var frameHeight = 1080
        private var focused = false
        private var pointerCaptured = false
        private var popup: FrameLayout? = null
        /**
         * Rotation in quarter turns, always in the range 0 to 3, and sent as the rotation of the
         * output.
         */
        private var turns = 0
        private var crop = false
        /**
         * Null between gestures; set on ACTION_DOWN so the rest of the gesture stays in the area
         * where it began.
         */
        private var videoGesture: Boolean? = null
        private var viewport: FloatArray? = null
        private var streaming = false
        /**
         * Decides all input routing: true sends input to the HID, false sends it as network
         * messages.
         */
        private val useBluetooth = WirelessCastHid.enabled(context)
        /**
         * Without permission the target stays null, so no Bluetooth state receiver is registered
         * and no hid is ever created.
         */
        private val bluetoothTarget = if (useBluetooth && WirelessCastHid.hasPermission(context)) {
            WirelessCastHid.target(context)
        } else {
            null
        }
        private val bluetoothState = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) updateBluetooth()
            }
        }
        private var hid: WirelessCastHid? = null

        init {
            // A 34dp menu bar sits above a canvas that takes the remaining height; the video and
            // the status text are stacked inside the canvas.
            root.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(34)))
                addView(canvas, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f,
                ))
            })
            canvas.addView(video, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            canvas.addView(message, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            video.holder.addCallback(this)
            // Each rotate action keeps the crop and changes turns modulo 4; a left turn adds 3, so
            // turns 0 becomes 3.
            bar.addView(menuItem(R.string.cast_menu_rotation) { anchor ->
                showMenu(anchor,
                    R.string.cast_rotate_right to { changeView((turns + 1) % 4, crop) },
                    R.string.cast_rotate_left to { changeView((turns + 3) % 4, crop) },
                    R.string.cast_rotate_reset to { changeView(0, crop) },
                )
            })
            // Crop choices are offered only in MULTITOUCH mode.
            if (mode == CastInputMode.MULTITOUCH) {
                bar.addView(menuItem(R.string.cast_menu_crop) { anchor ->
                    showMenu(anchor,
                        R.string.cast_crop_fit to { changeView(turns, false) },
                        R.string.cast_crop_borders to { changeView(turns, true) },
                    )
                })
            }
            bar.addView(menuItem(R.string.cast_menu_help) { anchor ->
                showMenu(anchor, R.string.cast_help_controls to { showHelp() })
            })
            refreshMessage()
            // Registration depends on the same condition that destroy checks before unregistering.
            if (bluetoothTarget != null) {
                ContextCompat.registerReceiver(
                    context,
                    bluetoothState,
                    IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                    ContextCompat.RECEIVER_EXPORTED,
                )
                updateBluetooth()
            }
        }

        fun setFrameSize(width: Int, height: Int) {
            // An unchanged size returns early, so repeated STATE replies neither release input nor
            // republish the surface.
            if (frameWidth == width && frameHeight == height) return
            releaseInput()
            frameWidth = width
            frameHeight = height
            publishSurface()
        }

        private fun updateBluetooth() {
            val target = bluetoothTarget ?: return
            val context = root.context
            val ready = WirelessCastHid.hasPermission(context) && WirelessCastHid.adapter(context)?.isEnabled == true
            // The HID is created when permission is granted and the adapter is on; POINTER mode
            // passes the pointer descriptor. The lambda passed in clears contacts and resets the
            // pointer and controls.
            if (ready && hid == null) {
                hid = WirelessCastHid(
                    context,
                    target,
                    if (mode == CastInputMode.POINTER) WirelessCastControls.pointerDescriptor else null,
                ) {
                    contacts.clear()
                    pointer.reset()
                    controls.reset()
                }
            } else if (!ready) {
                // When Bluetooth becomes unavailable, input is released while hid is still set so
                // the release reaches it; then the HID is closed.
                hid?.let {
                    releaseInput()
                    hid = null
                    it.close()
                }
            }
        }

        /**
         * Rounds to whole pixels; at density 2.0, dp(34) is 68.
         */
        private fun dp(value: Int): Int =
            (value * root.resources.displayMetrics.density).roundToInt()

        private fun menuItem(label: Int, click: (View) -> Unit) = TextView(root.context).apply {
            setText(label)
            setTextColor(Color.WHITE)
            setPadding(dp(12), dp(6), dp(12), dp(6))
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true
            setBackgroundResource(android.R.drawable.list_selector_background)
            setOnClickListener { click(it) }
        }

        /**
         * popupLayer replaces any open popup. Each item dismisses the menu before running its
         * action, so an action that opens a popup of its own is not removed.
         */
        private fun showMenu(anchor: View, vararg items: Pair<Int, () -> Unit>) {
            val layer = popupLayer()
            val menu = LinearLayout(root.context).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(0xff303743.toInt())
                elevation = dp(6).toFloat()
            }
            items.forEach { (label, action) ->
                menu.addView(menuItem(label) { dismissMenu(); action() }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ))
            }
            layer.addView(menu, FrameLayout.LayoutParams(dp(184), FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                // Keeps the 184dp menu inside the root. With a 300px root at density 1.0 the left
                // margin is at most 116, so an anchor at 200 is placed at 116.
                leftMargin = anchor.left.coerceAtMost((root.width - dp(184)).coerceAtLeast(0))
                topMargin = bar.bottom
            })
        }

        private fun showHelp() {
            // The dimmed layer closes on a tap; the panel is clickable so taps on the panel don't
            // reach the layer.
            val layer = popupLayer().apply { setBackgroundColor(0x99000000.toInt()) }
            val panel = LinearLayout(root.context).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(0xff303743.toInt())
                isClickable = true
                addView(TextView(root.context).apply {
                    setText(if (mode == CastInputMode.POINTER) R.string.cast_help_airplay else R.string.cast_help_body)
                    setTextColor(Color.WHITE)
                    setPadding(dp(16), dp(16), dp(16), dp(8))
                })
                addView(menuItem(android.R.string.ok) { dismissMenu() })
            }
            // Width is 440dp, or the root width when the root is narrower.
            layer.addView(panel, FrameLayout.LayoutParams(
                min(root.width, dp(440)),
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ))
        }

        /**
         * Only one popup exists at a time. Input is released because forwardMotion ignores events
         * while a popup is shown, and a tap on the empty layer dismisses it.
         */
        private fun popupLayer(): FrameLayout {
            dismissMenu()
            releaseInput()
            return FrameLayout(root.context).also {
                it.setOnClickListener { dismissMenu() }
                root.addView(it, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ))
                popup = it
            }
        }

        private fun dismissMenu() {
            popup?.let(root::removeView)
            popup = null
        }

        /**
         * Input is released before the geometry changes so contacts aren't carried over under a
         * new mapping.
         */
        private fun changeView(value: Int, borders: Boolean) {
            releaseInput()
            turns = value
            crop = borders
            publishSurface()
        }

        /**
         * Both crop factors are 1, meaning the full image, unless crop is on and a viewport is
         * known.
         */
        private fun cropX(): Float = if (crop) viewport?.get(0) ?: 1f else 1f

        private fun cropY(): Float = if (crop) viewport?.get(1) ?: 1f else 1f

        private fun publishSurface() {
            // Nothing is sent while not streaming; setStreaming(false) and destroy clear the
            // output themselves.
            if (streaming) output(surface, width, height, turns, cropX(), cropY())
        }

        override fun fullscreenChanged(fullscreen: Boolean) {
            dismissMenu()
            releaseInput()
            // Hiding the bar moves canvas.top, which the touch and mouse mapping subtract.
            bar.visibility = if (fullscreen) View.GONE else View.VISIBLE
        }

        fun setViewport(value: FloatArray?) {
            // Returns early both on the same array and on one with equal contents; the surface is
            // republished only when crop is on, because the crop factors are 1 otherwise.
            if (viewport === value || (viewport != null && value != null && viewport.contentEquals(value))) return
            releaseInput()
            viewport = value
            if (crop) publishSurface()
        }

        fun setStreaming(value: Boolean) {
            if (streaming == value) return
            streaming = value
            // Capture is taken only when the stream starts while this window is focused.
            if (!value) releasePointerCapture() else if (focused) capturePointer()
            if (!value) releaseInput()
            refreshMessage()
            // Stopping sends a null surface with zero size, no rotation change and crop factors of
            // 1.
            if (value) publishSurface() else output(null, 0, 0, turns, 1f, 1f)
        }

        private fun refreshMessage() {
            val context = root.context
            message.setText(
                if (WirelessCastReceiver.enabled(context)) R.string.wireless_cast_waiting
                else R.string.wireless_cast_disabled,
            )
            // The status text and the video swap places: the text shows only when not streaming,
            // and the video only when streaming.
            message.isGone = streaming
            video.isInvisible = !streaming
        }

        override fun forwardMotion(event: MotionEvent): Boolean {
            // The result tells whether the event belongs to the video area. Events above
            // canvas.top or under a popup do not; a drag that starts on the bar stays outside even
            // after it moves over the canvas.
            var inVideo = popup == null && event.y >= canvas.top
            // A gesture stays with the area where it started.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> videoGesture = inVideo
            }
            videoGesture?.let { inVideo = it }
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                videoGesture = null
            }
            if (!inVideo || !streaming) return inVideo
            // In POINTER mode touches are not forwarded, and a press only starts pointer capture.
            // A mouse without Bluetooth goes to forwardMouse; everything else, including a mouse
            // with Bluetooth, goes to forwardTouch.
            if (mode == CastInputMode.POINTER) {
                if (focused && event.actionMasked == MotionEvent.ACTION_DOWN) capturePointer()
            } else if (!useBluetooth && event.isFromSource(InputDevice.SOURCE_MOUSE)) {
                forwardMouse(event)
            } else {
                forwardTouch(event)
            }
            return inVideo
        }

        private fun capturePointer() {
            // Capture needs Bluetooth, POINTER mode, focus and an active stream, and is never
            // taken twice.
            if (!useBluetooth || pointerCaptured || mode != CastInputMode.POINTER || !focused || !streaming) return
            pointerCaptured = true
            pointer.reset()
            captureChanged(true)
        }

        fun releasePointerCapture(): Boolean {
            // Returns whether capture was held, so callers know if a release happened.
            if (!pointerCaptured) return false
            pointerCaptured = false
            releaseInput()
            captureChanged(false)
            return true
        }

        fun pointerRelative(dx: Float, dy: Float, button: Int, pressed: Int) {
            // Relative motion is used only while captured and while the HID is connected.
            if (pointerCaptured && useBluetooth && hid?.isConnected == true) {
                pointer.relative(dx, dy, button, pressed)
            }
        }

        fun pointerAxis(dx: Float, dy: Float) {
            if (pointerCaptured && useBluetooth && hid?.isConnected == true) {
                // Only the vertical amount is passed on; dx is not used.
                pointer.axis(dy)
            }
        }

        override fun setLocalFocus(focused: Boolean) {
            if (this.focused == focused) return
            this.focused = focused
            // Losing focus drops capture and any held input.
            if (focused) capturePointer() else {
                releasePointerCapture()
                releaseInput()
            }
        }

        // Back is forwarded as Escape over the network.
        override fun forwardKey(event: KeyEvent) =
            focused && popup == null && streaming && (
                if (useBluetooth) hid?.isConnected != true || controls.key(event)
                else if (mode == CastInputMode.POINTER) false
                else if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) network(Message.obtain(
                    null,
                    WirelessCastNetworkInput.KEY,
                    if (event.keyCode == KeyEvent.KEYCODE_BACK) KeyEvent.KEYCODE_ESCAPE else event.keyCode,
                    event.action,
                )) else false
            )

        /**
         * POINTER mode never takes gamepad input. With Bluetooth the event is consumed even while
         * the HID is not connected. Otherwise the slot goes in arg1, the button bits in arg2, and
         * the axes in the bundle.
         */
        override fun gamepadState(slot: Int, buttons: Int, axes: IntArray) =
            focused && popup == null && streaming && (
                if (mode == CastInputMode.POINTER) false
                else if (useBluetooth) hid?.isConnected != true || controls.gamepad(slot, buttons, axes)
                else network(Message.obtain(null, WirelessCastNetworkInput.GAMEPAD, slot, buttons).apply {
                    data.putIntArray("axes", axes)
                })
            )

        private fun releaseInput() {
            // Local tracking is cleared first, then every output path is told to release.
            contacts.clear()
            pointer.reset()
            hid?.release()
            controls.release()
            // Without Bluetooth, RELEASE asks the receiver to drop any input it still holds.
            if (!useBluetooth) network(Message.obtain(null, WirelessCastNetworkInput.RELEASE))
        }

        private fun forwardTouch(event: MotionEvent) {
            val crop = viewport
            // On Bluetooth, touch needs a connected HID and a known viewport.
            if (useBluetooth && (hid?.isConnected != true || crop == null)) return
            val geometry = geometry() ?: return
            val image = geometry.image
            val cropX = crop?.get(0) ?: 1f
            val cropY = crop?.get(1) ?: 1f
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_POINTER_UP -> {
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) contacts.clear()
                    for (index in 0 until event.pointerCount) {
                        val id = event.getPointerId(index)
                        // Event coordinates are relative to the root, so canvas.top is subtracted
                        // for y. With an image at left 100 and width 800, x 500 gives rawX 0.5.
                        val rawX = (event.getX(index) - image.left) / image.width()
                        val rawY = (event.getY(index) - canvas.top - image.top) / image.height()
                        val down = index == event.actionIndex && (
                            event.actionMasked == MotionEvent.ACTION_DOWN ||
                                event.actionMasked == MotionEvent.ACTION_POINTER_DOWN
                            )
                        // The clamped point is mapped through rotation and crop by the geometry; a
                        // contact that already exists keeps following a finger that leaves the
                        // image.
                        val source = geometry.source(rawX.coerceIn(0f, 1f), rawY.coerceIn(0f, 1f))
                        // New contacts must start inside the visible image; at most three are tracked.
                        val accepted = down &&
                            contacts.size < 3 &&
                            rawX in 0f..1f &&
                            rawY in 0f..1f &&
                            abs(source.x - 0.5f) <= cropX / 2f &&
                            abs(source.y - 0.5f) <= cropY / 2f
                        if (id in contacts || accepted) {
                            // On Bluetooth, the point is rescaled from the crop band and clamped
                            // to the range -0.5 to 0.5, then scaled by viewport entries 2 and 3.
                            // With source.x 0.9, cropX 0.8 and crop[2] 1, x becomes 1.0.
                            contacts[id] = if (useBluetooth && crop != null) {
                                WirelessCastHid.Contact(
                                    (0.5f + ((source.x - 0.5f) / cropX).coerceIn(-0.5f, 0.5f) * crop[2]),
                                    (0.5f + ((source.y - 0.5f) / cropY).coerceIn(-0.5f, 0.5f) * crop[3]),
                                )
                            } else {
                                WirelessCastHid.Contact(source.x, source.y)
                            }
                        }
                    }
                    if (event.actionMasked == MotionEvent.ACTION_UP ||
                        event.actionMasked == MotionEvent.ACTION_POINTER_UP
                    ) {
                        // The lifted pointer is removed after the loop updated it, so the report
                        // sent below no longer includes it.
                        contacts.remove(event.getPointerId(event.actionIndex))
                    }
                    if (useBluetooth) {
                        hid?.update(contacts)
                    } else {
                        // Each contact becomes an id, x, y triplet; when the last finger lifts,
                        // the array is empty.
                        val points = FloatArray(contacts.size * 3)
                        var offset = 0
                        contacts.forEach { (id, point) ->
                            points[offset++] = id.toFloat()
                            points[offset++] = point.x
                            points[offset++] = point.y
                        }
                        network(Message.obtain(null, WirelessCastNetworkInput.TOUCH).apply {
                            data.putFloatArray("points", points)
                        })
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    contacts.clear()
                    // Without Bluetooth, a cancel is sent as TOUCH with ACTION_CANCEL in arg1 and
                    // no points.
                    if (useBluetooth) hid?.release() else network(Message.obtain(
                        null,
                        WirelessCastNetworkInput.TOUCH,
                        MotionEvent.ACTION_CANCEL,
                        0,
                    ))
                }
            }
        }

        private fun geometry(): WirelessCastGeometry? {
            // Null until surfaceChanged gives a real size, or when the image rectangle is empty.
            if (width <= 0 || height <= 0) return null
            return WirelessCastGeometry(width, height, frameWidth, frameHeight, turns, cropX(), cropY())
                .takeUnless { it.image.isEmpty }
        }

        /**
         * Uses the same mapping as touch but always clamps to the image; no Bluetooth path exists
         * here.
         */
        private fun forwardMouse(event: MotionEvent) {
            val geometry = geometry() ?: return
            val image = geometry.image
            val source = geometry.source(
                ((event.x - image.left) / image.width()).coerceIn(0f, 1f),
                ((event.y - canvas.top - image.top) / image.height()).coerceIn(0f, 1f),
            )
            // Cancel and hover exit report no pressed buttons, so the receiver doesn't keep a
            // button held.
            val button = if (
                event.actionMasked == MotionEvent.ACTION_CANCEL ||
                event.actionMasked == MotionEvent.ACTION_HOVER_EXIT
            ) 0 else event.buttonState
            // The button state goes in arg1, and the array holds x, y, vertical scroll and
            // horizontal scroll, in that order.
            network(Message.obtain(null, WirelessCastNetworkInput.MOUSE, button, 0).apply {
                data.putFloatArray(
                    "mouse",
                    floatArrayOf(
                        source.x,
                        source.y,
                        event.getAxisValue(MotionEvent.AXIS_VSCROLL),
                        event.getAxisValue(MotionEvent.AXIS_HSCROLL),
                    ),
                )
            })
        }

        override fun view(): View = root

        override fun acceptsRawKeys() = true

        override fun requiresVirtualDisplay() = true

        override fun surfaceCreated(holder: SurfaceHolder) = Unit

        /**
         * Every surface change releases input and republishes, because the size feeds both the
         * geometry and the OUTPUT message.
         */
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            releaseInput()
            surface = holder.surface
            this.width = width
            this.height = height
            publishSurface()
        }

        /**
         * While streaming, publishing here sends a null surface so the receiver stops drawing to
         * the destroyed one.
         */
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            releaseInput()
            surface = null
            publishSurface()
        }

        /**
         * The output surface is not used; video is shown only through this content's own
         * SurfaceView.
         */
        override fun setOutputSurface(surface: Surface?, width: Int, height: Int) = Unit

        override fun destroy() {
            // Teardown releases capture and input before closing the HID; the output is cleared
            // only if it was live.
            releasePointerCapture()
            releaseInput()
            if (bluetoothTarget != null) root.context.unregisterReceiver(bluetoothState)
            hid?.close()
            video.holder.removeCallback(this)
            if (streaming) output(null, 0, 0, turns, 1f, 1f)
            streaming = false
            surface = null
        }
    }

    companion object {
        /**
         * Passed to AndroidViewWindow as this window's app id.
         */
        const val APP_ID = "org.arlinux.WirelessCast"
    }
}
