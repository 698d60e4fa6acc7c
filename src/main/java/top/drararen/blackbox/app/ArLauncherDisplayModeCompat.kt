/*
 * configure stores the guest loader, and onDisplayModeSkipped uses it to schedule the display
 * cycle. An atomic flag lets only one cycle be pending at a time, and the work runs on the main
 * looper after a short delay. The cycle reads the guest manager's display-event object and glasses
 * type by reflection, then invokes its remove listener and then its add listener with the same
 * arguments. The flag is cleared in a finally block, so a later skip can schedule again even if a
 * cycle failed.
 */
package top.drararen.blackbox.app

import android.os.Handler
import android.os.Looper

import java.util.concurrent.atomic.AtomicBoolean

import top.drararen.blackbox.utils.Slog

/**
 * Completes an intercepted ARLauncher display-mode switch by delivering one
 * synthetic display-remove/add cycle to the guest's XREAL display listener.
 */
object ArLauncherDisplayModeCompat {
    private const val TAG = "ArLauncherModeCompat"
    private const val CALLBACK_DELAY_MS = 100L
    /**
     * True from scheduling until the posted cycle finishes, and calls arriving in that window are
     * dropped.
     */
    private val CALLBACK_PENDING = AtomicBoolean()

    /**
     * Volatile so that a loader set on one thread is seen by callers on another.
     */
    @Volatile
    private var sGuestClassLoader: ClassLoader? = null

    @JvmStatic
    fun configure(guestClassLoader: ClassLoader?) {
        sGuestClassLoader = guestClassLoader
    }

    @JvmStatic
    fun onDisplayModeSkipped() {
        // Does nothing before configure, or after configure(null).
        val classLoader = sGuestClassLoader ?: return
        // compareAndSet lets only one caller schedule while the flag is clear.
        if (!CALLBACK_PENDING.compareAndSet(false, true)) return

        // The loader captured here is the one used, even if configure changes it during the 100 ms
        // delay.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                // Any reflective failure, including a missing class, field or method, is logged
                // and not rethrown.
                dispatchSyntheticDisplayCycle(classLoader)
            } catch (t: Throwable) {
                Slog.e(TAG, "Failed to complete intercepted display-mode switch: ${t.message}")
            } finally {
                CALLBACK_PENDING.set(false)
            }
        }, CALLBACK_DELAY_MS)
    }

    private fun dispatchSyntheticDisplayCycle(classLoader: ClassLoader) {
        val managerClass = Class.forName(
            "ai.nreal.nebula.manager.XREALManager",
            false,
            classLoader,
        )
        val manager = managerClass
            .getDeclaredMethod("getInstance")
            .apply { isAccessible = true }
            .invoke(null)
        val displayEvent = managerClass
            .getDeclaredField("mDisplayEvent")
            .apply { isAccessible = true }
            .get(manager)
            ?: error("XREALManager.mDisplayEvent is null")
        // A result that is not an Int throws ClassCastException, which the caller's catch logs.
        val glassesType = managerClass
            .getDeclaredMethod("getGlassesType")
            .apply { isAccessible = true }
            .invoke(manager) as Int
        val eventClass = displayEvent.javaClass
        // The same three values are passed to both listeners.
        val displayInfo = arrayOf(glassesType, 1920, 1080)
        val removeListener = eventClass.getDeclaredMethod(
            "onDisplayRemove",
            Integer.TYPE,
            Integer.TYPE,
            Integer.TYPE,
        )
        val addListener = eventClass.getDeclaredMethod(
            "onDisplayAdd",
            Integer.TYPE,
            Integer.TYPE,
            Integer.TYPE,
        )
        removeListener.isAccessible = true
        addListener.isAccessible = true

        // Remove is invoked before add, so the listener sees the display disappear and then
        // reappear.
        removeListener.invoke(
            displayEvent,
            displayInfo[0],
            displayInfo[1],
            displayInfo[2],
        )
        addListener.invoke(displayEvent, *displayInfo)
        Slog.i(
            TAG,
            "Completed intercepted mode 10 with synthetic display cycle glassesType=$glassesType",
        )
    }
}
