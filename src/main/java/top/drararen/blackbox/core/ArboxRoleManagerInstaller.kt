/*
 * Installs a given role manager binder into the role manager objects of this process. It converts
 * the binder with IRoleManager.Stub.asInterface and writes the result into the mService of the
 * manager from the given context. It does the same for the manager from the BlackBoxCore context
 * when that is a different context object, then registers the binder through
 * ArboxFrameworkServiceCache.install. The result string carries the number of fields written and
 * one ';'-separated entry for each step.
 */
package top.drararen.blackbox.core

import android.content.Context
import android.os.IBinder
import android.os.IInterface
import java.lang.reflect.Field
import kotlin.jvm.JvmStatic
import top.drararen.blackbox.BlackBoxCore

object ArboxRoleManagerInstaller {
    private const val SERVICE_NAME = "role"
    private const val SERVICE_STUB = "android.app.role.IRoleManager\$Stub"

    @JvmStatic
    fun installAfterBindApplication(context: Context?, proxy: IBinder?): String {
        if (proxy == null) return "skipped:null-proxy"
        val report = StringBuilder()
        return try {
            val service = asInterface(proxy)
            var patched = 0
            patched += patchManager(
                context?.getSystemService(SERVICE_NAME),
                service,
                "context",
                report
            )
            // The identity check keeps the same context from being patched twice. A different
            // context may still return the same manager, and then the second patch reports already
            // and adds 0.
            BlackBoxCore.getContext()?.let { hostContext ->
                if (hostContext !== context) {
                    patched += patchManager(
                        hostContext.getSystemService(SERVICE_NAME),
                        service,
                        "hostContext",
                        report
                    )
                }
            }
            // The cache step runs whatever the patch count is, and its result string is recorded
            // under serviceManagerCache.
            append(
                report,
                "serviceManagerCache",
                ArboxFrameworkServiceCache.install(SERVICE_NAME, proxy)
            )
            "success=true;patched=$patched$report"
        } catch (throwable: Throwable) {
            val target = throwable.cause ?: throwable
            "success=false;stage=install;message=${target.javaClass.simpleName}:${target.message}$report"
        }
    }

    private fun asInterface(binder: IBinder): Any? {
        return Class.forName(SERVICE_STUB)
            .getDeclaredMethod("asInterface", IBinder::class.java)
            .apply { isAccessible = true }
            .invoke(null, binder)
    }

    private fun patchManager(
        manager: Any?,
        service: Any?,
        key: String,
        report: StringBuilder
    ): Int {
        if (manager == null) {
            // A null from getSystemService is reported as missing-manager, which keeps it apart
            // from a manager that lacks the field.
            append(report, "$key.mService", "missing-manager")
            return 0
        }
        return try {
            val field = findField(manager.javaClass, "mService")
            if (field == null) {
                append(report, "$key.mService", "missing-field")
                return 0
            }
            field.isAccessible = true
            // Comparing the underlying binders means a manager that already holds another wrapper
            // of the same binder is not rewritten.
            if (isSameBinder(field.get(manager), service)) {
                append(report, "$key.mService", "already")
                0
            } else {
                field.set(manager, service)
                append(report, "$key.mService", "installed")
                1
            }
        } catch (throwable: Throwable) {
            append(report, "$key.mService", error(throwable))
            0
        }
    }

    /**
     * Identity is checked first; otherwise two IInterface objects are the same when their asBinder
     * results are identical, and anything else, including a null current value, gives false.
     */
    private fun isSameBinder(current: Any?, service: Any?): Boolean {
        if (current === service) {
            return true
        }
        return current is IInterface &&
            service is IInterface &&
            current.asBinder() === service.asBinder()
    }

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

    private fun append(report: StringBuilder, name: String, value: String) {
        report.append(';').append(name).append('=').append(value)
    }

    private fun error(throwable: Throwable): String {
        val target = throwable.cause ?: throwable
        return target.javaClass.simpleName + ':' + target.message
    }
}
