/*
 * Finds the InputConnection behind a focused view and applies named text-editing operations to it.
 * `bind` reads the InputMethodManager's served view and connection by reflection. If the manager
 * serves nothing, `bind` creates a connection from the view itself, which this class then owns.
 * `edit` must follow a successful `bind`, and it runs each operation on the connection's own
 * handler thread. `close` finishes composing, and it also closes the connection only if this class
 * created it.
 */
package top.drararen.blackbox.app.hosted

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

import java.lang.ref.WeakReference

internal class HostedEditor : AutoCloseable {
    private val main = Handler(Looper.getMainLooper())
    private var view = WeakReference<View>(null)
    private var connection: InputConnection? = null
    /**
     * True only when `connection` came from `onCreateInputConnection` here, so this class must
     * call `closeConnection` on it.
     */
    private var owned = false

    fun bind(focused: View): Boolean {
        if (!focused.isAttachedToWindow) return false.also { close() }
        var owns = false
        val resolved = try {
            val manager = focused.context.getSystemService(InputMethodManager::class.java)
            // Older framework layouts without `mServedView` expose `getServedViewLocked`, which is
            // called while holding the lock of the manager's `mH` handler.
            val served = try {
                HostedPlatform.field(manager.javaClass, "mServedView").get(manager) as? View
            } catch (ignored: NoSuchFieldException) {
                val handler = HostedPlatform.field(manager.javaClass, "mH").get(manager)
                synchronized(handler) {
                    HostedPlatform.method(manager.javaClass, "getServedViewLocked")
                        .invoke(manager) as? View
                }
            }
            val wrapper = HostedPlatform.field(
                manager.javaClass,
                if (Build.VERSION.SDK_INT < 30) "mServedInputConnectionWrapper" else "mServedInputConnection",
            ).get(manager)
            if (served == null || wrapper == null) {
                // A connection this class already created for the same view is reused rather than
                // creating a second one.
                if (owned && view.get() === focused && connection != null) return true
                owns = true
                focused.onCreateInputConnection(EditorInfo())
            } else {
                // When the manager serves a different view that does not proxy `focused`, there is
                // no usable connection, so the binding is dropped.
                if (served !== focused && !served.checkInputConnectionProxy(focused)) {
                    close()
                    return false
                }
                HostedPlatform.method(wrapper.javaClass, "getInputConnection")
                    .invoke(wrapper) as? InputConnection
            }
        } catch (throwable: Exception) {
            Log.w("ArctrlHosted", "Cannot resolve editor connection", throwable)
            null
        }
        if (resolved == null) {
            close()
            return false
        }
        if (view.get() === focused && connection === resolved) return true
        // A connection this class owns is always closed when replaced. A borrowed one is closed
        // only when the view changes.
        if (owned || view.get() !== focused) close()
        view = WeakReference(focused)
        connection = resolved
        owned = owns
        return true
    }

    fun edit(action: String, text: String, first: Int, second: Int, onKey: (KeyEvent) -> Unit) {
        val target = connection ?: return
        val source = view.get() ?: return
        if (!source.isAttachedToWindow) {
            close()
            return
        }
        if (action == "sendKeyEvent") {
            // `first` is the key code and `second` the action, e.g. first=66 and second=0 give an
            // Enter key-down.
            onKey(KeyEvent(second, first))
            return
        }
        val executor = target.handler ?: main
        val operation = Runnable {
            // Operations can run after a rebind or a focus loss, so stale ones are dropped.
            // Unknown action names do nothing.
            if (connection !== target || view.get() !== source || !source.isAttachedToWindow || !source.hasFocus()) return@Runnable
            when (action) {
                "commitText" -> target.commitText(text, first)
                "setComposingText" -> target.setComposingText(text, first)
                "finishComposingText" -> target.finishComposingText()
                "deleteSurroundingText" -> target.deleteSurroundingText(first, second)
                "deleteSurroundingTextInCodePoints" -> target.deleteSurroundingTextInCodePoints(first, second)
                "setComposingRegion" -> target.setComposingRegion(first, second)
                "setSelection" -> target.setSelection(first, second)
                "performEditorAction" -> target.performEditorAction(first)
                "performContextMenuAction" -> target.performContextMenuAction(first)
            }
        }
        // Runs the operation inline when already on the connection's looper, so it is not deferred
        // behind queued work.
        if (executor.looper == Looper.myLooper()) operation.run() else executor.post(operation)
    }

    /**
     * The fields are cleared before the posted cleanup runs, so a later `bind` starts fresh even
     * while the old connection is still being finished.
     */
    override fun close() {
        val value = connection
        val opened = owned
        connection = null
        owned = false
        view.clear()
        if (value == null) return
        val executor = value.handler ?: main
        val operation = Runnable {
            value.finishComposingText()
            if (opened) value.closeConnection()
        }
        if (executor.looper == Looper.myLooper()) operation.run() else executor.post(operation)
    }
}
