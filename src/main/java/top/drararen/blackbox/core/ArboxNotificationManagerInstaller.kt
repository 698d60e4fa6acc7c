/*
 * Installs a given notification manager binder into this process. It converts the binder once with
 * INotificationManager.Stub.asInterface and writes the result into NotificationManager's static
 * sService and into the mService of the context's manager. It then registers the same binder
 * through ArboxFrameworkServiceCache.install. The count of replaced fields and the ';'-separated
 * entries for each step are returned in one status string.
 */
package top.drararen.blackbox.core

import android.content.Context
import android.os.IBinder
import android.os.IInterface
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import kotlin.jvm.JvmStatic

object ArboxNotificationManagerInstaller {
    private const val SERVICE_STUB = "android.app.INotificationManager\$Stub"
    private const val MANAGER_CLASS = "android.app.NotificationManager"

    @JvmStatic
    fun installAfterBindApplication(context: Context?, proxy: IBinder?): String {
        if (proxy == null) return "skipped:null-proxy"
        val report = StringBuilder()
        return try {
            // A failure here goes to the outer catch and is reported as stage=install with an
            // empty report.
            val service = asInterface(proxy)
            var patched = 0
            // Each patch adds 1 only if it wrote a field, so the total ranges from 0 to 2.
            patched += patchStaticService(service, report)
            patched += patchManager(
                context?.getSystemService(Context.NOTIFICATION_SERVICE),
                service,
                report
            )
            // The cache step runs even when both patches added 0, and its string result is
            // recorded as is.
            val cache = ArboxFrameworkServiceCache.install(Context.NOTIFICATION_SERVICE, proxy)
            append(report, "serviceManagerCache", cache)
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

    private fun patchStaticService(service: Any?, report: StringBuilder): Int {
        return try {
            val field = findField(Class.forName(MANAGER_CLASS), "sService")
            // A non-static sService is treated as missing, because the write below uses a null
            // receiver.
            if (field == null || !Modifier.isStatic(field.modifiers)) {
                append(report, "NotificationManager.sService", "missing")
                return 0
            }
            field.isAccessible = true
            // A field that already wraps the same binder is counted as already, so repeated
            // installs do not rewrite it.
            if (isSameBinder(field.get(null), service)) {
                append(report, "NotificationManager.sService", "already")
                0
            } else {
                field.set(null, service)
                append(report, "NotificationManager.sService", "installed")
                1
            }
        } catch (throwable: Throwable) {
            append(report, "NotificationManager.sService", error(throwable))
            0
        }
    }

    /**
     * Replaces the mService of the context's manager and returns 1 only when it writes. A null
     * manager, a missing field or a reflection failure returns 0 and adds a report entry.
     */
    private fun patchManager(manager: Any?, service: Any?, report: StringBuilder): Int {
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
            if (isSameBinder(field.get(manager), service)) {
                append(report, "context.mService", "already")
                0
            } else {
                field.set(manager, service)
                append(report, "context.mService", "installed")
                1
            }
        } catch (throwable: Throwable) {
            append(report, "context.mService", error(throwable))
            0
        }
    }

    /**
     * Identity comes first, which also covers two nulls; otherwise two different wrappers count as
     * the same when their binders are identical. A null or non-IInterface current value gives
     * false, so the field is written.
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
        // Entries use ';' to match the separator of the header that install builds.
        report.append(';').append(name).append('=').append(value)
    }

    private fun error(throwable: Throwable): String {
        val target = throwable.cause ?: throwable
        return target.javaClass.simpleName + ':' + target.message
    }
}
