package io.nortevo.arlinux

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import com.nortevo.arctrl.PrimaryDisplayRefresh
import com.nortevo.arglass.ArGlassesManager
import com.nortevo.arglass.ConnectedGlasses
import io.nortevo.arlinux.usbdisplay.UsbDirectDesktop
import io.nortevo.arlinux.usbdisplay.UsbScreens
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

open class ArlinuxActivity : ComponentActivity(), SurfaceHolder.Callback {
    internal var desktopStarted = false
    private var remoteMode = false
    private var autoStartRequested = false
    private var childProcessCheckRunning = false

    private var root: FrameLayout? = null
    private var screen: FrameLayout? = null
    private var classicCapture: ClassicCapture? = null
    private var windowsRuntimeHost: WindowsRuntimeHost? = null
    private var desktopRemote: DesktopRemote? = null
    private var desktopInput: DesktopInputView? = null
    private var gamepadInput: GamepadInput? = null
    private var shizukuAccess: ShizukuAccess? = null
    private var hostedHost: HostedAppHost? = null
    private var hostedIme: HostedImeController? = null
    private var nativeImeObservation: AutoCloseable? = null
    private var updateChecker: AppUpdateChecker? = null
    private var screenshotRecognition: ScreenshotRecognition? = null
    private var packageManagerBridge: PackageManagerBridge? = null
    private var automationBridge: GuestAutomationBridge? = null

    private var desktopRenderer: DesktopRenderer? = null
    private var spatialScreen: SpatialScreen? = null
    private var glassesManager: ArGlassesManager? = null
    private var glasses: List<ConnectedGlasses> = emptyList()

    private var controlPanel: DesktopControlPanel? = null
    private var controlGuide: DesktopControlGuide? = null
    private var controlRail: DesktopControlRail? = null
    private var desktopControls: DesktopControls? = null
    private var compositorControlsVisible = true
    private var desktopClipboard: DesktopClipboard? = null
    private var desktopBlackout: DesktopBlackout? = null
    private var desktopBackCallback: OnBackPressedCallback? = null
    private var usbDirect: UsbDirectDesktop? = null
    private var voiceAssistant: AiAssistant? = null
    private var voiceGeneration = 0
    private var voiceHolding = false
    private var voiceInputRequested = false
    private var voiceOnExternalDisplay = false
    private val shortcutKeys: MutableSet<Long> = mutableSetOf()

    internal var setupUi: SetupScreenController? = null

