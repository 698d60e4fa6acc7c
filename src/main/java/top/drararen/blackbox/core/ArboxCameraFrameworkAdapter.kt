package top.drararen.blackbox.core

/**
 * Makes the framework's camera manager fetch the camera service again, so it gets the sandbox's
 * replacement camera proxy that now sits in ServiceManager's cache.
 */
object ArboxCameraFrameworkAdapter {
    /** "reset", or "failed:Type:message". */
    @JvmStatic
    fun install(): String = try {
        val global = Class.forName("android.hardware.camera2.CameraManager\$CameraManagerGlobal")
        val instance = global.getDeclaredMethod("get").apply { isAccessible = true }.invoke(null)
        val field = global.getDeclaredField("mCameraService").apply { isAccessible = true }
        synchronized(global.getDeclaredField("mLock").apply { isAccessible = true }.get(instance)!!) {
            field.set(instance, null)
        }
        "reset"
    } catch (throwable: Throwable) {
        val target = throwable.cause ?: throwable
        "failed:${target.javaClass.simpleName}:${target.message}"
    }
}
