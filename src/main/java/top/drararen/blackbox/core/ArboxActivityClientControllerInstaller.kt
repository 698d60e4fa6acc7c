/*
 * Replaces the IActivityClientController held statically by android.app.ActivityClient with a
 * dynamic proxy whose handler handles some calls itself, changes some arguments, and forwards the
 * rest to the real controller. The install paths read the current controller by reflection and
 * unwrap it if it is already one of these proxies. They then check the real binder's interface
 * descriptor and set the new proxy through ActivityClient's setter. Whether the getter, setter and
 * interface exist is probed once and cached in two volatile fields. Installs return a
 * newline-separated key=value report, but reflection failures in install and installIfNeeded
 * propagate as exceptions.
 */
package top.drararen.blackbox.core

import android.app.ActivityManager
import android.os.IBinder
import android.os.IInterface
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import top.drararen.blackbox.app.ArctrlSandboxMirrorProjection
import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.app.HostedActivities
import top.drararen.blackbox.fake.frameworks.BActivityManager
import top.drararen.blackbox.fake.service.ArboxActivityLifecycleCallbacks
import top.drararen.blackbox.utils.Slog
import top.drararen.blackbox.utils.compat.TaskDescriptionCompat

/** Installs a Java proxy around ActivityClient's IActivityClientController. */
object ArboxActivityClientControllerInstaller {
    private const val DESCRIPTOR = "android.app.IActivityClientController"
    private const val TAG = "ArboxActivityClient"

    /**
     * Probe cache: null means not probed yet, true means supported, false means unsupported with
     * the message kept in unavailableReason.
     */
    @Volatile
    private var available: Boolean? = null

    @Volatile
    private var unavailableReason: String? = null

    @JvmStatic
    fun install(): String {
        val activityClient = Class.forName("android.app.ActivityClient")
        return install(activityClient, currentController(activityClient))
    }

    @JvmStatic
    fun installIfNeeded(force: Boolean) {
        val activityClient = Class.forName("android.app.ActivityClient")
        val current = currentController(activityClient)
        if (!force && isInstalled(current)) {
            return
        }
        install(activityClient, current)
    }

    @JvmStatic
    fun installWithReport(): String {
        // Only this entry point checks the cached probe first and turns an unsupported platform
        // into a report. The other install paths would throw from Class.forName or
        // getDeclaredMethod instead.
        unavailableReason()?.let {
            return "success=true\njavaControllerInstalled=false\nstage=unsupported\nmessage=$it"
        }
        val activityClient = Class.forName("android.app.ActivityClient")
        return install(activityClient, currentController(activityClient))
    }

    @JvmStatic
    fun isAvailable(): Boolean = unavailableReason() == null

    private fun currentController(activityClient: Class<*>): Any? {
        val getter = activityClient.getDeclaredMethod("getActivityClientController").apply {
            isAccessible = true
        }
        return getter.invoke(null)
    }

    private fun install(activityClient: Class<*>, currentController: Any?): String {
        // Loaded without initialization from the system class loader; the proxy is defined in that
        // same loader so the setter accepts it as the declared parameter type.
        val controllerInterface = Class.forName(
            DESCRIPTOR,
            false,
            ClassLoader.getSystemClassLoader()
        )
        // Unwrapping keeps exactly one handler between ActivityClient and the real controller,
        // however many times install runs.
        val realController = unwrapRealController(currentController)
        val realDescriptor = controllerDescriptor(realController)
        // A null descriptor (the controller is null or not an IInterface) does not stop the
        // install; only a readable, different string does. controllerDescriptor returns "" for a
        // null binder and an error text when reading fails, so both of those end at
        // stage=descriptor.
        if (realDescriptor != null && DESCRIPTOR != realDescriptor) {
            val message = "unexpected real descriptor: $realDescriptor"
            Slog.w(TAG, "Skip ActivityClientController proxy: $message")
            return "success=true\njavaControllerInstalled=false\nstage=descriptor\nmessage=$message"
        }

        val proxy = Proxy.newProxyInstance(
            controllerInterface.classLoader,
            arrayOf(controllerInterface),
            ControllerInvocationHandler(realController)
        )
        val setter = activityClient.getDeclaredMethod(
            "setActivityClientController",
            controllerInterface
        ).apply { isAccessible = true }
        setter.invoke(null, proxy)
        return "success=true\njavaControllerInstalled=true\nrealDescriptor=${realDescriptor ?: "unknown"}"
    }

    /**
     * Double-checked probe: the unlocked read serves the common case, and the second read under
     * the lock lets only one thread do the reflective lookups. On failure the reason is written
     * before available=false, so a reader that sees false also sees the message.
     */
    private fun unavailableReason(): String? {
        available?.let { known ->
            return if (known) null else unavailableReason
        }
        synchronized(this) {
            available?.let { known ->
                return if (known) null else unavailableReason
            }
            return try {
                val activityClient = Class.forName("android.app.ActivityClient")
                val controllerInterface = Class.forName(
                    DESCRIPTOR,
                    false,
                    ClassLoader.getSystemClassLoader()
                )
                activityClient.getDeclaredMethod("getActivityClientController")
                activityClient.getDeclaredMethod(
                    "setActivityClientController",
                    controllerInterface
                )
                available = true
                unavailableReason = null
                null
            } catch (throwable: Throwable) {
                // Prefers the wrapped cause, so an ExceptionInInitializerError is reported by the
                // exception thrown inside it.
                val cause = throwable.cause ?: throwable
                unavailableReason = "${cause.javaClass.simpleName}: ${cause.message}"
                available = false
                unavailableReason
            }
        }
    }

