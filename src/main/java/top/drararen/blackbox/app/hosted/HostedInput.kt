/*
 * Routes input from a host into a stack of hosted window views by picking a target window for each
 * event and enqueuing the event straight on that view's root through reflection. Keys and joystick
 * motion go to the last shown focusable window; pointer events are hit-tested, and a gesture stays
 * on the window that got its ACTION_DOWN. Held keys, the last joystick sample per device and the
 * last touch sample are kept so releaseInputs can send matching up, neutral and cancel events when
 * focus is lost, the focused window changes or close runs. Until setFocus is first called,
 * updateFocus does nothing, while key and motion still deliver.
 */
package top.drararen.blackbox.app.hosted

import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.window.OnBackInvokedCallback
import java.util.LinkedHashMap
import java.util.WeakHashMap

class HostedInput(private val window: HostedInputWindows, exclusiveLocalFocus: Boolean = false) {
    private val editor = HostedEditor()
    /**
     * Only when exclusiveLocalFocus is set: remembers the focus state last sent to each root, so
     * updateFocus skips a root already told that state even if hasWindowFocus disagrees; weak keys
     * let discarded roots go.
     */
    private val sentFocus = if (exclusiveLocalFocus) WeakHashMap<View, Boolean>() else null
    /**
     * Keyed by (deviceId, keyCode); holds the view that got the first down and a copy of that
     * down, so repeats and the up follow it even after focus moves, and releaseInputs can build a
     * cancelled up.
     */
    private val heldKeys = LinkedHashMap<Pair<Int, Int>, Pair<View, KeyEvent>>()
    /**
     * Last non-pointer motion per device id with its target; each stored event is an owned copy,
     * recycled when replaced or released.
     */
    private val joysticks = LinkedHashMap<Int, Pair<View, MotionEvent>>()
    /**
     * Chosen on ACTION_DOWN and kept for the whole gesture; lastTouch is an owned copy of the
     * latest gesture event, in host coordinates, used to build a cancel.
     */
    private var touchTarget: View? = null
    private var lastTouch: MotionEvent? = null
    private var focusedRoot: View? = null

    /**
     * Null means the host has not reported focus yet; false makes key, motion and
     * dispatchWindowBack drop events.
     */
    private var localFocus: Boolean? = null

    private var keyEvents = 0

    private var pointerEvents = 0
    private var axisEvents = 0

    /**
     * Down and up share one timestamp; the up is skipped if the down detached the window, since
     * dispatch needs a view root.
     */
    fun dispatchWindowBack() {
        if (localFocus == false) return
        val target = keyboardTarget() ?: return
        val now = SystemClock.uptimeMillis()
        target.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
        if (target.isAttachedToWindow) {
            target.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
        }
    }

    /**
     * On API 33+ asks the focused root's back dispatcher for its top callback and runs it; with no
     * callback, no focusable window or an older platform, fallback runs instead.
     */
    fun back(fallback: () -> Unit) {
        val root = keyboardTarget()
        if (Build.VERSION.SDK_INT >= 33 && root != null) {
            val callback = HostedPlatform.method(View::class.java, "getViewRootImpl")
                .invoke(root)
                .let {
                    HostedPlatform.method(it.javaClass, "getOnBackInvokedDispatcher")
                        .invoke(it)
                }
                .let {
                    HostedPlatform.method(it.javaClass, "getTopCallback")
                        .invoke(it)
                } as? OnBackInvokedCallback
            if (callback != null) {
                callback.onBackInvoked()
                return
            }
        }
        fallback()
    }

    /**
     * Example: a down of key 66 from device 3 stores (3, 66) with its target; repeated downs reuse
     * that target, and the up removes the entry.
     */
    fun key(event: KeyEvent) {
        if (localFocus == false) return
        updateFocus()
        val identity = event.deviceId to event.keyCode
        val remembered = heldKeys[identity]
        val target = remembered?.first ?: keyboardTarget() ?: return
        // A detached target drops the entry, so a later press of the key picks a fresh target.
        if (!target.isAttachedToWindow) {
            heldKeys.remove(identity)
            return
        }
        // Only the first down is stored, keeping its downTime for a cancelled up.
        if (event.action == KeyEvent.ACTION_DOWN && remembered == null) heldKeys[identity] = target to KeyEvent(event)
        if (event.action == KeyEvent.ACTION_UP) heldKeys.remove(identity)
        keyEvents++
        dispatch(target, KeyEvent(event))
    }

