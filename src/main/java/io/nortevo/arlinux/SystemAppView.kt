/*
 * Bridges a window content slot to a virtual display owned by a remote system display service. The
 * first non-null output surface creates the display and launches the intent on it, and later
 * surfaces resize that display. Input, IME edits and accessibility requests are forwarded by
 * display id. An id below zero means no display exists yet, and the closed flag stops all
 * forwarding once destroy runs.
 */
package io.nortevo.arlinux

import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.Toast

/** Window content that shows a system activity on a display created by the system display service. */
class SystemAppView(
    context: Context,
    private val service: ISystemDisplayService,
    private val intent: Intent,
    private val focusChanged: () -> Unit,
    private val ready: () -> Unit,
    private val onTaskEnded: () -> Unit,
) : AndroidViewWindow.Content {
    private val anchor = View(context)
    private val main = Handler(Looper.getMainLooper())
    private val token = Binder()

    /**
     * Stays INVALID_DISPLAY until setOutputSurface gets a non-null surface; every check uses
     * display >= 0 to mean the display was created.
     */
    private var display = Display.INVALID_DISPLAY
    private var closed = false
    private val policy = object : ISystemWindowPolicy.Stub() {
        override fun taskEnded() {
            // The service calls this on a binder thread, so the work is posted to the main looper
            // and closed is checked again there; a task end racing with destroy then never reaches
            // onTaskEnded.
            main.post { if (!closed) onTaskEnded() }
        }
    }

    override fun view(): View = anchor
    override fun accessibility(windowName: String): AccessibilityTree =
        RemoteAccessibility(
            { request -> if (!closed && display >= 0) service.accessibility(display, request) else null },
            windowName,
        )
    override fun setLocalFocus(focused: Boolean) = focusChanged()
    override fun prepareIme() { if (!closed && display >= 0) service.focus(display) }
    override fun systemInputDisplay(): Int = display
    override fun editIme(operation: String, text: String, arg1: Int, arg2: Int): Boolean =
        !closed && display >= 0 && SystemInputMethodService.edit(display, operation, text, arg1, arg2)

    override fun setOutputSurface(surface: Surface?, width: Int, height: Int) {
        if (closed) return
        // A null surface before creation does nothing; once created, every later call resizes,
        // even with a null surface.
        if (display >= 0) {
            service.resize(display, surface, width, height, 240)
        } else if (surface != null) {
            display = service.create(surface, width, height, 240, token, policy)
            service.launch(display, intent)
            ready()
        }
    }

    override fun forwardMotion(event: MotionEvent): Boolean {
        if (display >= 0 && !closed) service.motion(display, event)
        // Returns true even before the display exists, so the event is consumed rather than passed
        // on.
        return true
    }

    override fun forwardKey(event: KeyEvent): Boolean {
        if (display >= 0 && !closed) service.key(display, event)
        return true
    }

    override fun forwardText(text: String): Boolean {
        if (display >= 0 && !closed) service.text(display, text)
        return true
    }

    override fun destroy() {
        // A repeat call returns here, so closeApp and focusChanged run at most once.
        if (closed) return
        closed = true
        // focusChanged sits in finally so it still runs when closing fails.
        try {
            if (display >= 0 && service.asBinder().isBinderAlive) service.closeApp(display)
        } catch (error: RemoteException) {
            Log.w(TAG, "Display service ended during window cleanup", error)
        } catch (error: RuntimeException) {
            Log.e(TAG, "Cannot stop system application", error)
            Toast.makeText(anchor.context, anchor.context.getString(R.string.system_app_close_failed), Toast.LENGTH_LONG).show()
        } finally { focusChanged() }
    }

    companion object { private const val TAG = "ArlinuxSystemDisplay" }
}
