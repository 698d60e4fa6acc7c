/*
 * Wraps a proxy binder in the service interface produced by the stub class's asInterface, writes
 * that interface into the mService field of the object the application context returns for the
 * smtops service, and registers the raw binder with ArboxFrameworkServiceCache. Each step appends
 * a ';key=value' pair to one StringBuilder, so the returned string lists every outcome in order
 * after a success flag and a patched count. Failures inside the field patch are caught and
 * reported there. Failures while getting the context, resolving the stub or installing the cache
 * entry end the whole call with success=false.
 */
package top.drararen.blackbox.core

import android.os.IBinder
import android.os.IInterface

import java.lang.reflect.Field

import kotlin.jvm.JvmStatic

import top.drararen.blackbox.BlackBoxCore

object ArboxSmtOpsInstaller {
    /**
     * Loaded by name through reflection; if the class is absent, Class.forName throws and the
     * install reports success=false.
     */
    private const val SERVICE_STUB = "com.android.internal.app.ISmtOpsService\$Stub"

    // Points the process-wide smtops manager at the given proxy binder and reports what was patched.
    @JvmStatic
    fun installAfterBindApplication(proxy: IBinder?): String {
        // With no proxy nothing is touched, not even the cache, and the result carries no success
        // field.
        if (proxy == null) {
            return "skipped:null-proxy"
        }
        val report = StringBuilder()
        return try {
            val context = BlackBoxCore.getContext()
            val manager = context.getSystemService("smtops")
            val service = asInterface(proxy)
            var patched = 0
            // patchManager catches its own errors, so the cache install below still runs when the
            // field write fails; patched ends as 0 or 1.
            patched += patchManager(manager, service, report)
            append(report, "serviceManagerCache", ArboxFrameworkServiceCache.install("smtops", proxy))
            "success=true;patched=$patched$report"
        } catch (throwable: Throwable) {
            // Reflective invoke wraps the real failure in InvocationTargetException, so the cause
            // is reported when present, followed by the pairs gathered before the failure.
            val target = throwable.cause ?: throwable
            "success=false;stage=install;message=${target.javaClass.simpleName}:${target.message}$report"
        }
    }

    private fun asInterface(binder: IBinder): IInterface {
        val stubClass = Class.forName(SERVICE_STUB)
        val method = stubClass.getDeclaredMethod("asInterface", IBinder::class.java)
        method.isAccessible = true
        return method.invoke(null, binder) as IInterface
    }

    /**
     * Returns 1 only when the field was actually replaced. A null manager, a missing field, an
     * equal binder or any thrown error each return 0 and leave one report entry.
     */
    private fun patchManager(manager: Any?, service: IInterface, report: StringBuilder): Int {
        if (manager == null) {
            append(report, "context", "null")
            return 0
        }
        return try {
            val field = findField(manager.javaClass, "mService")
            if (field == null) {
                append(report, "context.mService", "missing")
                return 0
            }
            field.isAccessible = true
            val current = field.get(manager)
            // Skipping an equal binder makes repeated installs report already instead of
            // overwriting the field again.
            if (isSameBinder(current, service)) {
                append(report, "context.mService", "already")
                return 0
            }
            field.set(manager, service)
            append(report, "context.mService", "installed")
            1
        } catch (throwable: Throwable) {
            append(report, "context.mService", error(throwable))
            0
        }
    }

    private fun isSameBinder(current: Any?, service: IInterface): Boolean {
        // Matches either the very same wrapper or two wrappers around the same binder, so a
        // different proxy object for this binder counts as already installed.
        return current === service || current is IInterface && current.asBinder() === service.asBinder()
    }

    /**
     * Walks up the superclass chain because getDeclaredField only sees a class's own fields;
     * returns null once the top of the chain is passed without a match.
     */
    private fun findField(type: Class<*>?, name: String): Field? {
        var current = type
        while (current != null) {
            try {
                return current.getDeclaredField(name)
            } catch (_: NoSuchFieldException) {
                current = current.superclass
            }
        }
        return null
    }

    private fun error(throwable: Throwable): String {
        // Formats a report value as ClassName:message, preferring the wrapped cause.
        val target = throwable.cause ?: throwable
        return "${target.javaClass.simpleName}:${target.message}"
    }

    private fun append(report: StringBuilder, key: String, value: String) {
        report.append(';').append(key).append('=').append(value)
    }
}
