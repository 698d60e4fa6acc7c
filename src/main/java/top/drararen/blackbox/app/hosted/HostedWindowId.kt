/*
 * Serves IWindowId for one view: it reports whether the view's window has focus and pushes focus
 * changes to registered remote observers. A window focus listener added in init drives both the
 * cached flag and the broadcasts. close kills the observer list and removes the listener on the
 * main thread.
 */
package top.drararen.blackbox.app.hosted

import android.os.Handler
import android.os.Looper
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.view.IWindowFocusObserver
import android.view.IWindowId
import android.view.View
import android.view.ViewTreeObserver

class HostedWindowId(
    private val view: View,
) : IWindowId.Stub(), AutoCloseable {
    private val main = Handler(Looper.getMainLooper())
    private val observers = RemoteCallbackList<IWindowFocusObserver>()

    /**
     * Volatile because isFocused runs on binder threads while the listener writes on the UI
     * thread.
     */
    @Volatile
    private var focused = view.hasWindowFocus()

    private val listener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        focused = hasFocus
        // beginBroadcast must be matched by finishBroadcast even if a call throws, hence the
        // finally.
        val count = observers.beginBroadcast()
        try {
            for (index in 0 until count) {
                try {
                    // A RemoteException from one observer is swallowed so the rest are still
                    // notified.
                    val observer = observers.getBroadcastItem(index)
                    if (hasFocus) observer.focusGained(asBinder()) else observer.focusLost(asBinder())
                } catch (_: RemoteException) {
                }
            }
        } finally {
            observers.finishBroadcast()
        }
    }

    init {
        view.viewTreeObserver.addOnWindowFocusChangeListener(listener)
    }

    private fun detach() {
        // Removing a listener from an observer that is no longer alive would throw, so it is
        // skipped.
        if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnWindowFocusChangeListener(listener)
    }

    override fun registerFocusObserver(observer: IWindowFocusObserver) {
        observers.register(observer)
    }

    override fun unregisterFocusObserver(observer: IWindowFocusObserver) {
        observers.unregister(observer)
    }

    override fun isFocused(): Boolean = focused

    override fun close() {
        observers.kill()
        // The listener is detached on the main thread; from any other thread it is posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) detach() else main.post(::detach)
    }
}
