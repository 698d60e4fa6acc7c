package io.nortevo.arlinux

import android.content.Intent
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import androidx.activity.ComponentActivity
import java.io.File
import java.io.IOException
import kotlin.jvm.JvmStatic

class ArlinuxActivity : ComponentActivity(), SurfaceHolder.Callback {
    /**
     * Touches reach native code only while some activity owns the session. Otherwise they are
     * dropped.
     */
    private val desktopTouches = DesktopTouchRouter { id, action, x, y -> sessionOwner?.let { nativeTouch(id, action, x, y) } }
    private var desktopInput: DesktopInputView? = null
    private var desktopRemote: DesktopRemote? = null
    private var controlGuide: DesktopControlGuide? = null
    private var controlWindow: DesktopChromeWindow? = null
    private var windowIcons: WindowIcons? = null
    private val macApps = MacAppsController(this)
    private val guestConnection = GuestConnection()
    private var hostedHost: HostedAppHost? = null
    private var hostedIme: HostedImeController? = null
    private var nativeImeObservation: AutoCloseable? = null
    private var guestAccessibility: GuestAccessibility? = null
    private var screenshotRecognition: ScreenshotRecognition? = null
    private var desktopClipboard: DesktopClipboard? = null
    private var voiceHolding = false
    private var voiceInputRequested = false
    private var voiceGeneration = 0
    private var guestsBound = false

    private fun stopSurfaceSession() {
        updateKeyboardCapture(false)
        desktopRemote?.stop()
        desktopInput?.suspendInteraction()
        desktopTouches.cancel()
        controlGuide?.hide()
        controlGuide = null
        voiceHolding = false
        voiceInputRequested = false
        // Bumping the generation lets voice work started before this stop be told apart from later
        // requests.
        voiceGeneration++
        screenshotRecognition?.close()
        screenshotRecognition = null
        desktopClipboard?.close()
        desktopClipboard = null
        // The flag keeps unbindService from running on a connection that isn't bound, which
        // Android rejects with an exception.
        if (guestsBound) {
            unbindService(guestConnection)
            guestsBound = false
        }
        surfaceSessionStarted = false
        surfaceAttached = false
        hostedIme?.close()
        hostedIme = null
        guestAccessibility?.close()
        guestAccessibility = null
        nativeImeObservation?.close()
        nativeImeObservation = null
        controlWindow?.close()
        controlWindow = null
        // Everything above is per-activity cleanup. Only the activity that owns the session goes
        // past this point, so another instance never tears down a session it doesn't own.
        if (sessionOwner !== this) return
        macApps.detachDesktop()
        (application as ArlinuxApplication).stopSteamSession()
        sessionOwner = null
        hostedHost?.close()
        hostedHost = null
        windowIcons?.close()
        windowIcons = null
        // The service is stopped before nativeStop. The stored session address is cleared last,
        // after native teardown.
        stopService(Intent(this, GuestRuntimeService::class.java))
        nativeStop()
        GuestRuntimeService.clearSessionAddress(File(filesDir, "runtime"))
    }

    private var desktopStarted = false
    private var surfaceAttached = false
    private var surfaceSessionStarted = false
    override fun surfaceCreated(holder: SurfaceHolder) {}

    private class FlatOutputRoute(val physicalId: Int) {
        var service: ISystemDisplayService? = null
        /**
         * Starts equal to the physical id until something reassigns it.
         */
        var displayId = physicalId
    }

    companion object {
        private var sessionOwner: ArlinuxActivity? = null

        @JvmStatic fun hasDesktopSession() = sessionOwner != null

        @JvmStatic
        private fun onDesktopControlsVisibility(visible: Boolean) {
            val activity = sessionOwner ?: return
            activity.runOnUiThread {
                // Ownership or start state can change between posting and running, so both are
                // checked again on the UI thread before touching the activity.
                if (sessionOwner !== activity || !activity.desktopStarted) return@runOnUiThread
                activity.applyDesktopControlsVisibility(visible)
                activity.updateDesktopFullscreen()
            }
        }

        // Packs hat/stick directions and buttons into a navigation bit mask.
        private fun navigationKeys(buttons: Int, axes: IntArray): Int {
            val hatY = axes[7]
            val hatX = axes[6]
            return (if (hatY < 0 || axes[1] < -16_384) 1 else 0) or
                (if (hatY > 0 || axes[1] > 16_384) 2 else 0) or
                (if (hatX < 0 || axes[0] < -16_384) 4 else 0) or
                (if (hatX > 0 || axes[0] > 16_384) 8 else 0) or
                (if (buttons and 1 != 0) 0x10 else 0) or (if (buttons and 2 != 0) 0x20 else 0) or
                (if (buttons and 0x10 != 0) 0x40 else 0) or (if (buttons and 0x20 != 0) 0x80 else 0) or
                (if (buttons and 4 != 0) 0x100 else 0) or (if (buttons and 8 != 0) 0x200 else 0)
        }

        /**
         * Returns an empty string on an IO error, a nonzero exit or no output. An interrupt also
         * gives an empty string, with the thread's interrupt flag restored.
         */
        private fun readSystemProperty(name: String): String = try {
            val process = ProcessBuilder("/system/bin/getprop", name).redirectErrorStream(true).start()
            val value = process.inputStream.bufferedReader().use { it.readLine() }
            if (process.waitFor() == 0) value.orEmpty().trim() else ""
        } catch (error: IOException) {
            Log.w("Arlinux", "Cannot read $name", error)
            ""
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            ""
        }

        @JvmStatic private external fun nativeStart(
            surface: Surface,
            width: Int,
            height: Int,
            runtimeDir: String,
            nativeLibDir: String,
            compositor: String,
            compositorConfig: String,
            restoreWidth: Int,
            restoreHeight: Int,
        )

        @JvmStatic private external fun nativeStop()

        @JvmStatic private external fun nativeResize(width: Int, height: Int)

        @JvmStatic private external fun nativeSetRefreshRate(millihertz: Int)

        @JvmStatic private external fun nativeTaskbarContains(x: Float, y: Float): Boolean

        @JvmStatic private external fun nativeOpenApps(): Boolean

        @JvmStatic private external fun nativeConfigureControls(rightPadding: Int, chinese: Boolean)

        @JvmStatic private external fun nativeRestoreWindows(): Boolean

        @JvmStatic private external fun nativeControlsVisible(visible: Boolean): Boolean

        @JvmStatic private external fun nativeFullscreen(): Boolean

        @JvmStatic private external fun nativeToggleFullscreen(): Boolean

        @JvmStatic private external fun nativeSetSurface(surface: Surface, width: Int, height: Int)

        @JvmStatic private external fun nativeTouch(id: Int, action: Int, x: Float, y: Float)

        @JvmStatic private external fun nativeCursorState(): Long

        @JvmStatic private external fun nativeCursorImage(): IntArray?

        @JvmStatic private external fun nativePointerLocked(): Boolean

        @JvmStatic private external fun nativeRelativePointer(dx: Float, dy: Float, button: Int, pressed: Int)

        @JvmStatic private external fun nativePointer(x: Float, y: Float, button: Int, pressed: Int)

        @JvmStatic internal external fun nativeCursorPosition(): Long

        @JvmStatic internal external fun nativeAxis(dx: Float, dy: Float)

        @JvmStatic internal external fun nativeKey(evdev: Int, pressed: Int)

        @JvmStatic internal external fun nativeUnicode(codepoint: Int)

    }
}
