/*
 * Points the process's cached IActivityManager singletons at a manager built from a supplied proxy
 * binder. createProcessLocalManager converts each binder with IActivityManager.Stub.asInterface.
 * When an original binder exists, it wraps both in a dynamic proxy that sends most calls to the
 * proxy manager and a few completion calls to the original one. installSingleton then writes that
 * object into the mInstance field of the android.util.Singleton held by ActivityManager and
 * ActivityManagerNative. The returned string gives the number of singletons replaced, followed by
 * a ;field=status entry for each one.
 */
package top.drararen.blackbox.core

import android.os.IBinder
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import top.drararen.blackbox.utils.Slog

object ArboxActivityManagerInstaller {
    private const val TAG = "ArboxActivityManagerInstaller"
    private const val ACTIVITY_MANAGER_CLASS = "android.app.ActivityManager"
    private const val ACTIVITY_MANAGER_NATIVE_CLASS = "android.app.ActivityManagerNative"
    private const val ACTIVITY_MANAGER_STUB_CLASS = "android.app.IActivityManager\$Stub"
    private const val ACTIVITY_MANAGER_INTERFACE_CLASS = "android.app.IActivityManager"
    private const val SINGLETON_CLASS = "android.util.Singleton"

    /**
     * These calls are routed to the original manager rather than the proxy.
     */
    private val PROCESS_LOCAL_COMPLETION_METHODS = setOf(
        "publishService",
        "serviceDoneExecuting",
        "setRenderThread",
        "unbindFinished",
    )

    /**
     * Answered with false locally; neither manager receives these calls.
     */
    private val PROCESS_LOCAL_ALLOWED_QUERY_METHODS = setOf(
        "isBackgroundRestricted",
    )

    @JvmStatic
    fun install(original: IBinder?, proxy: IBinder?): String {
        if (proxy == null) {
            return "skipped"
        }
        return try {
            val activityManager = createProcessLocalManager(original, proxy)
            val report = StringBuilder()
            val count = installSingleton(
                ACTIVITY_MANAGER_CLASS,
                "IActivityManagerSingleton",
                activityManager,
                report
            ) + installSingleton(
                ACTIVITY_MANAGER_NATIVE_CLASS,
                "gDefault",
                activityManager,
                report
            )
            "installed=$count$report"
        } catch (throwable: Throwable) {
            val cause = throwable.cause ?: throwable
            "failed:${cause.javaClass.simpleName}:${cause.message}"
        }
    }

    @JvmStatic
    fun installAfterBindApplication(original: IBinder?, proxy: IBinder?): String {
        if (proxy == null) {
            return "skipped"
        }
        return try {
            val result = install(original, proxy)
            Slog.i(TAG, "installAfterBindApplication: $result")
            result
        } catch (throwable: Throwable) {
            val cause = throwable.cause ?: throwable
            "failed:${cause.javaClass.simpleName}:${cause.message}"
        }
    }

    /**
     * Returns 1 when mInstance was written and 0 otherwise, so install can add the two results. A
     * missing class or field is reported as "absent", and a null singleton as "missing-singleton".
     */
    private fun installSingleton(
        ownerClassName: String,
        fieldName: String,
        activityManager: Any,
        report: StringBuilder
    ): Int {
        return try {
            val ownerClass = Class.forName(ownerClassName)
            val singletonField = ownerClass.getDeclaredField(fieldName).apply {
                isAccessible = true
            }
            val singleton = singletonField.get(null)
            if (singleton == null) {
                append(report, fieldName, "missing-singleton")
                return 0
            }

            val singletonClass = Class.forName(SINGLETON_CLASS)
            val instanceField = singletonClass.getDeclaredField("mInstance").apply {
                isAccessible = true
            }
            // Overwrites whatever instance was cached, so later reads of this singleton's
            // mInstance return activityManager.
            instanceField.set(singleton, activityManager)
            append(report, fieldName, "installed:${activityManager.javaClass.name}")
            1
        } catch (_: ClassNotFoundException) {
            append(report, fieldName, "absent")
            0
        } catch (_: NoSuchFieldException) {
            append(report, fieldName, "absent")
            0
        } catch (throwable: Throwable) {
            val cause = throwable.cause ?: throwable
            append(report, fieldName, "failed:${cause.javaClass.simpleName}:${cause.message}")
            0
        }
    }

    private fun append(report: StringBuilder, key: String, value: String) {
        report.append(';').append(key).append('=').append(value)
    }

    private fun createProcessLocalManager(original: IBinder?, proxy: IBinder): Any {
        val proxyManager = asActivityManager(proxy)
        // With no original binder, the proxy manager is installed as it is. Completion calls then
        // go to it too, and isBackgroundRestricted is not answered locally.
        if (original == null) {
            Slog.w(TAG, "original ActivityManager missing; using arbox proxy for all methods")
            return proxyManager
        }

        val originalManager = asActivityManager(original)
        val interfaceClass = Class.forName(ACTIVITY_MANAGER_INTERFACE_CLASS)
        return Proxy.newProxyInstance(
            interfaceClass.classLoader,
            arrayOf(interfaceClass),
            InvocationHandler { _, method, args ->
                try {
                    if (PROCESS_LOCAL_ALLOWED_QUERY_METHODS.contains(method.name)) {
                        return@InvocationHandler false
                    }

                    val target = if (PROCESS_LOCAL_COMPLETION_METHODS.contains(method.name)) {
                        originalManager
                    } else {
                        proxyManager
                    }
                    // A null args array is used for no-argument methods, so it is replaced by an
                    // empty array before invoke.
                    method.invoke(target, *(args ?: emptyArray<Any?>()))
                } catch (throwable: InvocationTargetException) {
                    // Rethrows the manager's own exception instead of the reflection wrapper.
                    throw throwable.targetException ?: throwable
                }
            }
        )
    }

    private fun asActivityManager(proxy: IBinder): Any {
        val stubClass = Class.forName(ACTIVITY_MANAGER_STUB_CLASS)
        val method = stubClass.getDeclaredMethod("asInterface", IBinder::class.java).apply {
            isAccessible = true
        }
        return method.invoke(null, proxy) ?: error("IActivityManager.Stub.asInterface returned null")
    }
}
