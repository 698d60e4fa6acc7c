/*
 * Relays resume and destroy events of virtual-environment activities to two observer classes that
 * are located by name through reflection. Each event maps its binder token to an Activity through
 * BActivityThread, then calls the same-named method on the input bridge first and the mirror
 * controller second. An observer class that is absent from the classpath is skipped silently, and
 * any other failure is only logged, so a missing or broken observer does not break the lifecycle
 * callback.
 */
package top.drararen.blackbox.fake.service

import android.app.Activity
import android.os.IBinder
import java.lang.reflect.Modifier
import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.utils.Slog

object ArboxActivityLifecycleCallbacks {
    @JvmStatic
    fun onDestroyed(token: IBinder?) {
        val activity = activityForToken(token)
        notifyObserver(
            "top.drararen.blackboxa.input.SandboxInputBridge",
            "onVirtualActivityDestroyed",
            activity
        )
        notifyObserver(
            "top.drararen.blackboxa.view.main.ArctrlSandboxMirrorController",
            "onVirtualActivityDestroyed",
            activity
        )
    }

    @JvmStatic
    fun onResumed(token: IBinder?) {
        val activity = activityForToken(token)
        notifyObserver(
            "top.drararen.blackboxa.input.SandboxInputBridge",
            "onVirtualActivityResumed",
            activity
        )
        notifyObserver(
            "top.drararen.blackboxa.view.main.ArctrlSandboxMirrorController",
            "onVirtualActivityResumed",
            activity
        )
    }

    private fun activityForToken(token: IBinder?): Activity? {
        if (token == null) {
            return null
        }
        // Any exception from the lookup becomes null, which notifyObserver treats as nothing to
        // report.
        return runCatching {
            BActivityThread.getActivityByToken(token)
        }.getOrNull()
    }

    private fun notifyObserver(className: String, methodName: String, activity: Activity?) {
        if (activity == null) {
            return
        }
        try {
            val clazz = Class.forName(className)
            val method = clazz.getMethod(methodName, Activity::class.java)
            // A static method is called with no receiver; otherwise the Kotlin object singleton is
            // read from its static INSTANCE field.
            val target = if (Modifier.isStatic(method.modifiers)) {
                null
            } else {
                clazz.getField("INSTANCE").get(null)
            }
            method.invoke(target, activity)
        } catch (_: ClassNotFoundException) {
            // The observer class is optional.
        } catch (t: Throwable) {
            Slog.w(TAG, "Virtual activity observer failed $className#$methodName: ${t.message}")
        }
    }

    private const val TAG = "ArboxActivityLifecycle"
}
