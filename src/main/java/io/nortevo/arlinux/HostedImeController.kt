/*
 * Manages a keyboard that runs inside a HostedSurfaceView and presents it in one of three ways: a
 * transparent popup over the phone screen, an overlay drawn by a DesktopRenderer, or a
 * HostedImeDesktopWindow, with the last two optionally mirrored into a phone preview. toggle,
 * showKeyboard and beginVoiceInput create the hosted view lazily through open; after that, show
 * and hide only flip its visibility, while releaseKeyboard tears everything down so that a mode
 * switch rebuilds from scratch. Window-bounds events from the keyboard update touchRegions, and
 * fitRemoteKeyboard and syncPresentations then size, clip and place whichever presentation is
 * active. Text edits go to the InputSink, and when the profile's package is not installed,
 * toggling falls back to SystemImeInput. Every callback checks closed and that hosted is still the
 * same view, so late results from a replaced keyboard are dropped.
 */
package io.nortevo.arlinux

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.RegionIterator
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.Toast

import java.util.function.Consumer

import kotlin.math.ceil

import top.drararen.blackbox.app.hosted.HostedImeRegions
import top.drararen.blackbox.app.hosted.HostedImeVoice
import top.drararen.blackbox.app.hosted.HostedSurfaceView

/**
 * The owner must call close exactly once to release windows, audio callbacks and the InputSink.
 * microphoneGranted runs when RECORD_AUDIO becomes granted, either through the permission dialog
 * or after returning from app settings. hardwareKeyResult receives the hosted keyboard's handled
 * flag for each key forwarded by hardwareKey.
 */
