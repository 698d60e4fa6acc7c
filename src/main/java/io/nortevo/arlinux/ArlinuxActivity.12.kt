package io.nortevo.arlinux

import android.app.ActivityManager
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Process
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import com.nortevo.arctrl.PrimaryDisplayRefresh
import com.nortevo.arglass.ArGlassesManager
import io.nortevo.arlinux.usbdisplay.UsbDirectDesktop
import io.nortevo.arlinux.usbdisplay.UsbScreens
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService

open class ArlinuxActivity : ComponentActivity(), SurfaceHolder.Callback {
    private var hostedHost: HostedAppHost? = null
    private var glassesManager: ArGlassesManager? = null
    private var controlGuide: DesktopControlGuide? = null
    private var classicCapture: ClassicCapture? = null
    internal var usbScreens: UsbScreens? = null
    private var usbDirect: UsbDirectDesktop? = null
    private var wirelessOutput: WirelessDesktopOutput? = null
    private var spatialScreen: SpatialScreen? = null
    private var spatialCleanup: CompletableFuture<Void>? = null
    private var desktopRenderer: DesktopRenderer? = null
    private var desktopBlackout: DesktopBlackout? = null
    private var screenshotRecognition: ScreenshotRecognition? = null
    private var desktopClipboard: DesktopClipboard? = null
    private var flatOutput: DesktopOutput? = null
    private var desktopInput: DesktopInputView? = null
    private var desktopBackCallback: OnBackPressedCallback? = null
    private var desktopExitToast: Toast? = null
    private var gamepadInput: GamepadInput? = null
    private var automationBridge: GuestAutomationBridge? = null
    private var windowsRuntimeHost: WindowsRuntimeHost? = null
    private var packageManagerBridge: PackageManagerBridge? = null
    private var shizukuAccess: ShizukuAccess? = null
    private var surfaceView: SurfaceView? = null
    private var displayManager: DisplayManager? = null
    private var flatPrimaryRefresh: PrimaryDisplayRefresh? = null
    private val displayListener: DisplayManager.DisplayListener
    private val sandboxAppsWorker: ExecutorService
    private var hostedIme: HostedImeController? = null
    private val shortcutKeys = linkedSetOf<Long>()
    private var desktopClosing = false
    internal var desktopStarted = false
    private var desktopCleanup: CompletableFuture<Void>? = null
    private var processLifetimeCompositor = false
    internal var omarchyDownload: Thread? = null
    private var steamStartup: SteamStartupScreen? = null
    private var updateChecker: AppUpdateChecker? = null
    private var selectedInputMethod: HostedImeProfile

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        desktopRenderer?.setPhone(null, 0, 0)
    }

    private fun finishDesktop() {
        updateKeyboardCapture(false)
        // Keyboard capture is released even on a repeated call; only the rest of the shutdown is
        // guarded.
        if (desktopClosing) return
        desktopClosing = true
        desktopStarted = false
        gamepadInput?.setEnabled(false)
        desktopInput?.visibility = View.GONE
        surfaceView?.visibility = View.INVISIBLE
        // The future may complete on any thread, so the activity calls go through the UI thread.
        // This also runs when cleanup failed.
        closeDesktopResources().whenComplete { _, _ ->
            runOnUiThread {
                startActivity(Intent(this, InstanceSelectionActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
                // This runs after the next activity has been started and this one finished.
                if (processLifetimeCompositor) Process.killProcess(Process.myPid())
            }
        }
    }

    override fun onDestroy() {
        omarchyDownload?.interrupt()
        shizukuAccess?.close()
        shizukuAccess = null
        // Computed before cleanup runs. When finishDesktop is already closing, it kills the
        // process itself after reopening instance selection. isFinishing rules out destruction for
        // a configuration change.
        val killProcess = isFinishing && processLifetimeCompositor && !desktopClosing
        val cleanup = closeDesktopResources()
        super.onDestroy()
        // The kill waits for renderer, capture and spatial cleanup, so it never interrupts an
        // asynchronous release.
        cleanup.whenComplete { _, _ -> if (killProcess) Process.killProcess(Process.myPid()) }
    }

    private fun closeDesktopResources(): CompletableFuture<Void> {
        // Cleanup is memoized: finishDesktop and onDestroy both call this, and any call after the
        // first returns the same future without closing anything twice.
        desktopCleanup?.let { return it }
        desktopBlackout?.hide(); desktopBlackout = null
        desktopExitToast?.cancel(); desktopExitToast = null
        endSteamStartup()
        // shutdownNow also interrupts sandbox-app work that is already running, not only queued
        // tasks.
        sandboxAppsWorker.shutdownNow()
        glassesManager?.close(); glassesManager = null
        displayManager?.unregisterDisplayListener(displayListener)
        flatOutput?.dismiss(); flatOutput = null
        updateChecker?.close()
        flatPrimaryRefresh?.close(); flatPrimaryRefresh = null
        usbScreens?.close(); usbScreens = null
        desktopRenderer?.setExternal(null, 0, 0)
        wirelessOutput?.close(); wirelessOutput = null
        closeHostBridges()
        usbDirect?.close(); usbDirect = null
        desktopBackCallback?.remove(); desktopBackCallback = null
        val captureCleanup = classicCapture?.closeAsync() ?: CompletableFuture.completedFuture(null)
        classicCapture = null
        stopSurfaceSession()
        // The fields are cleared before the asynchronous close, so a repeated call, or a
        // desktopRenderer(activity) callback, sees null rather than an object being torn down.
        val screen = spatialScreen; spatialScreen = null
        val renderer = desktopRenderer; desktopRenderer = null
        // The renderer is stopped and released only after the spatial screen and capture have closed.
        val cleanup = CompletableFuture.allOf(
            screen?.closeAsync() ?: spatialCleanup ?: CompletableFuture.completedFuture(null),
            captureCleanup,
        )
            .thenCompose { renderer?.stop() ?: CompletableFuture.completedFuture(null) }
            .thenCompose { renderer?.release() ?: CompletableFuture.completedFuture(null) }
            .whenComplete { _, error -> error?.let { Log.e("Arlinux", "Desktop renderer cleanup failed", it) } }
        desktopCleanup = cleanup
        return cleanup
    }

    private fun openHostBridges() {
        // Only one activity instance may own the host bridges at a time.
        bridgeOwner?.takeIf { it !== this }?.closeHostBridges()
        bridgeOwner = this
        Log.i("Arlinux", "host bridges owner=${System.identityHashCode(this)}")
        try {
            gamepadInput = GamepadInput(this, object : GamepadInput.Target {
                override fun key(event: KeyEvent): Boolean = hostedHost?.controllerKey(event) == true
                override fun motion(event: MotionEvent): Boolean = hostedHost?.controllerMotion(event) == true
                override fun virtualState(slot: Int, buttons: Int, axes: IntArray): Boolean {
                    return hostedHost?.gamepadState(slot, buttons, axes) == true
                }
            })
        } catch (exception: Exception) {
            Log.e("Arlinux", "Cannot initialize controllers", exception)
        }
        try {
            automationBridge = GuestAutomationBridge(this)
        } catch (exception: IOException) {
            Log.e("Arlinux", "Cannot start ADB automation bridge", exception)
        }
    }

    private fun closeHostBridges() {
        gamepadInput?.close(); gamepadInput = null
        Log.i("Arlinux", "closing host bridges owner=${System.identityHashCode(this)}")
        automationBridge?.close(); automationBridge = null
        getRunningTasks().close()
        windowsRuntimeHost?.close(); windowsRuntimeHost = null
        packageManagerBridge?.close(); packageManagerBridge = null
        // Only the current owner clears the slot, so a stale instance closing late leaves a newer
        // owner registered.
        if (bridgeOwner === this) bridgeOwner = null
    }

    override fun onWindowFocusChanged(focused: Boolean) {
        super.onWindowFocusChanged(focused)
        updateDesktopInputFocus()
    }

    internal fun updateDesktopInputFocus() {
        // Focus held by the flat-output window counts as desktop focus.
        val windowFocused = hasWindowFocus() || flatOutput?.window?.decorView?.hasWindowFocus() == true
        // Held shortcut keys are forgotten on focus loss, since their key-up events go to another
        // window.
        if (!windowFocused) shortcutKeys.clear()
        updateKeyboardCapture()
        gamepadInput?.setEnabled(
            windowFocused && desktopStarted && steamStartup == null && controlGuide?.active != true
        )
        desktopClipboard?.setFocused(windowFocused)
        screenshotRecognition?.onHostFocusChanged(windowFocused)
        hostedHost?.setHostFocus(windowFocused && desktopStarted)
    }

    companion object {
        private var bridgeOwner: ArlinuxActivity? = null

        // Callbacks handed out by startDesktopSurface.

        private fun hostedInputActiveChanged(
            activity: ArlinuxActivity,
            active: Boolean,
        ) {
            SystemDisplayConnection.setInputMethodActive(
                activity,
                active && activity.selectedInputMethod.isInstalled(activity),
            )
            // While hosted input is active the window must not take the Android IME itself.
            val altFocusable =
                activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM != 0
            // The flag is changed only when its state differs, to avoid redundant window attribute
            // updates.
            if (active && !altFocusable) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            } else if (!active && altFocusable) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            }
            // When hosted input ends while this activity is resumed and the host holds Android
            // keyboard focus, this task is brought to the front so the keyboard returns here.
            if (!active &&
                activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                activity.hostedHost?.ownsAndroidKeyboardFocus() == true
            ) {
                activity.getSystemService(ActivityManager::class.java).appTasks
                    .find { it.taskInfo.taskId == activity.taskId }
                    ?.moveToFront()
            }
            activity.hostedIme?.targetChanged()
            activity.updateKeyboardCapture()
        }

        private fun desktopRenderer(activity: ArlinuxActivity) = activity.desktopRenderer

        private fun desktopClipboard(activity: ArlinuxActivity) = activity.desktopClipboard
        private fun guestAudioSend(activity: ArlinuxActivity) =
            activity.wirelessOutput?.isSendingAudio() == true

        private fun guestAudioTargetChanged(
            activity: ArlinuxActivity,
            display: ISystemDisplayService,
            packages: Set<String>,
        ) {
            activity.wirelessOutput?.onSystemAudioAppsChanged(display, packages)
        }
    }
}
