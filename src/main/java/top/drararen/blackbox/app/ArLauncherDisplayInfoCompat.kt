/*
 * Checks whether the framework lacks Display.getDeviceProductInfo or the ActivityTaskManager
 * task-listener methods, and if either is missing it loads shim classes into the guest class
 * loader. It briefly puts the host APK's dex elements in front of the guest loader's own
 * dexElements array, so the named shim classes are found in host dex but defined by the guest
 * loader. Afterwards the guest's original array is put back in a finally block. `install` returns
 * true only when every needed shim loaded through the guest loader and declares the marker field.
 */
package top.drararen.blackbox.app

import android.view.Display

import dalvik.system.PathClassLoader

import java.lang.reflect.Array
import java.lang.reflect.Field

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.utils.Slog

object ArLauncherDisplayInfoCompat {
    private const val TAG = "ArLauncherDisplayCompat"
    private const val DISPLAY_MODEL =
        "com.xreal.glassesdisplayplugevent.display.DisplayModel"
    private const val LAUNCH_SERVICE = "ai.nreal.nebula.service.LaunchService"

    /**
     * Walks up the superclass chain so that a field declared on a parent class is still found, and
     * throws NoSuchFieldException once the chain runs out.
     */
    private fun findField(type: Class<*>?, name: String): Field {
        var candidate = type
        while (candidate != null) {
            try {
                return candidate.getDeclaredField(name)
            } catch (_: NoSuchFieldException) {
                candidate = candidate.superclass
            }
        }
        throw NoSuchFieldException(name)
    }

    /**
     * Returns true only if both classes exist and all four methods are declared, and any missing
     * piece gives false.
     */
    private fun hasActivityTaskManagerApi(): Boolean = try {
        val activityTaskManager = Class.forName("android.app.ActivityTaskManager")
        val taskStackListener = Class.forName("android.app.TaskStackListener")
        activityTaskManager.getDeclaredMethod("getInstance")
        activityTaskManager.getDeclaredMethod(
            "registerTaskStackListener",
            taskStackListener,
        )
        activityTaskManager.getDeclaredMethod(
            "unregisterTaskStackListener",
            taskStackListener,
        )
        activityTaskManager.getDeclaredMethod("getTasks", Int::class.javaPrimitiveType)
        true
    } catch (_: ReflectiveOperationException) {
        false
    }

    private fun hasMethod(
        type: Class<*>,
        name: String,
        vararg parameterTypes: Class<*>,
    ): Boolean = try {
        // getMethod also finds public methods inherited from supertypes.
        type.getMethod(name, *parameterTypes)
        true
    } catch (_: ReflectiveOperationException) {
        false
    }

    @JvmStatic
    fun install(guestClassLoader: ClassLoader?): Boolean {
        // A null loader returns false without touching any loader.
        if (guestClassLoader == null) return false

        val needsDisplayCompat = !hasMethod(
            Display::class.java,
            "getDeviceProductInfo",
        )
        val needsActivityTaskCompat = !hasActivityTaskManagerApi()
        // When both APIs are present nothing is patched, so a false result can mean either nothing
        // was needed or a shim failed.
        if (!needsDisplayCompat && !needsActivityTaskCompat) {
            Slog.i(TAG, "Framework APIs complete; no ARLauncher shim needed")
            return false
        }

        val guestPathListField = findField(guestClassLoader.javaClass, "pathList").apply {
            isAccessible = true
        }
        val guestPathList = guestPathListField.get(guestClassLoader)
            ?: throw IllegalStateException("guest ClassLoader.pathList is null")

        val dexElementsField = findField(guestPathList.javaClass, "dexElements").apply {
            isAccessible = true
        }
        val guestElements = dexElementsField.get(guestPathList)
            ?: throw IllegalStateException("guest pathList.dexElements is null")

        // This loader is built over the host APK with the guest's parent only to read its
        // dexElements array, and nothing is loaded through it here.
        val hostLoader = PathClassLoader(
            BlackBoxCore.getContext().applicationInfo.sourceDir,
            guestClassLoader.parent,
        )
        val hostPathListField = findField(hostLoader.javaClass, "pathList").apply {
            isAccessible = true
        }
        val hostPathList = hostPathListField.get(hostLoader)
            ?: throw IllegalStateException("host ClassLoader.pathList is null")
        val hostElementsField = findField(hostPathList.javaClass, "dexElements").apply {
            isAccessible = true
        }
        val hostElements = hostElementsField.get(hostPathList)
            ?: throw IllegalStateException("host pathList.dexElements is null")

        // Host elements go first so the shim class names resolve from host dex before any guest
        // class of the same name. For example, 2 host and 3 guest elements give 5, with host at
        // indices 0 and 1.
        dexElementsField.set(guestPathList, prepend(hostElements, guestElements))
        return try {
            // A shim that is not needed counts as loaded through short-circuit evaluation, and
            // loadShim is never called for it.
            val displayLoaded = !needsDisplayCompat || loadShim(
                guestClassLoader,
                DISPLAY_MODEL,
            )
            val launchLoaded = !needsActivityTaskCompat || loadShim(
                guestClassLoader,
                LAUNCH_SERVICE,
            )
            Slog.i(
                TAG,
                "Loaded ARLauncher shims display=$displayLoaded " +
                    "launchService=$launchLoaded needsDisplay=$needsDisplayCompat " +
                    "needsActivityTask=$needsActivityTaskCompat",
            )
            displayLoaded && launchLoaded
        } finally {
            // The shim class remains resolvable; Arbox's source dex does not.
            dexElementsField.set(guestPathList, guestElements)
        }
    }

    private fun loadShim(loader: ClassLoader, className: String): Boolean {
        // The class is resolved without running static initializers. A missing class or marker
        // field throws out of install after the finally block has restored the array.
        val type = Class.forName(className, false, loader)
        return type.classLoader === loader &&
            type.getDeclaredField("ARBOX_PRE_S_COMPAT") != null
    }

    /**
     * Builds a new array typed by the suffix's component type, with the prefix copied in first, so
     * the prefix elements must be assignable to that type.
     */
    private fun prepend(prefix: Any, suffix: Any): Any {
        val prefixSize = Array.getLength(prefix)
        val suffixSize = Array.getLength(suffix)
        val elementType = suffix.javaClass.componentType
            ?: throw IllegalArgumentException("suffix is not an array")
        val combined = Array.newInstance(elementType, prefixSize + suffixSize)
        System.arraycopy(prefix, 0, combined, 0, prefixSize)
        System.arraycopy(suffix, 0, combined, prefixSize, suffixSize)
        return combined
    }
}