class HostedImeController(
    private val activity: Activity,
    private val root: FrameLayout,
    private val desktopInput: DesktopInputView,
    private val input: InputSink,
    private val profile: HostedImeProfile,
    private val microphoneGranted: () -> Unit,
    private val hardwareKeyResult: (KeyEvent, Boolean) -> Unit,
) : AutoCloseable {
    /**
     * Receives edit operations the hosted keyboard does not handle itself. prepare runs before
     * showing and on a target change, and reset runs on every release; close defaults to reset.
     * When usesNativeSystemKeyboard is true and the profile is missing, toggle only shows a hint.
     */
    interface InputSink {
        fun prepare() = Unit
        fun edit(operation: String, text: String?, arg1: Int, arg2: Int): Boolean
        fun reset()
        fun usesNativeSystemKeyboard(): Boolean = false
        fun close() = reset()
    }

    companion object {
        /**
         * Request code for the RECORD_AUDIO request; results for it are expected through
         * onMicrophonePermissionResult.
         */
        const val MICROPHONE_PERMISSION_REQUEST = 7312
        private const val TAG = "ArlinuxHostedIme"
    }
    private val audio = activity.getSystemService(AudioManager::class.java)
    /**
     * Set only between beginVoiceInput and the first new recording, a cancellation or a
     * missing-key report; the callback compares itself to this field so that a replaced
     * registration does nothing.
     */
    private var voiceStartMonitor: AudioManager.AudioRecordingCallback? = null
    private var hosted: HostedSurfaceView? = null
    private var phoneWindow: PopupWindow? = null
    private var phonePreview: HostedImePhonePreview? = null
    private var previewWindow: DesktopChromeWindow? = null
    private var remoteContainer: FrameLayout? = null
    private var desktopWindow: HostedImeDesktopWindow? = null
    private var desktopWindowMode = false
    private var desktopOverlay: DesktopImeOverlay? = null
    private var overlayRenderer: DesktopRenderer? = null
    private var editorInputType = InputType.TYPE_CLASS_TEXT
    private var editorOptions = EditorInfo.IME_ACTION_NONE
    private var visible = false
    /**
     * Visibility saved when a remote container is attached in phone mode; detaching reopens the
     * keyboard only if this was true.
     */
    private var visibleBeforeRemote = false
    /**
     * Tracks a forwarded gesture so that cancelInteraction can end it with ACTION_CANCEL and the
     * gesture's original down time.
     */
    private var directTouchActive = false
    private var directTouchDownTime = 0L
    /**
     * Set when the keyboard hid because an external activity started; onHostResumed shows it
     * again.
     */
    private var restoreOnResume = false
    /**
     * These three flags together keep a second permission request from starting while a request,
     * the settings screen or the settings dialog is still outstanding.
     */
    private var microphoneRequestPending = false
    private var microphoneSettingsPending = false
    private var microphoneSettingsDialog: AlertDialog? = null
    private var phoneCovered = false
    /**
     * Keyboard window bounds in hosted-surface coordinates; the source for clipping, the touch
     * region and presentation sizes. Cleared on every release.
     */
    private val touchRegions = HostedImeRegions()
    private var voice: HostedImeVoice? = null
    private var systemIme: SystemImeInput? = null
    private var phoneInputRegion: WindowInputRegion? = null
    /**
     * Once true, public entry points return early and pending callbacks are ignored.
     */
    private var closed = false
    /**
     * The container's screen position and width feed the popup geometry, so every layout pass
     * refits the keyboard.
     */
    private val remoteLayout = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        fitRemoteKeyboard()
    }

    /**
     * An inputType of 0 carries no class and falls back to plain text, while options are stored
     * unchanged. open reapplies both values to a newly created hosted view.
     */
    fun configureEditor(inputType: Int, options: Int) {
        editorInputType = inputType.takeIf { it != 0 } ?: InputType.TYPE_CLASS_TEXT
        editorOptions = options
        hosted?.configureIme(editorInputType, editorOptions)
    }

    /**
     * Used by fitRemoteKeyboard to hide the hosted view's parent and make the popup untouchable;
     * it is also forwarded to the preview chrome.
     */
    fun setPhoneCovered(covered: Boolean) {
        phoneCovered = covered
        previewWindow?.covered = covered
        fitRemoteKeyboard()
    }

    val usesDesktopOverlay get() = desktopOverlay?.visible == true
    /**
     * Because && binds tighter than ||, this means desktop-window mode, or phone mode with a
     * remote container and no renderer. Persistent keyboards ignore requestHide events and are
     * opened with the inverted flag.
     */
    private val persistentKeyboard get() =
        desktopWindowMode || remoteContainer != null && overlayRenderer == null

    /**
     * A renderer change rebuilds the keyboard. releaseKeyboard detaches the old overlay and hosted
     * view, and showKeyboard reopens under the new renderer only if the keyboard was visible
     * before.
     */
    fun setDesktopOverlay(renderer: DesktopRenderer?) {
        if (overlayRenderer === renderer) return
        val shouldRestore = visible
        releaseKeyboard()
        overlayRenderer = renderer
        if (shouldRestore) showKeyboard()
    }

    fun desktopPointer(x: Float, y: Float, button: Int, pressed: Int): Boolean =
        desktopOverlay?.pointer(x, y, button, pressed) == true

    fun desktopTouch(id: Int, action: Int, x: Float, y: Float): Boolean =
        desktopOverlay?.touch(id, action, x, y) == true

    /**
     * Like setDesktopOverlay, but it reopens through toggle. Because releaseKeyboard leaves
     * visible false, that toggle opens or shows the keyboard, or falls back to the system IME.
     */
    fun setDesktopWindowMode(enabled: Boolean) {
        if (desktopWindowMode == enabled) return
        val shouldRestore = visible
        releaseKeyboard()
        desktopWindowMode = enabled
        if (shouldRestore) toggle()
    }

    /**
     * Does nothing until a hosted view exists. With a renderer, the overlay is created on the
     * first visible sync and then kept, receiving bounds and visibility on every call. In
     * desktop-window mode the window is created lazily and only made visible here; hide makes it
     * invisible.
     */
    private fun syncPresentations() {
        val client = hosted ?: return
        val renderer = overlayRenderer
        if (renderer != null) {
            if (visible && desktopOverlay == null) {
                renderer.setImeOverlay(
                    DesktopImeOverlay(
                        activity,
                        client,
                        { Point(renderer.width, renderer.height) },
                        { renderer.wakeSource() },
                    ).also { desktopOverlay = it },
                )
            }
            desktopOverlay?.update(touchRegions.bounds())
            desktopOverlay?.setVisible(visible)
        } else if (desktopWindowMode && visible) {
            if (desktopWindow == null)
                // The window's close callback hides the keyboard only if this client is still
                // hosted, so a window closed during teardown does not act on a newer keyboard.
                desktopWindow = HostedImeDesktopWindow(activity, client) {
                    if (hosted === client && !closed) {
                        desktopWindow = null
                        hide()
                    }
                }
            desktopWindow?.update(touchRegions.bounds())
            desktopWindow?.setVisible(true)
        }
        // Only overlay and desktop-window modes mirror the keyboard into the phone preview.
        if (renderer == null && !desktopWindowMode) return
        val container = remoteContainer
        // Hiding or detaching releases the preview entirely, so the next visible sync builds a new
        // one.
        if (container == null || !visible) {
            releasePhonePreview()
            return
        }
        val preview = phonePreview ?: HostedImePhonePreview(activity, client).also { created ->
            phonePreview = created
            // Let the container wrap the preview's height.
            container.layoutParams = container.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
            previewWindow = DesktopChromeWindow(activity, created, true).apply {
                this.covered = phoneCovered
                attach(container, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
        // The preview gets the largest rectangle of the touch region by area, with areas computed
        // as Long. Example: rectangles 300x100 and 200x200 give areas 30000 and 40000, so the
        // 200x200 one is chosen. Ties keep the earlier rectangle, and an empty region yields an
        // empty RectF.
        preview.update(touchRegions.region().let { region ->
            val iterator = RegionIterator(region)
            val rect = Rect()
            val largest = Rect()
            while (iterator.next(rect)) {
                if (rect.width().toLong() * rect.height() > largest.width().toLong() * largest.height()) largest.set(rect)
            }
            RectF(largest)
        })
        // Lays out the preview's anchor again after its content changes.
        previewWindow?.anchor?.requestLayout()
    }

    private fun releasePhonePreview() {
        previewWindow?.close()
        previewWindow = null
        phonePreview?.close()
        phonePreview = null
    }

    /**
     * In overlay or desktop-window mode the container only hosts the preview, and attaching one
     * shows the keyboard, opening it through toggle if no hosted view exists yet. In phone mode
     * the keyboard is rebuilt around the container instead.
     */
    fun setRemoteContainer(container: FrameLayout?) {
        if (remoteContainer === container) return
        if (desktopWindowMode || overlayRenderer != null) {
            releasePhonePreview()
            remoteContainer = container
            if (container != null && !visible) if (hosted == null) toggle() else show()
            syncPresentations()
            return
        }
        // Example: a hidden keyboard gets a container, so visibleBeforeRemote becomes false and
        // the keyboard is reopened. Detaching later gives shouldRestore false, and the keyboard
        // stays released.
        val shouldRestore = if (container != null) true else visibleBeforeRemote
        if (container != null) visibleBeforeRemote = visible
        // The listener moves to the new container, so a detached container no longer triggers
        // refits.
        remoteContainer?.removeOnLayoutChangeListener(remoteLayout)
        releaseKeyboard()
        remoteContainer = container
        if (container != null) {
            container.addOnLayoutChangeListener(remoteLayout)
            input.prepare()
        }
        if (shouldRestore) toggle()
    }

    /**
     * Sizes the hosted view to root's parent. The minimum of 1 keeps the sizes positive before
     * that parent has been laid out.
     */
    private fun remoteViewport() = FrameLayout.LayoutParams(
        (root.parent as View).width.coerceAtLeast(1),
        (root.parent as View).height.coerceAtLeast(1),
    )

    /**
     * Without a phone popup, this only syncs the other presentations. Otherwise the hosted view
     * fills the viewport and is shifted by minus the keyboard's origin, then clipped to width by
     * height, so the popup shows only the keyboard area. With a container, the popup sits at the
     * container; otherwise it sits at the bounds' offset from desktopInput.
     */
    private fun fitRemoteKeyboard() {
        if (closed) return
        val window = phoneWindow ?: return syncPresentations()
        val client = hosted ?: return
        client.layoutParams = remoteViewport()
        val bounds = touchRegions.bounds()
        // The remote container owns phone layout only while no overlay is active.
        val container = remoteContainer?.takeIf { overlayRenderer == null }
        val location = IntArray(2)
        val width: Int
        val height: Int
        if (container != null) {
            // Not laid out yet; remoteLayout calls this again once the container has a width.
            if (container.width <= 0) return
            // Example: density 3, parent height 2000 and bounds height 900.4 give ceil 901 against
            // a cap of 2000 - 192 = 1808, so the height is 901. A hidden keyboard or empty bounds
            // give 0, which collapses the container.
            height = if (visible && !bounds.isEmpty) ceil(bounds.height()).toInt().coerceAtMost(
                ((root.parent as View).height - activity.resources.displayMetrics.density * 64).toInt().coerceAtLeast(0)
            ) else 0
            // Size the container to the keyboard height, leaving at least 64dp of the parent uncovered.
            if (container.layoutParams.height != height) {
                // Reassigning layout params requests a layout, and the layout change calls this
                // method again, so the params are assigned only when the height actually differs.
                container.layoutParams = container.layoutParams.apply { this.height = height }
            }
            container.getLocationOnScreen(location)
            width = container.width
        } else {
            // Here the popup is placed over desktopInput, offset to where the keyboard bounds lie,
            // with the keyboard's own size.
            desktopInput.getLocationOnScreen(location)
            location[0] += bounds.left.toInt()
            location[1] += bounds.top.toInt()
            width = ceil(bounds.width()).toInt()
            height = ceil(bounds.height()).toInt()
        }
        // Shift the hosted surface so the keyboard bounds start at the window origin.
        client.translationX = -bounds.left
        client.translationY = -bounds.top
        client.clipBounds = Rect(
            bounds.left.toInt(),
            bounds.top.toInt(),
            bounds.left.toInt() + width,
            bounds.top.toInt() + height,
        )
        (client.parent as? View)?.visibility = if (phoneCovered) View.INVISIBLE else View.VISIBLE
        // Accept touches only while a visible, uncovered keyboard is shown.
        window.isTouchable = visible && !bounds.isEmpty && !phoneCovered
        // A hidden keyboard keeps a 1x1 window instead of being dismissed.
        window.update(
            location[0],
            location[1],
            if (visible) width.coerceAtLeast(1) else 1,
            if (visible) height.coerceAtLeast(1) else 1,
        )
    }

    /**
     * Prepares the sink before the keyboard becomes visible. If the profile is missing, a
     * native-keyboard sink gets a hint; otherwise the hosted keyboard is hidden and a lazily
     * created SystemImeInput toggles instead. If the profile is installed, any system IME is
     * closed. Because open sets visible, the first toggle shows the keyboard.
     */
    fun toggle() {
        if (closed) return
        if (!visible) input.prepare()
        Log.i(TAG, "toggle visible=$visible created=${hosted != null}")
        if (!profile.isInstalled(activity)) {
            if (input.usesNativeSystemKeyboard()) {
                Toast.makeText(activity, R.string.system_app_native_keyboard_hint, Toast.LENGTH_LONG).show()
                return
            }
            if (visible) hide()
            (systemIme ?: SystemImeInput(activity, root, input).also { systemIme = it }).toggle()
            return
        }
        systemIme?.close()
        systemIme = null
        if (hosted == null) return open()
        if (visible) hide() else show()
    }

    /**
     * Returns true when the key is consumed.
     */
    fun hardwareKey(event: KeyEvent): Boolean {
        val client = hosted?.takeIf { visible && !closed }
        if (client == null) return false
        // Modifier keys and shortcuts are not sent to the hosted IME.
        if (event.isCtrlPressed || event.isAltPressed || event.isMetaPressed ||
            KeyEvent.isModifierKey(event.keyCode)
        ) return false
        // Before the IME is ready, no key is sent. Every key except DEL is reported as consumed,
        // and only DEL returns false.
        if (!client.isImeReady()) return event.keyCode != KeyEvent.KEYCODE_DEL
        client.sendKeyEvent(event)
        return true
    }

    /**
     * Resets the editor to plain text with no action and clears the sink. The sink is prepared
     * again only if the keyboard is showing.
     */
    fun targetChanged() {
        configureEditor(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE)
        input.reset()
        if (visible && !closed) input.prepare()
    }

    /**
     * Snapshots the session ids already recording. The first config change that has a new,
     * non-zero, unsilenced session fires a long-press haptic and stops monitoring. Example: with
     * existing {12}, configs for sessions 12 and 57 trigger it because 57 is new.
     */
    private fun monitorVoiceStart() {
        stopVoiceStartMonitor()
        val existing = audio.activeRecordingConfigurations
            .map { it.clientAudioSessionId }
            .toSet()
        voiceStartMonitor = object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                if (voiceStartMonitor !== this || closed || configs.isEmpty()) return
                if (configs.any {
                        it.clientAudioSessionId != 0 &&
                            it.clientAudioSessionId !in existing &&
                            !it.isClientSilenced
                    }) {
                    stopVoiceStartMonitor()
                    val haptic = activity.window.decorView.performHapticFeedback(
                        HapticFeedbackConstants.LONG_PRESS,
                    )
                    Log.i(TAG, "Voice recording started haptic=$haptic")
                }
            }
        }.also {
            // Callbacks run on the main looper, the same thread that changes voiceStartMonitor and
            // closed.
            audio.registerAudioRecordingCallback(it, Handler(Looper.getMainLooper()))
        }
    }

    private fun stopVoiceStartMonitor() {
        voiceStartMonitor?.let(audio::unregisterAudioRecordingCallback)
        voiceStartMonitor = null
    }

    /**
     * Returns true only when a voice session has begun. Without the profile, it toggles the
     * fallback keyboard and shows a hint. Without the permission, a request may start and false is
     * returned; microphoneGranted fires later.
     */
    fun beginVoiceInput(): Boolean {
        input.prepare()
        if (closed || !profile.isInstalled(activity)) {
            if (!closed) {
                toggle()
                Toast.makeText(activity, R.string.system_ime_voice_hint, Toast.LENGTH_LONG).show()
            }
            return false
        }
        if (!ensureMicrophonePermission()) return false
        showKeyboard()
        // open creates the voice session synchronously, so this is null only when opening failed
        // and fail released it.
        val session = voice ?: return false
        monitorVoiceStart()
        session.begin()
        return true
    }

    /**
     * Returns false when no session exists. cancelInteraction calls finish with true instead.
     */
    fun endVoiceInput(): Boolean {
        stopVoiceStartMonitor()
        return voice?.finish(false) == true
    }

    fun showKeyboard() {
        if (closed) return
        if (hosted == null) open() else show()
    }

    fun hideAfterVoiceInput() {
        if (!closed) hide()
    }

    /**
     * Builds the hosted view and wires its listeners, then creates the voice bridge and, in phone
     * mode, the popup. Finally it starts the IME. Every callback first checks that hosted is still
     * this view and that the controller is open.
     */
    private fun open() {
        Log.i(TAG, "opening ${profile.packageName}/${profile.serviceClass}")
        // lateinit lets the error callback passed to the constructor compare against the view it
        // belongs to.
        lateinit var view: HostedSurfaceView
        view = HostedSurfaceView(
            activity,
            { _, _, _ -> },
            { error -> if (hosted === view && !closed) fail(error) },
        )
        hosted = view
        view.setImeKeyResultListener { event, handled ->
            // Ignore results from a closed or replaced keyboard.
            if (!closed && hosted === view) hardwareKeyResult(event, handled)
        }
        view.configureIme(editorInputType, editorOptions)
        // Answers true only for hide requests, and only while the keyboard is persistent.
        view.setImeVisibilityRequestListener { requested ->
            !requested && persistentKeyboard
        }
        // Bridges voice control to the view's control inspection and synthetic touches. The
        // missing-key callback stops haptic monitoring and picks its message from setupRequired,
        // then holdSpaceForVoice, then a generic text with the profile name.
        val voice = HostedImeVoice(
            profile.packageName,
            object : HostedImeVoice.Keyboard {
                override fun inspect(result: Consumer<Bundle>) = view.inspectImeControls { result.accept(it ?: Bundle()) }
                override fun motion(action: Int, x: Float, y: Float, downTime: Long) = view.sendTouch(
                    action,
                    x,
                    y,
                    downTime,
                    SystemClock.uptimeMillis(),
                )
            },
        ) { setupRequired ->
            stopVoiceStartMonitor()
            Toast.makeText(
                activity,
                when {
                    setupRequired -> activity.getString(R.string.ime_voice_setup_required)
                    profile.holdSpaceForVoice -> activity.getString(R.string.wechat_voice_key_missing)
                    else -> activity.getString(R.string.ime_voice_key_missing, profile.displayName(activity))
                },
                Toast.LENGTH_LONG,
            ).show()
        }
        this.voice = voice
        // Handles keyboard events. windowBounds updates regions and refits; requestHide is ignored
        // while persistent; externalActivityStarted hides and marks a restore on resume. Any other
        // operation goes to the sink, and returns false once closed.
        view.setImeEventListener { operation, text, arg1, arg2 ->
            when (operation) {
            "windowBounds" -> true.also {
                touchRegions.update(text)
                fitRemoteKeyboard()
            }
            "keyboardInset" -> true
            "requestHide" -> true.also { if (!persistentKeyboard) hide() }
            "requestShow" -> true.also { show() }
            "externalActivityStarted" -> true.also {
                restoreOnResume = true
                hide()
            }
            "policyError" -> true.also {
                Log.e(TAG, text)
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
            }
            else -> !closed && input.edit(operation, text, arg1, arg2)
            }
        }
        // Phone mode hosts the keyboard in its own popup window.
        if (!desktopWindowMode && overlayRenderer == null) {
            val parent = FrameLayout(activity).also { it.addView(view, remoteViewport()) }
            // The input region is computed on demand from the current touch regions, so it follows
            // later bounds updates.
            phoneInputRegion = WindowInputRegion(parent) {
                touchRegions.region().apply {
                    val bounds = touchRegions.bounds()
                    // Move the region into window coordinates and clip it to the window.
                    translate(-bounds.left.toInt(), -bounds.top.toInt())
                    // Example: with bounds top 1500, a region rectangle from (0,1500) to
                    // (1080,2200) becomes (0,0) to (1080,700), which is then cut to the parent's
                    // size.
                    op(0, 0, parent.width, parent.height, Region.Op.INTERSECT)
                }
            }
            // Starts as an untouchable 1x1 window at the origin; fitRemoteKeyboard moves it,
            // resizes it and turns touch on. With clipping disabled, the window may extend past
            // the screen edges.
            phoneWindow = PopupWindow(parent, 1, 1, false).apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
                isTouchable = false
                isClippingEnabled = false
                setIsLaidOutInScreen(true)
                isTouchModal = false
            }.also {
                it.showAtLocation(activity.window.decorView, Gravity.TOP or Gravity.LEFT, 0, 0)
            }
        }
        if (desktopInput.parent === root) desktopInput.bringToFront()
        // Set before openIme so that its completion callback, which marks voice ready only while
        // visible, sees the keyboard as shown.
        visible = true
        try {
            view.openIme(
                profile.packageName,
                profile.serviceClass,
                !persistentKeyboard,
            ) { error ->
                if (hosted == view && !closed) {
                    // A start error releases the keyboard; success makes voice usable only if
                    // nothing hid the keyboard meanwhile.
                    if (error != null) fail(error) else if (visible) voice.setReady(true)
                }
            }
            syncPresentations()
        } catch (error: RuntimeException) {
            fail(error.toString())
        }
    }

    /**
     * Forwards touches only in phone mode while visible. Example: desktopInput at screen (0,200)
     * and hosted at (0,-1300) give an offset of (0,1500), so a touch at y=100 arrives at y=1600.
     */
    fun sendDirectTouch(event: MotionEvent) {
        if (desktopWindowMode || overlayRenderer != null) return
        val view = hosted ?: return
        if (!visible) return
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {
            directTouchActive = true
            directTouchDownTime = event.downTime
        }
        val source = IntArray(2)
        val target = IntArray(2)
        desktopInput.getLocationOnScreen(source)
        view.getLocationOnScreen(target)
        // Copy the event and shift it into the hosted view's coordinates.
        val mapped = MotionEvent.obtain(event)
        try {
            mapped.offsetLocation((source[0] - target[0]).toFloat(), (source[1] - target[1]).toFloat())
            view.sendMotionEvent(mapped)
        } finally {
            // The copy is recycled even if sending throws; the caller's event is left untouched.
            mapped.recycle()
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            directTouchActive = false
            directTouchDownTime = 0L
        }
    }

    /**
     * Always false while a phone popup exists. With an overlay, the point is converted to desktop
     * coordinates and tested against the overlay's destination. Otherwise, only the visible
     * phone-mode keyboard is tested, in hosted coordinates.
     */
    fun containsDirectTouch(x: Float, y: Float): Boolean {
        if (phoneWindow != null) return false
        desktopOverlay?.let {
            val point = desktopInput.desktopCoordinates(x, y)
            return visible && it.placement.destination.contains(point.x, point.y)
        }
        if (desktopWindowMode || overlayRenderer != null || !visible || hosted == null) return false
        val localPoint = hostedCoordinates(x, y)
        return touchRegions.contains(localPoint[0], localPoint[1])
    }

    /**
     * Requires hosted to be non-null; callers check it first.
     */
    private fun hostedCoordinates(x: Float, y: Float): FloatArray {
        val source = IntArray(2)
        val target = IntArray(2)
        desktopInput.getLocationOnScreen(source)
        hosted!!.getLocationOnScreen(target)
        return floatArrayOf(source[0] + x - target[0], source[1] + y - target[1])
    }

    /**
     * Uses the stored down time so that the event belongs to the gesture being forwarded; its only
     * caller sends ACTION_CANCEL.
     */
    private fun sendMotion(action: Int, x: Float, y: Float, eventTime: Long) {
        hosted!!.sendTouch(action, x, y, directTouchDownTime, eventTime)
    }

    /**
     * Returns true only if permission is already granted. Otherwise it may start one request and
     * returns false.
     */
    fun ensureMicrophonePermission(): Boolean {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return true
        if (!microphoneRequestPending && !microphoneSettingsPending &&
            microphoneSettingsDialog?.isShowing != true) {
            microphoneRequestPending = true
            Log.i(TAG, "Requesting microphone permission")
            activity.requestPermissions(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                MICROPHONE_PERMISSION_REQUEST,
            )
        }
        return false
    }

    /**
     * Ignored unless this controller started the request. A denial with a rationale only shows a
     * toast. Any other denial offers app settings, and the positive button marks settingsPending
     * so that onHostResumed rechecks the permission.
     */
    fun onMicrophonePermissionResult(granted: Boolean) {
        if (closed || !microphoneRequestPending) return
        microphoneRequestPending = false
        Log.i(TAG, "Microphone permission result granted=$granted")
        if (granted) return microphoneGranted()
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(activity, R.string.microphone_permission_required, Toast.LENGTH_LONG).show()
            return
        }
        microphoneSettingsDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.microphone_settings_title)
            .setMessage(R.string.microphone_settings_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.open_app_settings) { _, _ ->
                microphoneSettingsPending = true
                activity.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
            }
            .create()
            .also { dialog ->
                dialog.setOnDismissListener { microphoneSettingsDialog = null }
                dialog.show()
            }
    }

    /**
     * Requires a hosted view; does nothing if already visible. Voice readiness starts from the
     * view's current state; restoreImePresentation's first callback clears it, and its completion
     * sets it again if the view is unchanged and still visible.
     */
    private fun show() {
        if (visible) return
        Log.i(TAG, "show")
        val view = hosted!!
        visible = true
        view.setImeVisible(true)
        view.visibility = View.VISIBLE
        if (desktopInput.parent === root) desktopInput.bringToFront()
        view.requestFocus()
        voice?.setReady(view.isImeReady())
        fitRemoteKeyboard()
        view.restoreImePresentation({
            voice?.setReady(false)
        }) { error ->
            if (hosted !== view || closed) return@restoreImePresentation
            if (error != null) fail(error) else if (visible) voice?.setReady(true)
        }
    }

    /**
     * Returning from settings calls microphoneGranted only if the permission is now held.
     */
    fun onHostResumed() {
        if (microphoneSettingsPending && !closed) {
            microphoneSettingsPending = false
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                microphoneGranted()
            }
        }
        // Restore a keyboard that was hidden when an external activity started.
        if (restoreOnResume && hosted != null && !closed) {
            restoreOnResume = false
            show()
        }
    }

    /**
     * Stops monitoring, cancels any voice session and ends a forwarded gesture. It must run while
     * hosted is still set, because sendMotion dereferences it.
     */
    private fun cancelInteraction() {
        stopVoiceStartMonitor()
        voice?.finish(true)
        if (hosted != null && directTouchActive) sendMotion(MotionEvent.ACTION_CANCEL, 0f, 0f, SystemClock.uptimeMillis())
        directTouchActive = false
        directTouchDownTime = 0L
    }

    /**
     * Keeps the hosted view and popup, but fitRemoteKeyboard shrinks the popup to 1x1 and makes it
     * untouchable; without a popup, the overlay is synced to invisible.
     */
    fun hide() {
        Log.i(TAG, "hide")
        cancelInteraction()
        hosted?.let {
            it.setImeVisible(false)
            it.visibility = View.INVISIBLE
        }
        visible = false
        voice?.setReady(false)
        desktopWindow?.setVisible(false)
        fitRemoteKeyboard()
        desktopInput.requestFocus()
    }

    /**
     * A null error releases the keyboard without a toast or log.
     */
    private fun fail(error: String?) {
        if (hosted == null || closed) return
        if (error != null) Log.e(TAG, "${profile.label} failed: $error")
        releaseKeyboard()
        if (error != null) {
            Toast.makeText(
                activity,
                activity.getString(R.string.ime_start_failed, profile.displayName(activity), error),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * Tears down every presentation and the hosted view. hosted is cleared before the view is
     * closed, so callbacks from the closing view fail their identity check. Focus returns to
     * desktopInput.
     */
    private fun releaseKeyboard() {
        cancelInteraction()
        desktopOverlay?.close()
        desktopOverlay = null
        overlayRenderer?.setImeOverlay(null)
        desktopWindow?.close()
        desktopWindow = null
        releasePhonePreview()
        input.reset()
        voice?.close()
        voice = null
        touchRegions.clear()
        restoreOnResume = false
        val view = hosted
        hosted = null
        visible = false
        view?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.close()
        }
        phoneInputRegion?.close()
        phoneInputRegion = null
        phoneWindow?.dismiss()
        phoneWindow = null
        desktopInput.requestFocus()
    }

    /**
     * Idempotent. Clearing the permission flags makes late permission results and the next resume
     * do nothing, and the sink is closed last, after releaseKeyboard has reset it.
     */
    override fun close() {
        if (closed) return
        closed = true
        remoteContainer?.removeOnLayoutChangeListener(remoteLayout)
        microphoneRequestPending = false
        microphoneSettingsPending = false
        microphoneSettingsDialog?.dismiss()
        microphoneSettingsDialog = null
        systemIme?.close()
        systemIme = null
        releaseKeyboard()
        input.close()
    }
}