    private fun unwrapRealController(value: Any?): Any? {
        if (!isInstalled(value)) {
            return value
        }
        // isInstalled has just confirmed both the proxy class and the handler type, so this cast
        // holds.
        val handler = Proxy.getInvocationHandler(value) as ControllerInvocationHandler
        return handler.realController
    }

    private fun isInstalled(value: Any?): Boolean {
        return value != null &&
            Proxy.isProxyClass(value.javaClass) &&
            Proxy.getInvocationHandler(value) is ControllerInvocationHandler
    }

    private fun controllerDescriptor(value: Any?): String? {
        return try {
            if (value !is IInterface) {
                null
            } else {
                // Any exception here is turned into text instead of being thrown, so the install
                // path always gets a string or null.
                value.asBinder()?.interfaceDescriptor ?: ""
            }
        } catch (throwable: Throwable) {
            val actual = throwable.cause ?: throwable
            "${actual.javaClass.simpleName}: ${actual.message}"
        }
    }

    class ControllerInvocationHandler(
        val realController: Any?
    ) : InvocationHandler {
        /**
         * Checks run in a fixed order: Object methods, then HostedActivities, then the two
         * calling-identity queries, then local bookkeeping and argument rewriting, and finally
         * forwarding.
         */
        override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? {
            val methodName = method.name
            // Object methods are answered on the proxy itself. Equality and hash use proxy
            // identity and never reach the real controller.
            if (methodName == "toString" && (args == null || args.isEmpty())) {
                return "ArboxActivityClientController"
            }
            if (methodName == "hashCode" && (args == null || args.isEmpty())) {
                return System.identityHashCode(proxy)
            }
            if (methodName == "equals" && args != null && args.size == 1) {
                return proxy === args[0]
            }

            // HostedActivities gets the first chance at every other call. Any result other than
            // the FORWARD sentinel, including null, becomes the call's return value.
            val hostedResult = HostedActivities.controller(method, args)
            if (hostedResult !== HostedActivities.FORWARD) {
                return hostedResult
            }

            // The calling package and calling activity come from BActivityManager for the token
            // and the current sandbox user id; the real controller is not asked.
            if (methodName == "getCallingPackage" && args != null && args.size == 1) {
                return BActivityManager.get().getCallingPackage(args[0] as IBinder, BActivityThread.getUserId())
            }
            if (methodName == "getCallingActivity" && args != null && args.size == 1) {
                return BActivityManager.get().getCallingActivity(args[0] as IBinder, BActivityThread.getUserId())
            }

            // Bookkeeping runs before forwarding, so it is recorded even if the real call then
            // throws.
            patchProcessLocalState(methodName, args)
            if (methodName == "setRequestedOrientation" && args != null && args.size > 1 && args[1] is Int) {
                // args is changed in place and that same array is forwarded, so the real
                // controller receives the sanitized orientation. args[0] is passed to the
                // sanitizer as it is.
                args[1] = ArctrlSandboxMirrorProjection.sanitizeHostRequestedOrientation(args[0], args[1] as Int)
            } else if (methodName == "setTaskDescription" && args != null && args.size > 1) {
                (args[1] as? ActivityManager.TaskDescription)?.let {
                    // Only a TaskDescription argument is replaced; a null or another type is
                    // forwarded unchanged.
                    args[1] = TaskDescriptionCompat.fix(it)
                }
            }
            return invokeTarget(realController, method, args)
        }

        private fun patchProcessLocalState(method: String, args: Array<out Any?>?) {
            // Each tracked call must have an IBinder token first; with no arguments or another
            // first value, nothing is recorded.
            val token = args?.firstOrNull() as? IBinder ?: return
            when (method) {
                "activityDestroyed" -> {
                    ArboxActivityLifecycleCallbacks.onDestroyed(token)
                    BActivityManager.get().onActivityDestroyed(token)
                }
                "activityResumed" -> {
                    BActivityManager.get().onActivityResumed(token)
                    ArboxActivityLifecycleCallbacks.onResumed(token)
                }
                "finishActivity", "finishActivityWithKeyEvent" -> {
                    BActivityManager.get().onFinishActivity(token)
                }
            }
        }

        companion object {
            /**
             * Reflection wraps the controller's own exceptions in InvocationTargetException.
             * Rethrowing the cause lets callers see the original exception, such as a
             * RemoteException.
             */
            private fun invokeTarget(target: Any?, method: Method, args: Array<out Any?>?): Any? {
                if (target == null) {
                    throw IllegalStateException("real ActivityClient controller missing")
                }
                return try {
                    method.invoke(target, *(args ?: emptyArray<Any?>()))
                } catch (throwable: InvocationTargetException) {
                    throw throwable.cause ?: throwable
                }
            }
        }
    }
}
