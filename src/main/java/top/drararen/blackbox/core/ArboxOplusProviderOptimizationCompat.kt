/*
 * Wraps the object in ActivityThread's mOplusActivityThreadExt field in a proxy that reports the
 * provider optimization as disabled and returns no provider from getOplusContentProvider; every
 * other method is forwarded to the original object. disableProviderFastPath recognizes its own
 * Handler and stops, so repeated calls install only one proxy. A missing class or field, a null
 * value or a field whose type is not an interface each give a skipped status instead of an error.
 */
package top.drararen.blackbox.core

import android.app.ActivityThread
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.jvm.JvmStatic
import top.drararen.blackbox.BlackBoxCore

object ArboxOplusProviderOptimizationCompat {
    private const val ACTIVITY_THREAD_CLASS = "android.app.ActivityThread"
    private const val EXT_FIELD = "mOplusActivityThreadExt"

    @JvmStatic
    fun disableProviderFastPath(): String {
        return try {
            val mainThread = BlackBoxCore.mainThread()
                ?: return "skipped:no-activity-thread"
            val field = ActivityThread::class.java
                .getDeclaredField(EXT_FIELD)
                .apply { isAccessible = true }
            // A null extension object means there is nothing to wrap, so nothing is written.
            val original = field.get(mainThread) ?: return "skipped:no-oplus-ext"

            if (Proxy.isProxyClass(original.javaClass) &&
                Proxy.getInvocationHandler(original) is Handler
            ) {
                return "already-installed"
            }
            val interfaceType = field.type
            // A dynamic proxy can only implement interfaces, so a field typed as a class cannot be
            // replaced.
            if (!interfaceType.isInterface) {
                return "skipped:non-interface:${interfaceType.name}"
            }

            // The proxy implements only the field's declared interface, so only that interface's
            // methods reach the Handler.
            field.set(
                mainThread,
                Proxy.newProxyInstance(
                    interfaceType.classLoader,
                    arrayOf(interfaceType),
                    Handler(original)
                )
            )
            "installed:${original.javaClass.name}"
        } catch (_: ClassNotFoundException) {
            "skipped:no-oplus-framework"
        } catch (_: NoSuchFieldException) {
            "skipped:no-oplus-framework"
        } catch (throwable: Throwable) {
            val target = throwable.cause ?: throwable
            "failed:${target.javaClass.simpleName}:${target.message}"
        }
    }

    /**
     * Answers the two provider methods with fixed values without calling the original; every other
     * call is forwarded.
     */
    class Handler(private val original: Any) : InvocationHandler {
        override fun invoke(proxy: Any?, method: Method, args: Array<Any?>?): Any? =
            when (method.name) {
                "isOplusProviderOptEnabled" -> false
                "getOplusContentProvider" -> null
                else -> try {
                    method.invoke(original, *(args ?: emptyArray()))
                } catch (throwable: InvocationTargetException) {
                    // Rethrows the original's own exception instead of the reflection wrapper;
                    // other reflection errors propagate unchanged.
                    throw throwable.targetException
                }
            }
    }
}