    private var surfaceView: SurfaceView? = null
    private var displayManager: DisplayManager? = null
    private var flatOutput: DesktopOutput? = null
    private var flatOutputRoute: FlatOutputRoute? = null
    private var flatPrimaryRefresh: PrimaryDisplayRefresh? = null
    private var wirelessOutput: WirelessDesktopOutput? = null
    private val macApps = MacAppsController(this)
    private var steamStartup: SteamStartupScreen? = null
    private var setupView: View? = null
    private var desktopFullscreen = false
    private var isOmarchyDesktop = false
    internal var omarchyDownload: Thread? = null
    private var spatialConnectionId: String? = null
    private var spatialCleanup: CompletableFuture<Void>? = null
    private var spatialEnabled = false
    private var spatialClosing = false
    private var spatialFailed = false
    private var spatialPermissionPending = false
    private var launchSteamEntry = false
    private var desktopPanelControlInset = 0
    private var resizingDesktop = false
    private var settingsNavigation = false
    /**
     * Reports the cursor layer's position and visibility to the desktop input. It does nothing
     * while no input view exists.
     */
    private val cursorLayer = DesktopCursorLayer {
        desktopInput?.let { input ->
            val point = cursorLayer.point()
            input.observePointer(
                point.first.toFloat(),
                point.second.toFloat(),
                cursorLayer.visible(),
            )
        }
    }
    /**
     * Only DOWN, MOVE and UP are forwarded; any other action type is dropped. Touches are also
     * dropped while desktopInput is null.
     */
    private val desktopTouches = DesktopTouchRouter { id, type, x, y ->
        val input = desktopInput ?: return@DesktopTouchRouter
        when (type) {
            MotionEvent.ACTION_DOWN -> input.injectTouch(id, MotionEvent.ACTION_DOWN, x, y)
            MotionEvent.ACTION_MOVE -> input.injectTouch(id, MotionEvent.ACTION_MOVE, x, y)
            MotionEvent.ACTION_UP -> input.injectTouch(id, MotionEvent.ACTION_UP, x, y)
        }
    }
    private var imeLayer: FrameLayout? = null
    private var controlWindow: DesktopChromeWindow? = null
    private var keyboardCaptureWindow: Window? = null
    internal var usbScreens: UsbScreens? = null
    private var spatialSettings: SpatialScreenSettings = SpatialScreenSettings()
    private val dispatchedKeyboardKeys = mutableSetOf<Int>()

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
            refreshDisplays()
            updateOutputs()
        }

        override fun onDisplayRemoved(displayId: Int) {
            // A removed display may be either the route's physical display or its target display.
            // Either way the route is dropped before the refresh so that updateOutputs does not
            // reuse it.
            flatOutputRoute.takeIf { displayId == it?.physicalId || displayId == it?.displayId }
                ?.let { flatOutputRoute = null }
            refreshDisplays()
            updateOutputs()
        }

        override fun onDisplayChanged(displayId: Int) {
            refreshDisplays()
            updateOutputs()
            // Only a change to a display can alter its refresh rate, so add and remove skip this
            // step.
            updateDesktopRefreshRate()
        }
    }

    private var guestsBound = false
    private var guestFailureShown = false
    private var desktopCleanup: CompletableFuture<Void>? = null
    private var desktopClosing = false
    private var desktopExitToast: Toast? = null
    private var lastBackAttemptTime = 0L
    private var processLifetimeCompositor = false
    private var guestAccessibility: GuestAccessibility? = null
    var exportInstanceId: String? = null
    private var sandboxAppsGeneration = 0
    /**
     * A single thread runs sandbox app work one task at a time. Being a daemon, it does not keep
     * the process alive.
     */
    private val sandboxAppsWorker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "apps").apply { isDaemon = true } }
    private var appliedInteractionMode: InteractionMode? = null
    var setupRunning = false
    private var preferredDisplay: String? = null
    private var selectedDisplayId = 0
    private var surfaceSessionStarted = false
    private var surfaceAttached = false
    var touchscreen = false
    private var selectedInputMethod = HostedImeProfile.WECHAT
    private val orientationController by lazy { DesktopOrientationController(this) }
    private var windowIcons: WindowIcons? = null

    var interactionMode = InteractionMode.TOUCHPAD
    private var overlayNavigationKeys = 0
    private var physicalNavigationKeys = 0
    private var overlayAwaitNeutral = false

    private val runningTasks by lazy { RunningTasks(this) {} }

    private val controlActions = object : DesktopControls.Actions {
        override fun keyboard() = toggleHostedIme()
        override fun apps() = toggleApps()
        override fun voiceStart() = beginVoiceInteraction()
        override fun voiceEnd() = endVoiceInteraction()
        override fun scroll(dy: Float) { desktopInput?.scrollBy(0f, dy) }
        override fun back() { if (hostedHost?.sendBack() == true) return
            // The hosted app gets the back press first. Otherwise Escape goes to the guest as a
            // press (1) followed by a release (0), but only once the surface session is started
            // and attached.
            if (surfaceSessionStarted && surfaceAttached) { val e = EvdevKeys.evdev(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE)); nativeKey(e,1); nativeKey(e,0) } }
        override fun cycleMode() { try {
            // The modulo wraps the last InteractionMode entry back to the first.
            val mode = InteractionMode.entries[(interactionMode.ordinal + 1) % InteractionMode.entries.size]
            // desktopSettings can reject the change with IllegalStateException. The mode toast
            // appears only when the change succeeds; otherwise the exception message is shown.
            desktopSettings(JSONObject().put("interactionMode", mode.name))
            Toast.makeText(this@ArlinuxActivity, when (mode) { InteractionMode.TOUCHPAD -> R.string.interaction_touchpad; InteractionMode.TOUCHSCREEN -> R.string.interaction_touchscreen; InteractionMode.GAMEPAD -> R.string.interaction_gamepad; InteractionMode.SHOOTER -> R.string.interaction_shooter }, Toast.LENGTH_SHORT).show()
        } catch (e: IllegalStateException) { Toast.makeText(this@ArlinuxActivity, e.message, Toast.LENGTH_SHORT).show() } }
        override fun restoreAndRecenter() { if (surfaceSessionStarted) nativeRestoreWindows(); if (spatialEnabled) desktopRenderer?.recenter(); desktopRemote?.recenter(); desktopInput?.recenterPointer() }
        override fun blackout() = showDesktopBlackout()
        // Touches on the flat output are cancelled before the view switch so that no contact stays
        // pressed across it.
        override fun smallWindow() { if (hasExternalDesktop()) { flatOutput?.cancelTouches(); desktopRenderer?.let { Toast.makeText(this@ArlinuxActivity, if (it.toggleSmallWindow()) R.string.desktop_small_window else R.string.desktop_normal_view, Toast.LENGTH_SHORT).show() } } }
        override fun hide() = showDesktopControls(false)
    }

    // Same actions as the main controls, but voice replies go to the external display.
    private val externalControlActions = object : DesktopControls.Actions by controlActions {
        override fun voiceStart() = beginVoiceInteraction(true)
    }

    /**
     * Lambdas read desktopRenderer and the scene at call time, so the automation sees the current
     * values rather than the nulls present at construction.
     */
    private val desktopAutomation = DesktopAutomation({ desktopRenderer }, this::syncHostedImesToRenderer, Companion::nativeKey, ::toggleHostedIme, { GuestRuntime.displayBackend(this) }, Companion::nativeRestoreWindows, { currentAutomationScene() })

    private val guestNotifications = Messenger(Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            // Window and task events count only while this activity owns the guest session.
            // Returning false marks the message as unhandled, so any other instance ignores them.
            GuestRuntimeService.EVENT_WINDOW_OPENED -> if (sessionOwner !== this) false else {
                nativeRestoreWindows(); true
            }
            GuestRuntimeService.EVENT_WINDOW_CLOSED -> if (sessionOwner !== this) false else {
                nativeMinimizeWindow(); true
            }
            GuestRuntimeService.EVENT_RUNNING_TASKS_CHANGED -> if (sessionOwner !== this) false else { runningTasks.onChanged(); true }
            // Boot-work completion refreshes the sandbox apps whether or not this activity owns
            // the session.
            GuestRuntimeService.EVENT_BOOT_WORK_COMPLETED -> { refreshSandboxApps(); true }
            else -> false
        }
    })

    private val guestConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                // The replyTo Messenger lets the service post events back to guestNotifications on
                // the main looper. A RemoteException is only logged and does not stop the rest of
                // the connect handling.
                Messenger(service).send(Message.obtain(null, 1).apply {
                    replyTo = guestNotifications
                })
            } catch (e: RemoteException) {
                Log.w(TAG, "Cannot observe desktop service", e)
            }
            maybeShowControlGuide()
            // Steam launch continues only for the session owner, and only if no guest failure has
            // already been shown.
            if (sessionOwner !== this@ArlinuxActivity || guestFailureShown) return
            if (launchSteamEntry) {
                // The Steam flag is cleared only on success, so a failed launch leaves it set.
                if ((application as ArlinuxApplication).openSteamEntry()) {
                    launchSteamEntry = false
                    steamStartup?.awaitWindow()
                } else {
                    steamStartup?.failed()
                    Toast.makeText(this@ArlinuxActivity, R.string.steam_start_failed, Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.w(TAG, "guest service disconnected")
            showGuestFailure(-1)
            // guestsBound keeps unbindService from running twice for the same connection. The
            // service is stopped even when it was already unbound.
            if (guestsBound) { guestsBound = false; unbindService(this) }
            stopService(Intent(this@ArlinuxActivity, GuestRuntimeService::class.java))
        }
    }

    private fun maybeShowControlGuide() {
        // The guide appears only after the desktop and surface session have both started, with no
        // Steam startup screen up and the control panel shown.
        if (desktopStarted && surfaceSessionStarted && steamStartup == null) {
            val panel = controlPanel
            if (panel != null && panel.isShown()) {
                controlGuide?.show()
            }
        }
    }

    internal fun replayControlGuide() {
        showDesktopControls(true)
        controlGuide?.hide()
        // Unlike the safe call above, checkNotNull throws IllegalStateException if the guide was
        // never created.
        checkNotNull(controlGuide).show(true)
    }

    private fun showDesktopControls(show: Boolean) {
        applyDesktopControlsVisibility(show)
        // Native control visibility is pushed only when a surface session exists. The local UI is
        // updated either way.
        if (surfaceSessionStarted) {
            nativeControlsVisible(show)
        }
    }

    private class FlatOutputRoute(val physicalId: Int) {
        var service: ISystemDisplayService? = null
        /**
         * Starts as the physical display id. onDisplayRemoved matches against both ids.
         */
        var displayId: Int = physicalId
    }

    companion object {
        private const val EXPORT_INSTANCE = 424
        const val EXTRA_AUTO_START = "io.nortevo.arlinux.extra.AUTO_START"
        const val EXTRA_GPU = "io.nortevo.arlinux.extra.GPU"
        private const val IMPORT_BUNDLE = 421
        private const val SETTINGS = "arlinux_settings"
        private const val SETTING_INPUT_METHOD = "input_method"
        private const val SETTING_INPUT_METHOD_USER_SELECTED = "input_method_user_selected"
        private const val SETTING_TOUCHSCREEN = "touchscreen"
        private const val SETUP_MICROPHONE_PERMISSION = 425
        private const val SPATIAL_USB_PERMISSION = 426
        private const val STATE_EXPORT_INSTANCE_ID = "export_instance_id"
        private const val TAG = "Arlinux"
        private var bridgeOwner: ArlinuxActivity? = null
        /**
         * Exposed as a plain static field without accessors.
         */
        @JvmField
        internal var sessionOwner: ArlinuxActivity? = null

        // Evdev key codes handled by the on-screen overlay.
        private val OVERLAY_KEYS = intArrayOf(103, 108, 105, 106, 28, 1, 104, 109, 64, 65)

        /**
         * Loaded once when the companion is initialised, before any native call such as nativeKey
         * or nativeRestoreWindows can run.
         */
        init {
            System.loadLibrary("arlinux")
        }
    }
}
