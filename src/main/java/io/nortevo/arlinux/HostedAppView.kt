/*
 * Wraps one HostedSurfaceView so it can be used as an AndroidViewWindow.Content. Construction
 * picks how the guest is opened and hands the ready callback straight to the hosted view. After
 * that, each Content call is passed on to the hosted view. Every input forwarder reports the event
 * as handled, whatever the guest does with it. The close callback from the hosted view logs any
 * error and then calls onClosed.
 */
package io.nortevo.arlinux

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View

import java.io.File

import top.drararen.blackbox.app.ArctrlSandboxPinState
import top.drararen.blackbox.app.hosted.HostedSurfaceView

/** Adapts one BlackBox instance to the embedded-window abstraction. */
internal class HostedAppView(
    context: Context,
    packageName: String,
    intent: Intent?,
    apk: File? = null,
    ready: (String?) -> Unit,
    onClosed: (() -> Unit)?,
    onWindowPolicy: (Int) -> Unit,
    private val mapBounds: (Rect) -> Unit,
    wirelessAudio: Boolean,
) : AndroidViewWindow.Content {
    /**
     * The first callback passes on only the policy value and drops the other two arguments. The
     * second callback logs only a non-null error but calls onClosed in both cases.
     */
    private val hosted =
        HostedSurfaceView(
            context,
            { policy, _, _ -> onWindowPolicy(policy) },
            { error ->
                if (error != null) Log.e("ArlinuxHosted", "$packageName: $error")
                onClosed?.invoke()
            },
        )

    init {
        // Both audio flags follow the one wirelessAudio switch, so capture is never on without
        // keep-local, or the other way round.
        val pinState =
            ArctrlSandboxPinState().apply {
                // Wireless audio captures the sandbox audio and keeps it local.
                sandboxAudioCaptureEnabled = wirelessAudio
                sandboxAudioKeepLocal = wirelessAudio
            }
        when {
            // An apk takes priority even when an intent is also given. With neither, the guest is
            // opened by packageName alone. Otherwise the intent decides the target, and
            // packageName is only used in log messages.
            apk != null -> hosted.openApk(packageName, apk, pinState, ready)
            intent == null -> hosted.open(packageName, pinState, ready)
            else -> hosted.open(intent, pinState, onReady = ready)
        }
    }

    /** Opens a target Activity in the existing hosted sandbox. */
    fun launch(intent: Intent) {
        hosted.launch(intent)
    }

    override fun view(): View = hosted

    /**
     * The bounds mapper is handed through, so node rectangles can be converted by the caller's
     * mapBounds.
     */
    override fun accessibility(windowName: String): AccessibilityTree = RemoteAccessibility(hosted::accessibility, windowName, mapBounds)

    /**
     * Always reports success, because the result of the hosted edit is not checked.
     */
    override fun editIme(operation: String, text: String, first: Int, second: Int): Boolean {
        hosted.editIme(operation, text, first, second)
        return true
    }

    override fun setOutputSurface(
        surface: Surface?,
        bufferWidth: Int,
        bufferHeight: Int,
    ) {
        hosted.setOutputSurface(surface, bufferWidth, bufferHeight)
    }

    override fun setLocalFocus(focused: Boolean) {
        hosted.setLocalFocus(focused)
    }

    override fun forwardMotion(event: MotionEvent): Boolean {
        hosted.sendMotionEvent(event)
        return true
    }

    override fun forwardKey(event: KeyEvent): Boolean {
        // Back is turned into a sandbox back action on release; every other key
        // goes to the guest. The event is always reported as handled.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Key-down and cancelled releases are dropped, so one full press gives exactly one
            // back action.
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) hosted.back()
        } else {
            hosted.sendKeyEvent(event)
        }
        return true
    }

    override fun forwardText(text: String): Boolean {
        hosted.commitText(text)
        return true
    }

    override fun gamepadState(slot: Int, buttons: Int, axes: IntArray): Boolean {
        hosted.sendGamepadState(slot, buttons, axes)
        return true
    }

    /**
     * Releases the hosted sandbox view; later forwarding calls go to a closed view.
     */
    override fun destroy() = hosted.close()
}
