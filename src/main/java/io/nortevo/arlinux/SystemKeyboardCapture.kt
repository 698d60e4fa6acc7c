/*
 * Turns system keyboard capture on or off for an activity's window, choosing between a public
 * LayoutParams setter and a vendor window manager, both looked up by reflection when the object
 * loads. The public setter wins when both exist. A failed lookup leaves its field null, and
 * `setEnabled` returns false when both are null.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.ComponentName
import android.util.Log
import android.view.Window
import android.view.WindowManager
import java.lang.reflect.Method

/** Requests system keyboard capture through the public API or Samsung's window manager. */
object SystemKeyboardCapture {
    /**
     * Resolved once; null when the running platform lacks the method.
     */
    private val setter = try {
        WindowManager.LayoutParams::class.java
            .getMethod("setKeyboardCaptureEnabled", java.lang.Boolean.TYPE)
    } catch (_: NoSuchMethodException) {
        null
    }

    private class Samsung(
        val manager: Any,
        val request: Method,
    )

    /**
     * Null when the vendor class or its methods are missing, access is denied, or getInstance
     * returns null.
     */
    private val samsung: Samsung? = try {
        val type = Class.forName("com.samsung.android.view.SemWindowManager")
        val manager = type.getMethod("getInstance").invoke(null)
        manager?.let {
            Samsung(it, type.getMethod("requestMetaKeyEvent", ComponentName::class.java, java.lang.Boolean.TYPE))
        }
    } catch (_: ReflectiveOperationException) {
        null
    } catch (_: SecurityException) {
        null
    }

    val publicApiSupported: Boolean
        get() = setter != null

    /**
     * Returns true only after a backend call completed without throwing and, on the vendor path,
     * did not return false.
     */
    fun setEnabled(activity: Activity, enabled: Boolean, window: Window = activity.window): Boolean {
        val public = setter
        val vendor = samsung
        if (public == null && vendor == null) return false
        return try {
            val backend = if (public != null) {
                // The public setter is reached reflectively so older platforms still load.
                val params = window.attributes
                public.invoke(params, enabled)
                // The params object is changed in place and then assigned back so the window
                // applies the new flag.
                window.attributes = params
                "public"
            } else {
                // Only an explicit false result counts as a refused request.
                if (vendor!!.request.invoke(vendor.manager, activity.componentName, enabled) == false) return false
                "samsung"
            }
            Log.i("Arlinux", "System keyboard capture backend=$backend enabled=$enabled")
            true
        } catch (error: ReflectiveOperationException) {
            Log.e("Arlinux", "Cannot configure system keyboard capture", error)
            false
        } catch (error: SecurityException) {
            Log.e("Arlinux", "System keyboard capture denied", error)
            false
        }
    }
}
