/*
 * Forces an activity window to a fixed, centred size by writing the window layout and attributes
 * and, once the decor is attached, the decor's layout params. If the decor exists but is not
 * attached yet, the request is stored in a map weakly keyed by activity. It is then retried from
 * both an attach listener and a posted runnable. The first retry that finds the decor attached
 * removes the entry and calls patch again with the latest size.
 */
package top.drararen.blackbox.app

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import kotlin.jvm.JvmStatic

object ArctrlSandboxWindowBoundsPatcher {
    /**
     * Latest pending request for one activity; each schedule call overwrites width, height and
     * logTag.
     */
    class PendingPatch(
        activity: Activity
    ) {
        // The activity and its decor (which reaches the activity through its window) are held
        // weakly, so this value never keeps its weak key alive.
        private val activityReference = WeakReference(activity)
        private var decorReference: WeakReference<View>? = null
        var width = 0
        var height = 0
        var logTag = ""
        var decor: View?
            get() = decorReference?.get()
            set(value) { decorReference = value?.let(::WeakReference) }
        /**
         * True while the listener is registered on the current decor, so it is added only once and
         * removed before the decor changes or the patch runs.
         */
        var listenerAttached = false

        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                activityReference.get()?.let(::runPendingPatch)
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        }
    }

    private val pendingPatches = Collections.synchronizedMap(
        WeakHashMap<Activity, PendingPatch>()
    )

    @JvmStatic
    fun patch(activity: Activity, width: Int, height: Int, logTag: String) {
        var decor: View? = null
        try {
            // Null before the decor exists; in that case the window layout and attributes are
            // still set, but no retry is scheduled.
            decor = activity.window.peekDecorView()

            activity.window.setGravity(Gravity.CENTER)
            activity.window.setLayout(width, height)

            // Also write the bounds into the window attributes.
            val attrs = activity.window.attributes
            attrs.width = width
            attrs.height = height
            attrs.gravity = Gravity.CENTER
            activity.window.attributes = attrs

            if (decor == null) return
            if (!decor.isAttachedToWindow) {
                schedule(activity, decor, width, height, logTag)
                return
            }

            applyAttachedDecorBounds(activity, decor, attrs)
        } catch (throwable: Throwable) {
            // A decor that is not attached yet is patched again once it attaches.
            if (isViewNotAttachedError(throwable)) {
                // decor is still null here if peekDecorView itself threw, and schedule then looks
                // it up again.
                schedule(activity, decor, width, height, logTag)
            } else {
                Log.w(
                    logTag,
                    "Failed to patch BlackBox activity window bounds for ${activity.javaClass.name}: " +
                        throwable.message,
                    throwable
                )
            }
        }
    }

    private fun schedule(
        activity: Activity,
        incomingDecor: View?,
        width: Int,
        height: Int,
        logTag: String
    ) {
        val decor = incomingDecor ?: try {
            activity.window.peekDecorView()
        } catch (_: Throwable) {
            null
        }
        if (decor == null) return
        var attachListener = false
        // The synchronized map uses itself as its lock, so synchronizing on it makes the lookup
        // and the field updates one atomic step with respect to runPendingPatch.
        val pending = synchronized(pendingPatches) {
            val item = pendingPatches.getOrPut(activity) { PendingPatch(activity) }
            // When the same activity gets a new decor, the listener is taken off the old decor
            // first, so a stale decor cannot trigger the patch.
            if (item.decor !== decor) {
                if (item.listenerAttached) {
                    item.decor?.removeOnAttachStateChangeListener(item.listener)
                    item.listenerAttached = false
                }
                item.decor = decor
            }
            item.width = width
            item.height = height
            item.logTag = logTag
            if (!item.listenerAttached) {
                attachListener = true
                item.listenerAttached = true
            }
            item
        }
        if (attachListener) {
            // Added outside the lock, and only by the call that set listenerAttached, so each
            // decor gets the listener at most once.
            decor.addOnAttachStateChangeListener(pending.listener)
        }

        // The post also covers a decor that attaches before the listener is added; a second run is
        // harmless because the first successful run removes the entry.
        decor.post { runPendingPatch(activity) }
    }

    private fun runPendingPatch(activity: Activity) {
        // Take the pending patch out of the map before applying it.
        val pending = synchronized(pendingPatches) {
            val item = pendingPatches[activity] ?: return
            val decor = item.decor ?: return
            if (!decor.isAttachedToWindow) return
            pendingPatches.remove(activity)
            if (item.listenerAttached) {
                decor.removeOnAttachStateChangeListener(item.listener)
                item.listenerAttached = false
            }
            item
        }
        // Called outside the lock, because patch may schedule again and create a fresh entry.
        patch(activity, pending.width, pending.height, pending.logTag)
    }

    private fun applyAttachedDecorBounds(
        activity: Activity,
        decor: View,
        windowAttrs: WindowManager.LayoutParams
    ) {
        val currentLayout = decor.layoutParams
        // Edits the decor's own window params in place so their other fields are kept; otherwise
        // the window attributes are applied.
        if (currentLayout is WindowManager.LayoutParams) {
            currentLayout.width = windowAttrs.width
            currentLayout.height = windowAttrs.height
            currentLayout.gravity = Gravity.CENTER
            decor.layoutParams = currentLayout
            activity.windowManager.updateViewLayout(decor, currentLayout)
        } else {
            activity.windowManager.updateViewLayout(decor, windowAttrs)
        }
    }

    private fun isViewNotAttachedError(throwable: Throwable): Boolean {
        // Only an IllegalArgumentException with this message text counts; patch logs any other
        // failure instead of retrying.
        if (throwable !is IllegalArgumentException) return false
        val message = throwable.message ?: return false
        return message.contains("not attached to window manager")
    }
}
