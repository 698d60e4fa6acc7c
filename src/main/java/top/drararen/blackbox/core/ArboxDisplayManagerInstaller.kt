/*
 * Points the process's display-manager calls at a supplied binder after the application is bound.
 * The public entry point first registers the binder with ArboxFrameworkServiceCache under the
 * display service name. It then uses reflection to replace the DisplayManagerGlobal singleton's
 * mDm and empties its cached displays. Outcomes are returned as short status strings instead of
 * being thrown.
 */
package top.drararen.blackbox.core

import android.content.Context
import android.os.IBinder
import android.util.SparseArray
import java.lang.reflect.Field

object ArboxDisplayManagerInstaller {
    /**
     * Any reflection error is swallowed, and a field that is missing or not a SparseArray is left
     * untouched.
     */
    private fun clearCacheField(target: Any, name: String) {
        runCatching {
            val field = findField(target.javaClass, name) ?: return@runCatching
            field.isAccessible = true
            val value = field.get(target)
            if (value is SparseArray<*>) {
                value.clear()
            }
        }
    }

    /**
     * Walks up the superclass chain because getDeclaredField sees only a class's own fields, and
     * returns null once it passes Object.
     */
    private fun findField(cls: Class<*>?, name: String): Field? {
        var current = cls
        while (current != null) {
            try {
                return current.getDeclaredField(name)
            } catch (ignored: NoSuchFieldException) {
                current = current.superclass
            }
        }
        return null
    }

    @JvmStatic
    fun installAfterBindApplication(proxy: IBinder?): String {
        // With no binder, both steps are skipped.
        if (proxy == null) {
            return "skipped"
        }
        // The service cache is updated before the global swap, giving a result such as
        // "serviceCache=<cache result>,global=installed".
        return "serviceCache=" + ArboxFrameworkServiceCache.install(
            Context.DISPLAY_SERVICE,
            proxy
        ) + ",global=" + installDisplayManagerGlobal(proxy)
    }

    // Swaps DisplayManagerGlobal's mDm for an interface over the proxy and drops its cached displays.
    private fun installDisplayManagerGlobal(proxy: IBinder): String {
        return runCatching {
            val globalClass = Class.forName("android.hardware.display.DisplayManagerGlobal")
            val getInstance = globalClass.getDeclaredMethod("getInstance")
            getInstance.isAccessible = true
            // getInstance is static, so it is invoked with a null receiver.
            val global = getInstance.invoke(null) ?: return "missing-global"

            val stubClass = Class.forName("android.hardware.display.IDisplayManager\$Stub")
            val asInterface = stubClass.getMethod("asInterface", IBinder::class.java)
            val display = asInterface.invoke(null, proxy)
            val mDmField = findField(globalClass, "mDm") ?: return "missing-mDm"
            mDmField.isAccessible = true
            mDmField.set(global, display)

            // Clearing the caches means later display lookups must query the swapped-in interface.
            clearCacheField(global, "mDisplayInfoCache")
            clearCacheField(global, "mDisplayCache")
            "installed"
        }.getOrElse { throwable ->
            val cause = throwable.cause ?: throwable
            "failed:" + cause.javaClass.simpleName + ":" + cause.message
        }
    }
}