    fun motion(event: MotionEvent) {
        if (localFocus == false) return
        // Non-pointer motion such as joystick axes goes to the keyboard target, not a hit-tested
        // window.
        if (!event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
            val target = keyboardTarget() ?: return
            // If the device now feeds another window, the old one first gets a neutral move so it
            // does not keep a stale stick position.
            joysticks.remove(event.deviceId)?.let { (oldTarget, old) ->
                if (oldTarget != target) neutral(oldTarget, old)
                old.recycle()
            }
            joysticks[event.deviceId] = target to MotionEvent.obtain(event)
            axisEvents++
            dispatch(target, MotionEvent.obtain(event))
            return
        }
        val action = event.actionMasked
        // These actions belong to a gesture and stay on touchTarget; others, such as hover or
        // scroll, are hit-tested each time.
        val dragged = action in intArrayOf(
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_POINTER_UP
        )
        if (action == MotionEvent.ACTION_DOWN) touchTarget = pointerTarget(event)
        val target = if (dragged) touchTarget else pointerTarget(event)
        if (target != null && target.isAttachedToWindow) {
            pointerEvents++
            if (dragged) {
                lastTouch?.recycle()
                lastTouch = MotionEvent.obtain(event)
            }
            // Events arrive in host coordinates; example: window at left 100, top 50 turns a touch
            // at (130, 80) into (30, 30).
            val origin = window.bounds(target)
            val local = MotionEvent.obtain(event)
            local.offsetLocation(-origin.left, -origin.top)
            dispatch(target, local)
        }
        // The gesture ends here even if no window took it.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchTarget = null
            lastTouch?.recycle()
            lastTouch = null
        }
    }

    /**
     * Losing focus lifts held input first, then updateFocus tells every root it is unfocused.
     */
    fun setFocus(focused: Boolean) {
        if (!focused) releaseInputs()
        localFocus = focused
        updateFocus()
    }

    /**
     * Null unless the focused view inside the keyboard target reports itself as a text editor;
     * non-EditText editors get plain text input and no IME options.
     */
    fun focusedEditorInfo(): EditorInfo? {
        val focus = keyboardTarget()?.findFocus() ?: return null
        if (!focus.onCheckIsTextEditor()) return null
        return EditorInfo().apply {
            inputType = (focus as? EditText)?.inputType ?: InputType.TYPE_CLASS_TEXT
            imeOptions = (focus as? EditText)?.imeOptions ?: 0
        }
    }

    /**
     * For "keyboardInset", begin is the keyboard's visible pixels and after its full height; other
     * operations go to the editor bound to the focused view, which sends any key events back
     * through key.
     */
    fun editIme(operation: String, text: String, begin: Int, after: Int) {
        if (operation == "keyboardInset") {
            val target = keyboardTarget() ?: return
            HostedKeyboardInsets.update(target, begin, after)
            return
        }
        val editing = keyboardTarget()?.findFocus()
        // No focused view means any open edit session is closed.
        if (editing == null) {
            editor.close()
            return
        }
        if (editor.bind(editing)) {
            editor.edit(operation, text, begin, after, this::key)
        }
    }

    fun close() {
        releaseInputs()
        editor.close()
        focusedRoot = null
    }

    /**
     * Counters only count events actually dispatched; heldKeys size shows keys still down.
     */
    fun diagnostics() = Bundle().apply {
        val root = keyboardTarget()
        putBoolean("inputFocused", root != null && root.hasWindowFocus())
        putInt("inputKeyEvents", keyEvents)
        putInt("inputPointerEvents", pointerEvents)
        putInt("inputAxisEvents", axisEvents)
        putInt("inputHeldKeys", heldKeys.size)
    }

    fun commitText(text: String) = editIme("commitText", text, 1, 0)

    // Lifts held keys, centres joysticks and cancels an ongoing touch gesture.
    private fun releaseInputs() {
        val now = SystemClock.uptimeMillis()
        // Entries are removed before dispatching; each synthetic up keeps the original downTime
        // and adds FLAG_CANCELED.
        heldKeys.values.toList().also { heldKeys.clear() }.forEach { (target, original) ->
            if (!target.isAttachedToWindow) return@forEach
            dispatch(target, KeyEvent(original.downTime, now, KeyEvent.ACTION_UP, original.keyCode, 0, original.metaState, original.deviceId, original.scanCode, original.flags or KeyEvent.FLAG_CANCELED, original.source))
        }
        // finally recycles each stored copy even when neutral throws.
        joysticks.values.toList().also { joysticks.clear() }.forEach { (target, old) ->
            try {
                neutral(target, old)
            } finally {
                old.recycle()
            }
        }
        val motion = lastTouch
        val target = touchTarget
        lastTouch = null
        touchTarget = null
        // Null means no gesture is in progress.
        if (motion == null) return
        try {
            if (target != null && target.isAttachedToWindow) {
                // The cancel reuses the last sample's pointers and is offset the same way motion
                // offsets live events.
                val cancel = MotionEvent.obtain(motion)
                cancel.action = MotionEvent.ACTION_CANCEL
                val origin = window.bounds(target)
                cancel.offsetLocation(-origin.left, -origin.top)
                dispatch(target, cancel)
            }
        } finally {
            motion.recycle()
        }
    }

    // Sends a move with all axes at zero so the previous stick position is cleared.
    private fun neutral(target: View, previous: MotionEvent) {
        if (!target.isAttachedToWindow) return
        // Pointer ids are copied so the move matches the stick's pointers; new PointerCoords are
        // all zero.
        val properties = Array(previous.pointerCount) { index -> MotionEvent.PointerProperties().also { previous.getPointerProperties(index, it) } }
        val coordinates = Array(previous.pointerCount) { MotionEvent.PointerCoords() }
        val now = SystemClock.uptimeMillis()
        dispatch(target, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, previous.pointerCount, properties, coordinates, 0, 0, previous.xPrecision, previous.yPrecision, previous.deviceId, previous.edgeFlags, previous.source, previous.flags))
    }

    /**
     * Later entries of window.views() take precedence; null when every shown window is not
     * focusable.
     */
    private fun keyboardTarget(candidates: List<View> = windows()) =
        candidates.asReversed().firstOrNull { flags(it) and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }

    // Topmost touchable window that contains the point, or a touch-modal window that takes outside touches.
    private fun pointerTarget(event: MotionEvent) = windows().asReversed().firstOrNull { window ->
        val flags = flags(window)
        // A window with neither FLAG_NOT_TOUCH_MODAL nor FLAG_NOT_FOCUSABLE takes touches outside
        // its region too, so windows below it never get them.
        flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0 &&
            (this.window.touchRegion(window).contains(event.x.toInt(), event.y.toInt()) ||
                flags and (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0)
    }

    /**
     * Hidden windows are left out of every target choice.
     */
    private fun windows() = window.views().filter(View::isShown)

    private fun flags(view: View) = (view.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0

    /**
     * When the keyboard target changes, inputs held on the old one are released first; then each
     * root is told it is focused only if it is the target and local focus is true.
     */
    fun updateFocus() {
        val focused = localFocus ?: return
        val roots = windows()
        val target = keyboardTarget(roots)
        if (focusedRoot !== target) releaseInputs()
        focusedRoot = target
        roots.forEach { root ->
            val active = focused && root === target
            if (sentFocus?.put(root, active) == active || root.hasWindowFocus() == active) return@forEach
            val impl = HostedPlatform.method(View::class.java, "getViewRootImpl").invoke(root) ?: return@forEach
            // API 30+ takes focus and touch mode in separate calls; older platforms use the
            // two-argument windowFocusChanged.
            if (Build.VERSION.SDK_INT >= 30) {
                HostedPlatform.method(impl.javaClass, "windowFocusChanged", Boolean::class.javaPrimitiveType!!)
                    .invoke(impl, active)
                HostedPlatform.method(impl.javaClass, "touchModeChanged", Boolean::class.javaPrimitiveType!!)
                    .invoke(impl, false)
            } else {
                HostedPlatform.method(impl.javaClass, "windowFocusChanged", Boolean::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!)
                    .invoke(impl, active, false)
            }
        }
    }

    /**
     * Bypasses view dispatch and enqueues on the view's root; requireNotNull throws for a view
     * without one, which is why callers check isAttachedToWindow.
     */
    private fun dispatch(view: View, event: android.view.InputEvent) {
        val receiver = requireNotNull(HostedPlatform.method(View::class.java, "getViewRootImpl").invoke(view))
        HostedPlatform.method(
            receiver.javaClass,
            "enqueueInputEvent",
            InputEvent::class.java,
            Class.forName("android.view.InputEventReceiver"),
            Int::class.javaPrimitiveType!!,
            Boolean::class.javaPrimitiveType!!
        ).invoke(receiver, event, null, 0, true)
    }
}
