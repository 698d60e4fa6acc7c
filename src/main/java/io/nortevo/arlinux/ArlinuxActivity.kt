package io.nortevo.arlinux

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.PointF
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.nortevo.arctrl.EdgeBackLayout
import com.nortevo.arctrl.PrimaryDisplayRefresh
import com.nortevo.arctrl.miracast.MiracastWifiDirect
import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.ArGlassesManager
import com.nortevo.arglass.ConnectedGlasses
import com.nortevo.arglass.GlassesCapability
import com.nortevo.arglass.IvrDisplaySetting
import com.nortevo.arglass.XrealDisplaySetting
import io.nortevo.arlinux.usbdisplay.UsbDirectDesktop
import io.nortevo.arlinux.usbdisplay.UsbScreens
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import top.drararen.blackbox.app.install.SandboxApkInstaller

/**
 * Acts as the SurfaceHolder.Callback for the SurfaceView that enterDesktop adds. surfaceChanged
 * creates DesktopRenderer when none exists and otherwise only hands it the new phone surface.
 * surfaceDestroyed detaches the phone surface, and surfaceCreated does nothing. When the instance
 * is an InstanceSelectionActivity, it skips the host bridges and auto start. Instead it hands a
 * chosen desktop to a fresh ArlinuxActivity.
 */
open class ArlinuxActivity : ComponentActivity(), SurfaceHolder.Callback {
    /**
     * Set by enterDesktop and cleared by showGuestFailure and finishDesktop. While it is false,
     * key and motion dispatch fall through to the framework, setup actions may run, and
     * surfaceChanged and startDesktopSurface return at once.
     */
    internal var desktopStarted = false
    /**
     * Whether the phone acts as a remote for a desktop shown on an external display. It is
     * assigned only in updateRemoteMode, and layout code reads it to leave the IME layer and
     * control anchor alone while the remote is shown.
     */
    private var remoteMode = false
    /**
     * Read by maybeStartAutomatically after a successful installEnvironment. Failed installs,
     * reinstall, delete and maybeStartAutomatically itself clear it, so it triggers at most one
     * start.
     */
    private var autoStartRequested = false
    /**
     * Keeps checkChildProcessRestriction to one background check at a time; the check's UI
     * callback clears it again.
     */
    private var childProcessCheckRunning = false

    private lateinit var root: FrameLayout
    private lateinit var screen: FrameLayout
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
    /**
     * Latest list reported by ArGlassesManager. Spatial output is offered and started only when it
     * holds exactly one entry, and updateOutputs closes the spatial screen when the count or the
     * connection id changes.
     */
    private var glasses: List<ConnectedGlasses> = emptyList()

    private var controlPanel: DesktopControlPanel? = null
    private var controlGuide: DesktopControlGuide? = null
    private var controlRail: DesktopControlRail? = null
    private var desktopControls: DesktopControls? = null
    /**
     * Desired visibility of the desktop controls, recorded even before the control panel exists.
     * DesktopOutput reads it through a lambda, updateRemoteMode applies it to the panel, and
     * configureDesktopViewport passes the panel inset to hostedHost only while it is true and
     * isOmarchyDesktop is set.
     */
    private var compositorControlsVisible = true
    private var desktopClipboard: DesktopClipboard? = null
    private var desktopBlackout: DesktopBlackout? = null
    private var desktopBackCallback: OnBackPressedCallback? = null
    private var usbDirect: UsbDirectDesktop? = null
    private var voiceAssistant: AiAssistant? = null
    // Bumped for every voice interaction so that late callbacks of an older one are ignored.
    private var voiceGeneration = 0
    private var voiceHolding = false
    private var voiceInputRequested = false
    private var voiceOnExternalDisplay = false
    /**
     * Keys whose down event was consumed as a desktop shortcut, packed by handleDesktopShortcut
     * from device id and key code. Their repeats and the matching up are swallowed too, and
     * updateDesktopInputFocus clears the set when neither window has focus, so a lost up cannot
     * block a later press.
     */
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
    private lateinit var setupView: View
    private var desktopFullscreen = false
    private var isOmarchyDesktop = false
    /**
     * Download thread that onDestroy interrupts; installEnvironment sets it back to null on the UI
     * thread when its work ends, whether it succeeded or failed.
     */
    internal var omarchyDownload: Thread? = null
    private var spatialConnectionId: String? = null
    /**
     * Close future of a spatial screen that updateOutputs dropped. closeDesktopResources waits on
     * it when no spatial screen is live, so the renderer is not released while the old screen is
     * still closing.
     */
    private var spatialCleanup: CompletableFuture<Void?>? = null
    private var spatialEnabled = false
    /**
     * spatialClosing holds off a new spatial screen until the previous close completes.
     * spatialFailed stops retries after a failure until the glasses' connection ids change.
     * spatialPermissionPending keeps updateOutputs from requesting the glasses' permissions again
     * while a request is open.
     */
    private var spatialClosing = false
    private var spatialFailed = false
    private var spatialPermissionPending = false
    private var launchSteamEntry = false
    /**
     * Inset computed by configureDesktopViewport and kept here so startDesktopSurface can hand it
     * to a newly created HostedAppHost.
     */
    private var desktopPanelControlInset = 0
    /**
     * True while renderer.resize is in flight; setScreenRotated ignores further requests until the
     * resize result has been handled on the UI thread.
     */
    private var resizingDesktop = false
    /**
     * True while the overlay or physical gamepad drives navigation keys instead of gamepad state;
     * setSettingsNavigation is the only place that changes it.
     */
    private var settingsNavigation = false
    /**
     * Wakes the renderer so that it publishes the cursor layer's new sprite or position.
     */
    private val cursorLayer = DesktopCursorLayer { desktopRenderer?.wakeSource() }
    /**
     * The hosted IME gets the touch first. The touch goes to the native side unless desktopTouch
     * returns exactly true, which also covers there being no IME. Touches reach native code only
     * while some activity owns the session. Otherwise they are dropped.
     */
    private val desktopTouches = DesktopTouchRouter { id, action, x, y ->
        if (hostedIme?.desktopTouch(id, action, x, y) != true) sessionOwner?.let { nativeTouch(id, action, x, y) }
    }
    /**
     * Layer above root inside screen that holds the hosted IME. configureDesktopViewport gives it
     * root's bounds outside remote mode, and in remote mode updateRemoteMode brings it to the
     * front instead.
     */
    private lateinit var imeLayer: FrameLayout
    private var controlWindow: DesktopChromeWindow? = null
    /**
     * Window on which SystemKeyboardCapture is currently enabled, or null. updateKeyboardCapture
     * moves capture between the activity window and the external output window.
     */
    private var keyboardCaptureWindow: Window? = null
    internal var usbScreens: UsbScreens? = null
    private var spatialSettings: SpatialScreenSettings = SpatialScreenSettings()
    /**
     * Evdev codes whose down has been sent to the compositor without a matching up. sendDesktopKey
     * uses the set to drop repeats and unmatched ups, and updateKeyboardCapture(false) sends an up
     * for every entry so no key stays pressed on the desktop.
     */
    private val dispatchedKeyboardKeys = mutableSetOf<Int>()

    /**
     * Every display event rebuilds the setup list and re-routes outputs. A change also re-reads
     * the refresh rate, because the selected display may have switched modes.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
            refreshDisplays()
            updateOutputs()
        }

        override fun onDisplayRemoved(displayId: Int) {
            // Drops the cached route when the removed display is either the picked physical
            // display or the one the system service resolved it to, so resolveFlatOutput starts a
            // fresh resolution next time.
            flatOutputRoute.takeIf { displayId == it?.physicalId || displayId == it?.displayId }
                ?.let { flatOutputRoute = null }
            refreshDisplays()
            updateOutputs()
        }

        override fun onDisplayChanged(displayId: Int) {
            refreshDisplays()
            updateOutputs()
            // Only a changed display can carry a new refresh rate, so only this event pushes the
            // rate to the compositor again.
            updateDesktopRefreshRate()
        }
    }

    /**
     * True while guestConnection is bound; each unbindService call checks and clears it so the
     * connection is not unbound twice.
     */
    private var guestsBound = false
    /**
     * Limits the failure dialog to one per session. startDesktopSurface resets it for each new
     * session, and guestConnection skips the launchSteamEntry step once it is set.
     */
    private var guestFailureShown = false
    /**
     * Shared result of closeDesktopResources; once set, later calls return it without repeating
     * any teardown.
     */
    private var desktopCleanup: CompletableFuture<Void>? = null
    /**
     * Set by finishDesktop so it runs once. onDestroy also reads it and leaves process termination
     * to finishDesktop's own callback.
     */
    private var desktopClosing = false
    private var desktopExitToast: Toast? = null
    /**
     * Uptime of the last back press that only sent a back action. A second press within
     * BACK_FINISH_INTERVAL_MS leaves the desktop, and several paths reset it to zero to restart
     * that window.
     */
    private var lastBackAttemptTime = 0L
    /**
     * Set when the active compositor matches the name tested in startDesktopSurface; finishDesktop
     * and onDestroy then kill the process once cleanup completes.
     */
    private var processLifetimeCompositor = false
    private var guestAccessibility: GuestAccessibility? = null
    internal var exportInstanceId: String? = null
    /**
     * Counter that refreshSandboxApps increments per request. A finished load is applied only when
     * the value it captured still equals this field.
     */
    private var sandboxAppsGeneration = 0
    /** Refreshes the setup screen's sandbox app list when an APK import completes; closed with the desktop resources. */
    private var sandboxCatalog: AutoCloseable? = null
    /**
     * Single daemon thread, so sandbox uninstalls and loads run one after another in request
     * order. closeDesktopResources shuts it down.
     */
    private val sandboxAppsWorker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "apps").apply { isDaemon = true } }
    /**
     * Mode last applied to desktopInput. enterDesktop resets it to null so the fresh input view
     * receives the mode, and applyInteractionMode skips a request equal to it.
     */
    private var appliedInteractionMode: InteractionMode? = null
    /**
     * Busy flag shared by install, export, reinstall, delete, sandbox uninstall and desktop start.
     * Each of these returns early while it is set, and updateStartButton disables starting.
     */
    internal var setupRunning = false
    /**
     * Name of the chosen external display. When the stored id no longer resolves, updateOutputs
     * looks for the single display with this name and adopts its id.
     */
    private var preferredDisplay: String? = null
    // selectedDisplayId == -2 means USB Direct.
    private var selectedDisplayId = 0
    /**
     * surfaceSessionStarted is true between nativeStart and stopSurfaceSession. surfaceAttached
     * says the compositor currently has a surface, so startDesktopSurface picks nativeResize or
     * nativeSetSurface. Back and wireless input are sent only when both are true.
     */
    private var surfaceSessionStarted = false
    private var surfaceAttached = false
    /**
     * Kept equal to interactionMode.isDirectTouch after onCreate and after each desktopSettings
     * call, and persisted with the mode.
     */
    internal var touchscreen = false
    private var selectedInputMethod = HostedImeProfile.WECHAT
    private val orientationController by lazy { DesktopOrientationController(this) }
    private var windowIcons: WindowIcons? = null

    /**
     * Current interaction mode. cycleMode advances it through desktopSettings, which applies,
     * stores and reports it.
     */
    internal var interactionMode = InteractionMode.TOUCHPAD
    /**
     * Bit masks in navigationKeys' layout, one for the on-screen overlay and one for the physical
     * gamepad. updateNavigationKeys ORs them, so a key stays down while either source holds it.
     */
    private var overlayNavigationKeys = 0
    private var physicalNavigationKeys = 0
    /**
     * Set when navigation mode toggles. overlayState ignores the overlay until every button is
     * released and every axis is near rest, so a held input does not carry over into the new mode.
     */
    private var overlayAwaitNeutral = false

    /**
     * Lazy RunningTasks shared by WindowsRuntimeHost, macApps and HostedAppHost, and closed by
     * closeHostBridges.
     */
    private val runningTasks by lazy { RunningTasks(this) }

    /**
     * Handlers for the phone's control panel buttons. externalControlActions delegates to these
     * same handlers for the external output's controls.
     */
    private val controlActions = object : DesktopControls.Actions {
        override fun keyboard() = toggleHostedIme()
        override fun apps() = toggleApps()
        override fun voiceStart() = beginVoiceInteraction()
        override fun voiceEnd() = endVoiceInteraction()
        override fun scroll(dy: Float) { desktopInput?.scrollBy(0f, dy) }
        // hostedHost handles back first. Only when it declines does the desktop get an Escape
        // press and release, and only while the native session has a surface.
        override fun back() { if (hostedHost?.sendBack() == true) return
            if (surfaceSessionStarted && surfaceAttached) { val e = EvdevKeys.evdev(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE)); nativeKey(e,1); nativeKey(e,0) } }
        override fun cycleMode() { try {
            // Next mode with wrap-around: with the four modes listed below, ordinal 3 gives (3 +
            // 1) % 4 = 0. Routing through desktopSettings applies, persists and reports the
            // change. An IllegalStateException, such as the missing gamepad bridge check in
            // applyInteractionMode, becomes a toast instead of a crash.
            val mode = InteractionMode.entries[(interactionMode.ordinal + 1) % InteractionMode.entries.size]
            desktopSettings(JSONObject().put("interactionMode", mode.name))
            Toast.makeText(this@ArlinuxActivity, when (mode) { InteractionMode.TOUCHPAD -> R.string.interaction_touchpad; InteractionMode.TOUCHSCREEN -> R.string.interaction_touchscreen; InteractionMode.GAMEPAD -> R.string.interaction_gamepad; InteractionMode.SHOOTER -> R.string.interaction_shooter }, Toast.LENGTH_SHORT).show()
        } catch (e: IllegalStateException) { Toast.makeText(this@ArlinuxActivity, e.message, Toast.LENGTH_SHORT).show() } }
        // Native windows are restored only after the session has started, and the renderer is
        // recentred only for spatial output. The remote and the pointer are always recentred when
        // they exist.
        override fun restoreAndRecenter() { if (surfaceSessionStarted) nativeRestoreWindows(); if (spatialEnabled) desktopRenderer?.recenter(); desktopRemote?.recenter(); desktopInput?.recenterPointer() }
        override fun blackout() = showDesktopBlackout()
        // Acts only with an external desktop. Touches on the external output are cancelled before
        // the view toggles, and the toast names the state that toggleSmallWindow returns.
        override fun smallWindow() { if (hasExternalDesktop()) { flatOutput?.cancelTouches(); desktopRenderer?.let { Toast.makeText(this@ArlinuxActivity, if (it.toggleSmallWindow()) R.string.desktop_small_window else R.string.desktop_normal_view, Toast.LENGTH_SHORT).show() } } }
        override fun hide() = showDesktopControls(false)
    }

    // Same actions as the main controls, but voice replies go to the external display.
    private val externalControlActions = object : DesktopControls.Actions by controlActions {
        override fun voiceStart() = beginVoiceInteraction(true)
    }

    /**
     * Lambdas read desktopRenderer at call time, so the automation sees the current values rather
     * than the nulls present at construction.
     */
    private val desktopAutomation = DesktopAutomation(
        { desktopRenderer },
        DesktopAutomationPointerFunction(this),
        DesktopAutomationKeyFunction(),
        DesktopAutomationCaptureFunction(this),
        { packageName },
        DesktopAutomationCursorFunction(),
        {
            // The cursor state packs the shape into the low 32 bits and the image serial into the high 32 bits.
            val state = nativeCursorState()
            // Example: a state of (7L shl 32) or 2 gives shape 2 and imageSerial 7.
            // displayedVersion is -1 when no input view exists.
            JSONObject()
                .put("sourceVersion", state)
                .put("shape", state.toInt())
                .put("imageSerial", state ushr 32)
                .put("displayedVersion", desktopInput?.cursorAppearanceVersion ?: -1L)
        },
    )

    /**
     * PROFILE_EXITED reports a guest failure with its code in arg1, and AUDIO_READY signals
     * desktop audio.
     * Returning true marks every message handled.
     */
    private val guestNotifications = Handler(Looper.getMainLooper()) { message ->
        if (message.what == GuestRuntimeService.PROFILE_EXITED) showGuestFailure(message.arg1)
        if (message.what == GuestRuntimeService.AUDIO_READY) wirelessOutput?.onDesktopAudioReady()
        true
    }

    /**
     * Connection to GuestRuntimeService. On connect it subscribes guestNotifications for replies,
     * then may show the control guide and launch the steam entry. On disconnect it treats the
     * service as failed.
     */
    private val guestConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                // A failed subscription is only logged; the rest of the connect handling still
                // runs.
                Messenger(service).send(Message.obtain(null, GuestRuntimeService.SUBSCRIBE).apply {
                    replyTo = Messenger(guestNotifications)
                })
            } catch (e: RemoteException) {
                Log.w(TAG, "Cannot observe desktop service", e)
            }
            maybeShowControlGuide()
            // Other activities and a session already marked failed stop here, after the control
            // guide check.
            if (sessionOwner !== this@ArlinuxActivity || guestFailureShown) return
            if (launchSteamEntry) {
                // Success clears launchSteamEntry and lets the startup screen wait for the window.
                // On failure the flag stays set, the startup screen shows the failure, and a toast
                // is raised.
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
            // Code -1 marks a lost service. guestsBound is cleared before unbinding so
            // stopSurfaceSession does not unbind again, and stopService also ends the service,
            // which startDesktopSurface started with startService as well as binding it.
            showGuestFailure(-1)
            if (guestsBound) { guestsBound = false; unbindService(this) }
            stopService(Intent(this@ArlinuxActivity, GuestRuntimeService::class.java))
        }
    }

    /**
     * The guide appears only after both the desktop and the native session have started, while no
     * steamStartup screen covers it and the control panel is shown. guestConnection,
     * endSteamStartup and a visibility change all call it again.
     */
    private fun maybeShowControlGuide() {
        if (desktopStarted && surfaceSessionStarted && steamStartup == null) {
            val panel = controlPanel
            if (panel != null && panel.isShown()) {
                controlGuide?.show()
            }
        }
    }

    /**
     * Makes the controls visible, hides any running guide, then shows it again with true.
     * checkNotNull throws IllegalStateException when no guide exists, as before enterDesktop or
     * after stopSurfaceSession.
     */
    internal fun replayControlGuide() {
        showDesktopControls(true)
        controlGuide?.hide()
        checkNotNull(controlGuide).show(true)
    }

    /**
     * Local views change at once. The compositor is told only once startDesktopSurface has set
     * surfaceSessionStarted.
     */
    private fun showDesktopControls(show: Boolean) {
        applyDesktopControlsVisibility(show)
        if (surfaceSessionStarted) {
            nativeControlsVisible(show)
        }
    }

    /**
     * Cached mapping for a flat external output. physicalId is the display the user picked, and
     * displayId starts equal to it until resolveFlatOutput replaces it with the id the system
     * display service returns. That service is kept in service.
     */
    private class FlatOutputRoute(val physicalId: Int) {
        var service: ISystemDisplayService? = null
        var displayId: Int = physicalId
    }

    /**
     * Records the flag and updates the external output first, so visibility is tracked even before
     * enterDesktop creates the panel. When the panel's visibility really changes, the double-back
     * timer and exit toast are reset. The viewport is then laid out again, because the panel inset
     * depends on this flag.
     */
    private fun applyDesktopControlsVisibility(visible: Boolean) {
        compositorControlsVisible = visible
        flatOutput?.updateControlsVisibility()
        val panel = controlPanel ?: return
        if (!visible) controlGuide?.hide()
        // The same value is applied to the control panel and the remote controls, so they always
        // show or hide together.
        val visibility = if (visible) View.VISIBLE else View.GONE
        val changed = panel.visibility != visibility
        panel.visibility = visibility
        desktopRemote?.controls?.visibility = visibility
        controlWindow?.sync()
        if (!changed) return
        lastBackAttemptTime = 0L; desktopExitToast?.cancel(); desktopExitToast = null
        configureDesktopViewport()
        if (visible) maybeShowControlGuide()
    }

    /**
     * When the hosted IME takes the event, the desktop still gets a move to the same point with
     * button 0 and pressed -1, the pair the motion-only paths use. The cursor follows, but the
     * click does not land on the desktop.
     */
    internal fun sendDesktopPointer(x: Float, y: Float, button: Int, pressed: Int) {
        if (hostedIme?.desktopPointer(x, y, button, pressed) == true) nativePointer(x, y, 0, -1)
        else nativePointer(x, y, button, pressed)
    }

    /**
     * Only button events are offered to the hosted IME, at the desktop cursor position. Plain
     * motion, and button events the IME declines, go to nativeRelativePointer.
     */
    private fun sendRelativeDesktopPointer(dx: Float, dy: Float, button: Int, pressed: Int) {
        if (button != 0) {
            // The cursor position packs x into the high 32 bits and y into the low 32 bits.
            val position = nativeCursorPosition()
            // Example: a position of (640L shl 32) or 360 gives x 640 and y 360. -1 means there is
            // no cursor, and the IME is then skipped.
            if (position != -1L && hostedIme?.desktopPointer(
                    (position shr 32).toInt().toFloat(), position.toInt().toFloat(), button, pressed
                ) == true
            ) return
        }
        nativeRelativePointer(dx, dy, button, pressed)
    }

    internal fun requestPhoneCapture() {
        // Throws IllegalStateException carrying the message when the activity lacks window focus
        // or is going away; the message asks the user to return to the app first.
        check(hasWindowFocus() && !isFinishing && !isDestroyed) {
            "Return to LargeDroid to authorize phone screen sharing"
        }
        // The capture state is pending before the permission activity starts, and failed if
        // starting it throws. The error is then rethrown to the caller.
        PhoneScreenService.setCaptureState("pending")
        try {
            startActivity(Intent(this, PhoneScreenPermissionActivity::class.java))
        } catch (error: Exception) {
            PhoneScreenService.setCaptureState("failed")
            throw error
        }
    }

    /**
     * Does nothing without a steamStartup screen. Otherwise it closes the screen and reveals the
     * desktop content. It then restores keyboard capture, gamepad input, input focus and the
     * control guide that the screen held back.
     */
    internal fun endSteamStartup() {
        val startup = steamStartup ?: return
        startup.close(); steamStartup = null; updateKeyboardCapture(); desktopRenderer?.setContentVisible(true)
        gamepadInput?.setEnabled(hasWindowFocus() && desktopStarted)
        desktopInput?.requestFocus(); maybeShowControlGuide()
    }

    /**
     * Shows the session-stopped dialog at most once, only for the session owner and only while the
     * desktop runs. Before the dialog it disables input, hides the desktop, and tears down bridges
     * and the native session. The dialog cannot be cancelled, and its button calls finishDesktop.
     */
    private fun showGuestFailure(
        code: Int, detail: String = getString(R.string.desktop_session_stopped_detail, code),
    ) {
        if (sessionOwner !== this || !desktopStarted || isFinishing || isDestroyed || guestFailureShown) return
        guestFailureShown = true
        desktopStarted = false
        gamepadInput?.setEnabled(false)
        desktopInput?.visibility = android.view.View.GONE
        surfaceView?.visibility = android.view.View.INVISIBLE
        endSteamStartup()
        closeHostBridges()
        stopSurfaceSession()
        AlertDialog.Builder(this)
            .setTitle(R.string.desktop_session_stopped)
            .setMessage(detail)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> finishDesktop() }
            .show()
    }

    /**
     * Builds the view stack. screen is an EdgeBackLayout whose back handling reads desktopStarted;
     * it holds root, for the setup view and later the desktop, with imeLayer above it. Then it
     * restores settings, creates the setup controller and the output sources, and registers the
     * display listener. Last, it handles any pending launch request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        exportInstanceId = savedInstanceState?.getString("export_instance_id")
        // Remote tracking depends on the resumed state, so it is refreshed on every resume and
        // pause.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME || event == Lifecycle.Event.ON_PAUSE) {
                updateRemoteTracking()
            }
        })
        // Host bridges are opened here except on InstanceSelectionActivity; openHostBridges closes
        // any previous owner's bridges first.
        if (this !is InstanceSelectionActivity) openHostBridges()
        deleteSharedPreferences("doubao_voice_input")
        // The system IME neither resizes this window nor shows for it; the hosted IME draws its
        // keyboard in imeLayer instead.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        // Content extends into the display cutout, with ALWAYS from API 30 and SHORT_EDGES before
        // it.
        window.attributes = window.attributes.also {
            it.layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= 30) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false)
        // Immersive full screen with hidden bars. Before API 30 the layout flags are added so
        // content extends under the hidden bars, a job setDecorFitsSystemWindows does on newer
        // versions.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (Build.VERSION.SDK_INT >= 30) {
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        screen = EdgeBackLayout(
            this,
            true,
            { desktopStarted },
            back = OnCreateDesktopBackFunction(this),
        )
        root = FrameLayout(this)
        screen.addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        imeLayer = FrameLayout(this)
        screen.addView(imeLayer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Only a size change while the desktop runs re-fits the viewport; a move that keeps the
        // same size is ignored.
        screen.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (desktopStarted && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                configureDesktopViewport()
            }
        }; setContentView(screen)

        displayManager = getSystemService("display") as DisplayManager
        val preferences = getSharedPreferences("arlinux_settings", Context.MODE_PRIVATE)
        // The stored input method is used only when the user picked one; otherwise the profile is
        // whatever fromName returns for null.
        val userSelected = preferences.getBoolean("input_method_user_selected", false)
        val profile = HostedImeProfile.fromName(
            if (userSelected) preferences.getString("input_method", null) else null
        )
        selectedInputMethod = profile
        // Devices with smallestScreenWidthDp of 600 or more default to touchscreen. The stored or
        // default mode name then decides, and touchscreen is derived again from that mode. valueOf
        // throws IllegalArgumentException for an unknown stored name. Example: with nothing stored
        // on a 700 dp device, touchscreen starts true, so the mode is TOUCHSCREEN.
        touchscreen = preferences.getBoolean(
            "touchscreen",
            resources.configuration.smallestScreenWidthDp >= 600,
        )
        interactionMode = InteractionMode.valueOf(
            preferences.getString(
                "interactionMode",
                if (touchscreen) "TOUCHSCREEN" else "TOUCHPAD",
            )!!
        )
        touchscreen = interactionMode.isDirectTouch
        // setupUi is non-null from here on, which the many setupUi!! calls rely on.
        setupUi = SetupScreenController(
            this, profile, interactionMode,
            ArlinuxSetupListener(this),
        )
        setupView = setupUi!!.view
        root.addView(setupView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The listener runs through runOnUiThread. When the set of connection ids changes,
        // spatialFailed is cleared so updateOutputs may try again with the new glasses.
        glassesManager = ArGlassesManager(this,
            { runnable -> runOnUiThread(runnable) },
            object : ArGlassesListener {
                override fun onDevicesChanged(devices: List<ConnectedGlasses>) {
                    if (glasses.map { it.connectionId } != devices.map { it.connectionId }) spatialFailed = false
                    glasses = devices; refreshDisplays(); updateOutputs()
                }
            }).also { it.scan() }
        updateChecker = AppUpdateChecker(this).also { it.checkOnStartup() }
        refreshInstances()
        // Each output source calls refreshDisplays when its targets change, so the setup list
        // follows plugged and discovered outputs.
        usbScreens = UsbScreens(
            this,
            this !is InstanceSelectionActivity,
            { refreshDisplays() },
            { error -> Toast.makeText(this, error, Toast.LENGTH_LONG).show() },
        )
        usbDirect = UsbDirectDesktop(
            this,
            { refreshDisplays() },
            { updateOutputs() },
        )
        // A wireless disconnect re-routes outputs. The toast appears only while the desktop runs,
        // with the given message or a generic one when the message is null.
        wirelessOutput = WirelessDesktopOutput(
            this,
            { refreshDisplays() },
            OnCreateWirelessInputFunction(this),
            { message ->
                updateOutputs()
                if (desktopStarted) {
                    Toast.makeText(
                        this,
                        message ?: getString(R.string.wireless_output_disconnected),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            },
        )
        // Display events are delivered on the main looper, so the listener runs on the UI thread.
        // closeDesktopResources unregisters it.
        displayManager!!.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
        refreshDisplays()
        checkChildProcessRestriction()
        // The app list loads on sandboxAppsWorker, and its result reaches the setup screen on the
        // UI thread.
        refreshSandboxApps()
        sandboxCatalog = SandboxApkInstaller.observeCatalogChanges { refreshSandboxApps() }
        // Consumes a launch request saved by InstanceSelectionActivity, if any, and starts the
        // desktop with it.
        maybeAutoStart(intent)
    }

    /** True when the wireless output's orientation differs from the desktop's. */
    internal fun wirelessOutputRotated(): Boolean {
        // Example: a 1080 by 1920 output is portrait, so with an unrotated desktop true != false
        // gives true.
        val output = wirelessOutput?.output ?: return false
        return (output.width < output.height) != DesktopOrientation.rotated(this)
    }

    /**
     * Builds the callbacks a wireless receiver uses to drive the desktop. Positions map to desktop
     * points only while an output, a renderer and visible content exist, and are null otherwise.
     * Button-less motion is sent as relative movement with pressed -1, and touches go through
     * desktopTouches under the WIRELESS source. ready is true only once the native session has a
     * surface.
     */
    internal fun createWirelessInput(): DesktopWirelessInput = DesktopWirelessInput(
        position = { x, y, anchorAbsolute ->
            val output = wirelessOutput?.output
            val desktop = desktopRenderer
            if (output == null || desktop == null || !desktop.contentVisible) {
                null
            } else {
                desktop.externalDesktopPoint(
                    output.width, output.height, wirelessOutputRotated(), x, y, anchorAbsolute,
                )
            }
        },
        rotated = WirelessInputRotatedFunction(this),
        pointer = WirelessInputPointerFunction(this),
        relativePointer = { relativeX, relativeY -> sendRelativeDesktopPointer(relativeX, relativeY, 0, -1) },
        pointerButton = { button, state -> sendRelativeDesktopPointer(0f, 0f, button, state) },
        axis = WirelessInputAxisFunction(),
        touch = { id, action, x, y ->
            desktopTouches.dispatch(DesktopTouchRouter.WIRELESS, id, action, x, y)
        },
        cancelTouches = { desktopTouches.cancel(DesktopTouchRouter.WIRELESS) },
        key = WirelessInputHardwareKeyFunction(this),
        unicode = WirelessInputNativeUnicodeFunction(),
        padConnection = { id, connected -> gamepadInput?.remoteConnection(id, connected) },
        padState = { controller, buttons, axes -> gamepadInput?.remoteState(controller, buttons, axes) },
        ready = { desktopStarted && surfaceSessionStarted && surfaceAttached },
    )

    internal fun refreshInstances() {
        // Selection order: the active instance if it is still listed, else the first id starting
        // with yibu-, else the first id, else an empty string. Example: ids [a, yibu-2] with no
        // active id select yibu-2.
        val ids = DistributionInstances.list(this)
        val names = ids.associateWith { DistributionInstances.displayName(this, it) }
        val selected = DistributionInstances.activeId(this)?.takeIf { it in ids }
            ?: ids.firstOrNull { it.startsWith("yibu-") }
            ?: ids.firstOrNull().orEmpty()
        setupUi!!.setInstances(ids, names, selected)
        setupUi!!.updateReinstallableInstances(
            ids
                .filter { DistributionInstances.canReinstall(this, it) }
                .toSet(),
        )
        updateStartButton()
    }

    /**
     * True only for exactly one connected glasses model that reports the IMU capability; two pairs
     * or none turn spatial output off.
     */
    private fun hasSpatialGlasses(): Boolean =
        glasses.size == 1 && glasses.single().model.capabilities.contains(GlassesCapability.IMU)

    /** Lists the displays the desktop can be started on and the pending USB permissions. */
    private fun refreshDisplays() {
        val ui = setupUi ?: return
        val manager = displayManager ?: return
        val spatialCapable = hasSpatialGlasses()
        // Displays owned by UsbScreens stay listed even while their state is off; other displays
        // that are off are skipped.
        val usbController = usbScreens?.displayIds ?: emptySet<Int>()
        // Options are listed in a fixed order: the phone's own display, then USB direct under id
        // -2 when available, then each wireless target, then every other system display.
        val usable = buildList {
            add(
                SetupScreenController.DisplayOption(
                    Display.DEFAULT_DISPLAY,
                    getString(R.string.internal_display),
                    getString(R.string.internal_display_detail),
                    enabled = true,
                ),
            )
            usbDirect?.takeIf { it.available }?.let {
                add(
                    SetupScreenController.DisplayOption(
                        -2,
                        getString(R.string.usb_direct_display),
                        getString(R.string.usb_direct_detail),
                        enabled = true,
                    ),
                )
            }
            (wirelessOutput?.targets ?: emptyMap()).forEach { (id, target) ->
                val sink = (target as? WirelessDesktopTarget.Moonlight)?.receiver
                // Only WirelessDesktopTarget.Moonlight receivers carry a size; other targets get
                // the generic wireless detail text and no size.
                val size = sink?.let { DesktopOrientation.dimensions(this@ArlinuxActivity, Point(it.width, it.height)) }
                add(
                    SetupScreenController.DisplayOption(
                        id,
                        target.label,
                        if (size == null) {
                            getString(R.string.wireless_external_display_detail)
                        } else {
                            getString(R.string.external_display_detail, size.x, size.y)
                        },
                        enabled = true,
                        size = size,
                    ),
                )
            }
            manager.displays.forEach { display ->
                if (display.displayId == Display.DEFAULT_DISPLAY) return@forEach
                if (display.state == Display.STATE_OFF && display.displayId !in usbController) return@forEach
                val rawSize = Point()
                display.getRealSize(rawSize)
                val size = DesktopOrientation.dimensions(this@ArlinuxActivity, rawSize)
                // External displays need API 31 or higher to be controlled; older systems list
                // them disabled with an explanation. Spatial output is offered on a display only
                // when the glasses qualify and the display is not private.
                val controllable = Build.VERSION.SDK_INT >= 31
                add(
                    SetupScreenController.DisplayOption(
                        id = display.displayId,
                        name = getString(R.string.external_display, display.name),
                        detail = if (controllable) {
                            getString(R.string.external_display_detail, size.x, size.y)
                        } else {
                            getString(R.string.external_display_requires_android_12)
                        },
                        enabled = controllable,
                        spatialAvailable = spatialCapable &&
                            (display.flags and Display.FLAG_PRIVATE) == 0,
                        size = size,
                    ),
                )
            }
        }
        ui.setDisplays(usable)
        ui.updateUsbPermissions(
            (usbScreens?.permissions ?: emptyList()).map {
                SetupScreenController.UsbPermission(it.device, it.label)
            },
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the id across recreation while the document picker is open, so onActivityResult
        // still knows which instance to export.
        outState.putString("export_instance_id", exportInstanceId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The update checker sees the result first and consumes its own request codes.
        if (updateChecker?.onActivityResult(requestCode) == true) return
        when (requestCode) {
            RESULT_EXPORT_INSTANCE -> {
                val id = exportInstanceId
                // The pending id is cleared whatever the result, so a cancelled picker leaves
                // nothing to export later.
                exportInstanceId = null
                val uri = data?.data
                if (resultCode == RESULT_OK && uri != null && id != null) exportInstance(id, uri)
            }

            RESULT_IMPORT_INSTANCE -> {
                if (resultCode == RESULT_OK) data?.data?.let(::importBundle)
            }
        }
    }

    internal fun openAppPermissionSettings() {
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName"),
            ),
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        setupUi?.refreshPermissions()
        // For the Wi-Fi Direct permission, when it is allowed the scan restarts if no desktop or
        // setup is running. When it is still denied and the system offers no rationale, a dialog
        // points to the app's settings instead. No other handler runs for this request code.
        if (requestCode == MIRACAST_PERMISSION_REQUEST) {
            if (MiracastWifiDirect.isAllowed(this)) {
                wirelessOutput?.pauseScan()
                if (!desktopStarted && !setupRunning) wirelessOutput?.scan()
                refreshDisplays()
            } else if (grantResults.isNotEmpty() &&
                !shouldShowRequestPermissionRationale(MiracastWifiDirect.requiredPermission(this))
            ) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.setup_wifi_direct_permission)
                    .setMessage(R.string.setup_wifi_direct_permission_settings)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.open_app_settings) { _, _ -> openAppPermissionSettings() }
                    .show()
            }
            return
        }
        if (requestCode == SPATIAL_CAMERA_PERMISSION_REQUEST) {
            // The pending flag is cleared first so a later updateOutputs may ask again. A full
            // grant retries the spatial start. Any denial marks spatial output failed, which stops
            // retries until the glasses change, and shows the reason.
            spatialPermissionPending = false
            if (desktopStarted && spatialEnabled) {
                val granted = grantResults.isNotEmpty() &&
                    grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (granted) updateOutputs() else {
                    spatialFailed = true
                    SpatialDiagnostics.showFailure(
                        this,
                        getString(R.string.spatial_usb_camera_permission_required),
                    )
                }
            }
            return
        }
        if (requestCode == ClassicCapture.CAMERA_PERMISSION ||
            requestCode == ClassicCapture.STORAGE_PERMISSION
        ) {
            // Only the first result is read; an empty result counts as denied.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            classicCapture?.permissionResult(requestCode, granted)
        }
        if (requestCode == HOSTED_IME_AUDIO_PERMISSION_REQUEST) {
            hostedIme?.onMicrophonePermissionResult(
                grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED,
            )
        }
    }

    // The actions that set up, export, reinstall and delete instances and sandbox apps on background
    // threads, plus the lifecycle hooks that refresh that state.
    private fun importBundle(uri: Uri) {
        // Each progress message from the import is shown after the checking text.
        installEnvironment(R.string.checking_distribution, R.string.import_failed) { status ->
            DistributionInstances.importBundle(this, uri) { message ->
                status(getString(R.string.checking_distribution) + " " + message)
            }
        }
    }

    /**
     * Runs install on a new thread and returns that thread. It returns null and does nothing while
     * any setup, desktop or session is active. install receives a status callback and returns the
     * new instance id, which is then selected on the UI thread, followed by an auto start if one
     * was requested. UI updates are skipped once the activity is finishing or destroyed.
     */
    internal fun installEnvironment(
        initialStatus: Int,
        failureStatus: Int,
        install: (status: (String) -> Unit) -> String
    ): Thread? {
        if (setupRunning || desktopStarted || sessionOwner != null) return null
        val setup = setupUi ?: return null
        setupRunning = true
        setup.setBusy(true)
        setup.setStatus(getString(initialStatus))
        val worker = Thread({
            // Progress updates are throttled to one every 500 ms, except the initial check message.
            var lastStatus = 0L
            try {
                val id = install { message ->
                    val now = SystemClock.elapsedRealtime()
                    // After a message shown at time t, one at t+300 ms is dropped and one at t+600
                    // ms is shown. The checking message is never dropped.
                    if (now - lastStatus >= 500L ||
                        message == getString(R.string.checking_distribution)
                    ) {
                        lastStatus = now
                        runOnUiThread {
                            if (!isFinishing && !isDestroyed) {
                                setup.setStatus(message)
                            }
                        }
                    }
                }
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        omarchyDownload = null
                        refreshInstances()
                        setup.selectInstance(id)
                        setup.setStatus(getString(R.string.instance_created, id))
                        setup.setBusy(false)
                        setupRunning = false
                        updateStartButton()
                        maybeStartAutomatically()
                    }
                }
            } catch (e: Exception) {
                // An interrupt, such as onDestroy interrupting omarchyDownload, is not logged. The
                // failure is still reported on the UI thread if the activity remains.
                if (!Thread.currentThread().isInterrupted) {
                    Log.e("Arlinux", "Environment installation failed", e)
                }
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        omarchyDownload = null
                        setup.setStatus(getString(failureStatus, e.message))
                        setup.setBusy(false)
                        setupRunning = false
                        autoStartRequested = false
                        updateStartButton()
                    }
                }
            }
        }, "arlinux-install-environment")
        worker.start()
        return worker
    }

    /**
     * Exports on a new thread under the same busy guard. Progress text is limited to one update
     * per 500 ms, and the final status is either the success text or the failure with the
     * exception message.
     */
    private fun exportInstance(id: String, destination: Uri) {
        if (setupRunning || desktopStarted || sessionOwner != null) return
        setupRunning = true
        val setup = setupUi!!
        setup.setBusy(true)
        setup.setStatus(getString(R.string.exporting_instance))
        updateStartButton()
        Thread({
            var lastStatus = 0L
            val message = try {
                InstanceTransfer.exportTo(this, id, destination) { progress ->
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastStatus >= 500L) {
                        lastStatus = now
                        runOnUiThread {
                            setupUi!!.setStatus(
                                getString(R.string.exporting_instance) + " " + progress
                            )
                        }
                    }
                }
                getString(R.string.instance_exported)
            } catch (e: Exception) {
                Log.e("Arlinux", "instance export failed", e)
                getString(R.string.export_instance_failed, e.message)
            }
            runOnUiThread {
                setupRunning = false
                setupUi!!.setBusy(false)
                setupUi!!.setStatus(message)
                updateStartButton()
            }
        }, "arlinux-export").start()
    }

    /**
     * Rebuilds a built-in instance on a new thread. Afterwards the instance list is reloaded and
     * the same id selected again, whether or not the rebuild worked.
     */
    internal fun reinstallInstance(instanceId: String) {
        if (setupRunning || desktopStarted || sessionOwner != null) return
        autoStartRequested = false
        setupRunning = true
        val setup = setupUi!!
        setup.setBusy(true)
        setup.setStatus(getString(R.string.reinstalling_instance))
        updateStartButton()
        Thread({
            val message = try {
                DistributionInstances.reinstallBuiltin(this, instanceId)
                getString(R.string.instance_reinstalled)
            } catch (e: Exception) {
                Log.e("Arlinux", "instance reinstallation failed", e)
                getString(R.string.reinstall_instance_failed, e.message)
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                setupRunning = false
                setupUi!!.setBusy(false)
                refreshInstances()
                setupUi!!.selectInstance(instanceId)
                setupUi!!.setStatus(message)
                updateStartButton()
            }
        }, "arlinux-reinstall-instance").start()
    }

    /**
     * Deletes on a new thread. On success the instance list is reloaded; on failure it is left as
     * is, and only the status and busy state change.
     */
    internal fun deleteInstance(instanceId: String) {
        if (setupRunning || desktopStarted || sessionOwner != null) return
        autoStartRequested = false
        setupRunning = true
        val setup = setupUi!!
        setup.setBusy(true)
        setup.setStatus(getString(R.string.deleting_instance))
        updateStartButton()
        Thread({
            try {
                DistributionInstances.delete(this, instanceId)
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    setupRunning = false
                    setupUi!!.setBusy(false)
                    refreshInstances()
                    setupUi!!.setStatus(getString(R.string.instance_deleted, instanceId))
                    updateStartButton()
                }
            } catch (e: Exception) {
                Log.e("Arlinux", "instance deletion failed", e)
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    setupRunning = false
                    setupUi!!.setBusy(false)
                    setupUi!!.setStatus(getString(R.string.delete_instance_failed, e.message))
                    updateStartButton()
                }
            }
        }, "arlinux-delete-instance").start()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads, such as EXTRA_GPU in startDesktopSurface, see
        // the new one.
        setIntent(intent)
        maybeAutoStart(intent)
    }

    /**
     * Setup-only work runs only while neither the desktop nor a setup is active: the wireless scan
     * and the instance and sandbox refreshes. The child process check runs whenever the desktop is
     * not started.
     */
    override fun onResume() {
        super.onResume()
        if (!desktopStarted && !setupRunning) {
            wirelessOutput?.scan()
        }
        orientationController.resume()
        updateKeyboardCapture()
        setupUi?.let {
            it.refreshInputMethods()
            it.refreshPermissions()
            if (!desktopStarted && !setupRunning) {
                refreshInstances()
                refreshSandboxApps()
            }
        }
        hostedIme?.onHostResumed()
        macApps.refresh()
        if (!desktopStarted) checkChildProcessRestriction()
    }

    override fun onPause() {
        wirelessOutput?.pauseScan()
        orientationController.pause()
        // Releases every captured key on the desktop and turns capture off while paused, then
        // resets the double-back window.
        updateKeyboardCapture(false)
        lastBackAttemptTime = 0L
        desktopExitToast?.cancel()
        desktopExitToast = null
        super.onPause()
    }

    /**
     * Reloads the sandbox app list on the worker, first uninstalling uninstallPackage when one is
     * given; an uninstall marks the screen busy until its result arrives. Example: requests 3 and
     * 4 are both queued. When 3 finishes, 3 != 4, so its list is dropped and only 4's is shown.
     */
    internal fun refreshSandboxApps(uninstallPackage: String? = null) {
        if (desktopStarted || setupRunning || isFinishing || isDestroyed) return
        // Only the result of the latest request is applied.
        val generation = ++sandboxAppsGeneration
        setupUi?.setSandboxAppsLoading()
        if (uninstallPackage != null) {
            setupRunning = true
            setupUi?.setBusy(true)
            updateStartButton()
        }
        sandboxAppsWorker.execute {
            val result = runCatching {
                uninstallPackage?.let {
                    SandboxAndroidApps.uninstall(applicationContext, it)
                }
                SandboxAndroidApps.load(applicationContext)
            }
            runOnUiThread {
                if (isFinishing || isDestroyed || generation != sandboxAppsGeneration) return@runOnUiThread
                if (uninstallPackage != null) {
                    setupRunning = false
                    setupUi?.setBusy(false)
                    setupUi?.refreshInputMethods()
                    updateStartButton()
                }
                result.fold(
                    onSuccess = { setupUi?.setSandboxApps(it) },
                    onFailure = {
                        Log.e("Arlinux", "Sandbox app inventory/update failed", it)
                        setupUi?.setSandboxAppsError(it.message ?: it.javaClass.simpleName)
                    },
                )
            }
        }
    }

    /**
     * Reads the setting off the UI thread, since readSystemProperty starts a process and waits for
     * it. The result is then shown on the setup screen.
     */
    private fun checkChildProcessRestriction() {
        if (childProcessCheckRunning) return
        childProcessCheckRunning = true
        Thread({
            val disabled = isChildProcessMonitoringDisabled()
            runOnUiThread {
                childProcessCheckRunning = false
                setupUi!!.setChildProcessRestrictionDisabled(disabled)
            }
        }, "arlinux-child-process-check").start()
    }

    /**
     * Returns true below Android 12 and false when reading the setting throws SecurityException. A
     * non-empty setting gives the negation of String.toBoolean, which is true only for true in any
     * case: true gives false, while false or any other text gives true. Without the setting, only
     * a system property equal to false, ignoring case, counts as disabled.
     */
    private fun isChildProcessMonitoringDisabled(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val setting = try {
            Settings.Global.getString(
                contentResolver,
                "settings_enable_monitor_phantom_procs",
            )
        } catch (e: SecurityException) {
            Log.w("Arlinux", "Cannot read child process monitoring setting", e)
            return false
        }
        if (!setting.isNullOrEmpty()) return !setting.toBoolean()
        // Without the global setting, fall back to the feature flag override property.
        return Companion.readSystemProperty(
            "persist.sys.fflag.override.settings_enable_monitor_phantom_procs",
        ).equals("false", ignoreCase = true)
    }

    internal fun openDeveloperOptions() {
        try {
            startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.developer_options_unavailable, Toast.LENGTH_LONG).show()
        }
    }

    private fun updateStartButton() {
        setupUi?.setCanStart(!setupRunning && !desktopStarted)
    }

    /**
     * DesktopLaunchRequest.take returns null when nothing is saved; a read error is logged and
     * shown as a setup failure. The saved wireless target is passed as wirelessSink, so
     * onStartClicked prefers it over the current scan results.
     */
    private fun maybeAutoStart(intent: Intent?) {
        if (this is InstanceSelectionActivity || desktopStarted || setupRunning) return
        val request = try {
            DesktopLaunchRequest.take(this) ?: return
        } catch (error: Exception) {
            Log.e("Arlinux", "Cannot read desktop launch request", error)
            setupUi?.setStatus(getString(R.string.setup_failed, error.message))
            return
        }
        onStartClicked(request.instance, request.compositor, request.inputMethod, request.display, request.steam, request.spatial, request.spatialSettings, wirelessSink = request.wireless)
    }

    private fun maybeStartAutomatically() {
        if (!autoStartRequested || setupRunning || desktopStarted) return
        autoStartRequested = false
        // Posted to root so the start runs after the current UI work returns; setupUi must exist
        // by then.
        root.post { checkNotNull(setupUi).startSelected() }
    }

    /**
     * Starts a desktop in stages. Three of them end early and re-enter this method with a flag set
     * once an asynchronous step finishes: confirming spatial output on a non-classic style, the
     * ShizukuAccess check, and connecting USB direct. Then it checks the external display and sets
     * orientation and selection state. Instance creation, activation and rootfs setup run on a new
     * thread; any wireless target is connected and enterDesktop is called on the UI thread.
     */
    internal fun onStartClicked(
        selection: String, compositor: String?, inputMethod: HostedImeProfile,
        displayId: Int, steam: Boolean, spatial: Boolean,
        spatialSettings: SpatialScreenSettings = SpatialScreenSettings.load(this),
        shizukuChecked: Boolean = false, spatialDesktopConfirmed: Boolean = false,
        wirelessSink: WirelessDesktopTarget? = null,
    ) {
        if (setupRunning || desktopStarted) return
        // Display id -2 selects the direct USB output
        val usbDirectSelected = displayId == -2
        val wirelessDisplay = WirelessDesktopOutput.isWireless(displayId)
        val wirelessTarget = wirelessSink ?: wirelessOutput?.targets?.get(displayId)
        // A wireless id whose target has vanished stops the start with a disconnected status.
        if (wirelessDisplay && wirelessTarget == null) {
            setupUi?.setStatus(getString(R.string.wireless_output_disconnected)); return
        }
        // External here means a real secondary display, not the phone, USB direct or a wireless
        // sink.
        val usesExternalDisplay = !usbDirectSelected && displayId != Display.DEFAULT_DISPLAY && !wirelessDisplay
        // An InstanceSelectionActivity does not start the desktop itself. It saves the request and
        // frees its resources; once cleanup completes it starts a fresh ArlinuxActivity in a
        // cleared task, which picks the request up in maybeAutoStart.
        if (this is InstanceSelectionActivity) {
            try {
                DesktopLaunchRequest(
                    selection, compositor, inputMethod, displayId, steam, spatial,
                    spatialSettings, wirelessTarget
                ).save(this)
                usbScreens?.retainForDesktop(displayId)
            } catch (error: Exception) {
                Log.e("Arlinux", "Cannot save desktop launch request", error)
                setupUi?.setStatus(getString(R.string.setup_failed, error.message))
                return
            }
            setupRunning = true
            checkNotNull(setupUi).setBusy(true)
            closeDesktopResources().whenComplete { _, _ -> runOnUiThread {
                startActivity(Intent(this, ArlinuxActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            } }
            return
        }
        if (spatial && !spatialDesktopConfirmed) {
            // Resolving the style may throw, and the error becomes the status. Any style other
            // than CLASSIC asks for confirmation: continuing re-enters with
            // spatialDesktopConfirmed true, and the other button leaves through finishDesktop.
            val style = try { DistributionInstances.styleForSelection(this, selection) } catch (error: Exception) {
                setupUi?.setStatus(getString(R.string.setup_failed, error.message)); return
            }
            if (style != DesktopStyle.CLASSIC) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.spatial_classic_title)
                    .setMessage(R.string.spatial_classic_message)
                    .setNegativeButton(R.string.spatial_choose_environment, { _, _ ->
                        finishDesktop()
                    })
                    .setPositiveButton(R.string.spatial_continue, { _, _ ->
                        onStartClicked(
                            selection, compositor, inputMethod, displayId, steam,
                            spatial, spatialSettings, shizukuChecked,
                            true, wirelessTarget
                        )
                    })
                    .show()
                return
            }
        }
        // ShizukuAccess is created once and reused. Its callback re-enters with both
        // shizukuChecked and spatialDesktopConfirmed true, and externalOutput is true only for a
        // flat, non-spatial external display.
        if (!shizukuChecked) {
            (shizukuAccess ?: ShizukuAccess(this).also { shizukuAccess = it }).beforeDesktop(
                externalOutput = !spatial && usesExternalDisplay
            ) {
                if (!isFinishing && !isDestroyed) {
                    onStartClicked(
                        selection, compositor, inputMethod, displayId, steam, spatial,
                        spatialSettings, shizukuChecked = true,
                        spatialDesktopConfirmed = true, wirelessTarget
                    )
                }
            }
            return
        }
        // Spatial output needs a display other than the phone and exactly one glasses with an IMU.
        if (spatial && (displayId == Display.DEFAULT_DISPLAY || !hasSpatialGlasses())) {
            checkNotNull(setupUi).setStatus(
                getString(
                    R.string.spatial_start_failed,
                    "Select the supported glasses output"
                )
            )
            return
        }
        // USB direct without an output connects first and re-enters on success; a failure only
        // updates the status and start button. The re-entry passes no wireless target.
        if (usbDirectSelected && usbDirect?.output == null) {
            val direct = usbDirect ?: return
            setupRunning = true
            setupUi?.setBusy(true)
            setupUi?.setStatus(getString(R.string.usb_direct_connecting))
            direct.connect { result ->
                if (isFinishing || isDestroyed) return@connect
                setupRunning = false
                setupUi?.setBusy(false)
                result.fold(
                    onSuccess = {
                        onStartClicked(
                            selection, compositor, inputMethod, displayId, steam, spatial,
                            spatialSettings, shizukuChecked = true,
                            spatialDesktopConfirmed = true
                        )
                    },
                    onFailure = { error ->
                        setupUi?.setStatus(getString(R.string.setup_failed, error.message))
                        updateStartButton()
                    },
                )
            }
            return
        }
        if (usesExternalDisplay) {
            // A secondary display needs API 31 or later and must still exist; otherwise the list
            // is refreshed so the user can pick again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                displayManager!!.getDisplay(displayId) == null) {
                checkNotNull(setupUi).setStatus(getString(R.string.external_display_missing))
                refreshDisplays(); return
            }
        }
        // Orientation is applied now, before the setup thread. The display id and spatial flag are
        // passed explicitly because selectedDisplayId and spatialEnabled are updated only below.
        orientationController.apply(desktopOrientation(displayId, spatial))
        // The steam entry is launched only when requested and installed in the selected instance.
        // Its startup screen covers the desktop until endSteamStartup.
        launchSteamEntry = steam && SteamEntry.installed(this, selection)
        if (launchSteamEntry) {
            steamStartup = SteamStartupScreen(this, screen, StartClickedEndSteamFunction(this))
        }
        selectedInputMethod = inputMethod
        selectedDisplayId = displayId
        setupRunning = true
        this.spatialSettings = spatialSettings
        // preferredDisplay keeps the external display's name so updateOutputs can find it again by
        // name.
        spatialEnabled = spatial; preferredDisplay = if (usesExternalDisplay) displayManager?.getDisplay(displayId)?.name else null
        checkNotNull(setupUi).setBusy(true)
        checkNotNull(setupUi).setStatus(getString(R.string.preparing))
        updateStartButton()
        // Scanning pauses while the start runs; onStartFailed resumes it.
        wirelessOutput?.pauseScan()

        Thread {
            try {
                // A selection naming a built-in style creates a fresh instance of that style; any
                // other selection is used as an instance id.
                val requestedStyle = DesktopStyle.fromSelection(selection)
                val instance = if (requestedStyle == null) selection else
                    DistributionInstances.createBuiltin(this, requestedStyle)
                DistributionInstances.activate(this, instance, compositor)

                // The distribution id is read after activation, so it belongs to the chosen
                // instance; enterDesktop compares it with omarchy.
                val distributionId = DistributionInstances.activeDistributionId(this)
                RootfsSetup.run(this) { status ->
                    runOnUiThread {
                        if (!isFinishing) checkNotNull(setupUi).setStatus(status)
                    }
                }
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // ready enters the desktop and then prepares ShizukuAccess. With a wireless
                    // target it runs only after the connection succeeds.
                    fun ready() {
                        enterDesktop(distributionId)
                        ShizukuAccess.prepare(this)
                    }
                    if (wirelessTarget == null) {
                        ready(); return@runOnUiThread
                    }
                    setupUi?.setStatus(getString(R.string.wireless_output_connecting, wirelessTarget.name))
                    // connect may also throw synchronously; both that and a failed result go to
                    // onStartFailed.
                    try {
                        checkNotNull(wirelessOutput).connect(wirelessTarget) { result ->
                            result.fold({
                                if (!isFinishing && !isDestroyed) ready()
                            }, { error -> onStartFailed(usbDirectSelected, error) })
                        }
                    } catch (error: RuntimeException) {
                        onStartFailed(usbDirectSelected, error)
                    }
                }
            } catch (error: Throwable) {
                // Throwable is caught, so any setup error, not only exceptions, resets the screen
                // through onStartFailed.
                runOnUiThread { onStartFailed(usbDirectSelected, error) }
            }
        }.apply { name = "arlinux-setup"; start() }
    }

    /**
     * Undoes a failed start. It disconnects USB direct when that was chosen, disconnects any
     * wireless output, restores the free orientation and closes the steamStartup screen. The setup
     * screen is restored, with scanning and instances refreshed, only while the activity is still
     * alive.
     */
    private fun onStartFailed(
        usbDirectSelected: Boolean,
        error: Throwable,
    ) {
        Log.e("Arlinux", "setup failed", error); setupRunning = false
        if (usbDirectSelected) usbDirect?.disconnect()
        wirelessOutput?.disconnect()
        orientationController.apply(ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
        endSteamStartup(); if (isFinishing || isDestroyed) return
        wirelessOutput?.scan(); refreshInstances(); checkNotNull(setupUi).setBusy(false)
        checkNotNull(setupUi).setStatus(getString(R.string.setup_failed, error.message))
        updateStartButton()
    }

    /**
     * Switches from setup to desktop, once. It opens the per-desktop bridges, hides the setup view
     * and inserts the SurfaceView under everything in root. Then it layers DesktopInputView and
     * the control chrome over screen and creates the hosted IME. The renderer appears later, in
     * surfaceChanged.
     */
    private fun enterDesktop(distribution: String?) {
        if (desktopStarted) return
        // isOmarchyDesktop matters only for the panel inset in configureDesktopViewport.
        isOmarchyDesktop = distribution == "omarchy"
        desktopStarted = true
        // Gamepad input is enabled only with window focus and no steamStartup screen.
        gamepadInput?.setEnabled(hasWindowFocus() && steamStartup == null)
        // Bridge failures are logged, and the desktop continues without that bridge.
        try {
            packageManagerBridge = PackageManagerBridge(this)
        } catch (error: IOException) {
            Log.e("Arlinux", "cannot start package manager bridge", error)
        }
        try {
            windowsRuntimeHost = WindowsRuntimeHost(this, runningTasks)
        } catch (error: IOException) {
            Log.e("Arlinux", "cannot start Bionic Windows host", error)
        }
        setupView.visibility = View.GONE
        // Called before the views exist to place root and the IME layer, and again once the
        // controls are in place, when the panel inset and remote mode can be applied.
        configureDesktopViewport()
        val view = SurfaceView(this)
        view.holder.addCallback(this)
        root.addView(view, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        surfaceView = view
        // The listener connects the input view to the desktop. Pointers go through the IME-aware
        // senders, touches through desktopTouches after mapping to desktop pixels, and keys
        // straight to nativeKey.
        val input = DesktopInputView(this, touchscreen, object : DesktopInputView.Listener {
            override fun desktopSize(): Point = this@ArlinuxActivity.desktopSize()
            override fun sendPointer(x: Float, y: Float, button: Int, pressed: Int) {
                sendDesktopPointer(x, y, button, pressed)
            }
            override fun sendRelativePointer(dx: Float, dy: Float, button: Int, pressed: Int) {
                sendRelativeDesktopPointer(dx, dy, button, pressed)
            }
            override fun isHostedTouchTarget(x: Float, y: Float): Boolean =
                hostedIme?.containsDirectTouch(x, y) == true
            override fun sendHostedTouch(event: MotionEvent) {
                // With the IME drawn on the desktop overlay, its touches take the input view's
                // keyboard path; otherwise they go straight to the controller.
                if (hostedIme?.usesDesktopOverlay == true) {
                    desktopInput?.keyboardTouch(event)
                } else {
                    hostedIme?.sendDirectTouch(event)
                }
            }
            // Taskbar hits count only inside root's bounds, and the point is converted to desktop
            // pixels before asking the compositor.
            override fun isTaskbarTarget(x: Float, y: Float): Boolean =
                x >= root.left && x < root.right && y >= root.top && y < root.bottom &&
                    nativeTaskbarContains(desktopX(x), desktopY(y))
            override fun cursorState(): Long = nativeCursorState()
            override fun pointerLocked(): Boolean = nativePointerLocked()
            override fun remotePointerActive(): Boolean = remoteMode
            override fun cursorPosition(): PointF? {
                // The high 32 bits hold x and the low 32 bits y; -1 means no cursor.
                val position = nativeCursorPosition()
                if (position == -1L) return null
                // The IME is told the cursor's position, with button 0 and pressed -1, before the
                // view position is returned.
                hostedIme?.desktopPointer(
                    (position shr 32).toInt().toFloat(),
                    (position and 0xffff_ffffL).toInt().toFloat(),
                    0,
                    -1
                )
                // Desktop pixels scale to the root view. Example: x 960 on a 1920-wide desktop,
                // with root 1200 wide at left 100, gives 100 + 960 * 1200 / 1920 = 700.
                val size = desktopSize()
                return PointF(
                    root.left + (position shr 32).toInt().toFloat() * root.width / max(1, size.x),
                    root.top + (position and 0xffff_ffffL).toInt().toFloat() * root.height / max(1, size.y)
                )
            }
            override fun cursorImage(): IntArray? = nativeCursorImage()
            override fun sendAxis(dx: Float, dy: Float) = nativeAxis(dx, dy)
            override fun sendTouch(id: Int, action: Int, x: Float, y: Float) {
                // Touch coordinates are converted to clamped desktop pixels before routing under
                // the PHONE source.
                desktopTouches.dispatch(DesktopTouchRouter.PHONE, id, action, desktopX(x), desktopY(y))
            }
            override fun sendKey(evdev: Int, pressed: Boolean) =
                nativeKey(evdev, if (pressed) 1 else 0)
            override fun sendUnicode(codepoint: Int) = nativeUnicode(codepoint)
        })
        desktopInput = input
        input.cursorLayer = cursorLayer
        // Reset so applyInteractionMode configures the new view even when the mode has not
        // changed.
        appliedInteractionMode = null
        applyInteractionMode(interactionMode)
        screen.addView(input, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val controls = DesktopControls(this, controlActions)
        desktopControls = controls
        val panel = controls.panel
        val rail = controls.rail
        val control = controls.back
        controlPanel = panel
        controlRail = rail
        val chromeWindow = DesktopChromeWindow(this, panel)
        chromeWindow.drawMouse = EnterDesktopMouseFunction(input)
        input.phoneControls = chromeWindow
        // The chrome window starts anchored at the right edge with the rail's width;
        // layoutDesktopControls moves it to the bottom in portrait.
        chromeWindow.attach(
            screen, FrameLayout.LayoutParams(rail.railWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT)
        )
        controlWindow = chromeWindow
        // While the guide is shown it suppresses interaction. The control window stops taking
        // input, keyboard capture and gamepad input turn off, and the phone counts as covered for
        // the IME. When it hides, these return under the usual conditions and focus goes back to
        // the input view.
        controlGuide = DesktopControlGuide(this, screen, panel, rail, back = control, displayControls = controls.display, onVisibilityChanged = { suppressed ->
            controlWindow?.interactive = !suppressed
            hostedIme?.setPhoneCovered(suppressed || desktopBlackout?.active == true)
            updateKeyboardCapture(!suppressed && desktopStarted && surfaceSessionStarted && hasWindowFocus() && steamStartup == null)
            gamepadInput?.setEnabled(!suppressed && hasWindowFocus() && desktopStarted && steamStartup == null)
            if (!suppressed) desktopInput?.requestFocus()
        })

        configureDesktopViewport()
        createHostedIme()
        guestAccessibility = GuestAccessibility(this)
        input.requestFocus()
        registerDesktopBackCallback()
        maybeShowControlGuide()
        // Any steamStartup screen stays above the views just added.
        steamStartup?.bringToFront()
    }

    /**
     * Replaces the hosted IME observation and builds a HostedImeController. Its keys and text
     * reach the compositor through nativeKey and nativeUnicode, while Android editing goes to
     * hostedHost. A previous controller is not closed here; desktopSettings closes it before
     * calling this.
     */
    private fun createHostedIme() {
        nativeImeObservation?.close()
        val controller = HostedImeController(
            activity = this,
            root = imeLayer,
            desktopInput = desktopInput!!,
            input = HostedImeTransport(File(filesDir, "runtime"), CompositorImeInput({ evdev, pressed -> nativeKey(evdev, if (pressed) 1 else 0) }, { nativeUnicode(it) }), object : HostedImeTransport.AndroidTarget {
                override fun prepare() {
                    hostedHost?.prepareIme()
                }
                override fun usesNativeSystemKeyboard(): Boolean =
                    hostedHost?.systemWindowFocused() == true
                override fun edit(operation: String, text: String?, arg1: Int, arg2: Int): Boolean? =
                    hostedHost?.editIme(operation, text.orEmpty(), arg1, arg2)
            }),
            profile = selectedInputMethod,
            microphoneGranted = {
                if (desktopStarted && !isFinishing) {
                    prepareVoiceInteraction(recordWhileHeld = false, external = voiceOnExternalDisplay)
                }
            },
            hardwareKeyResult = { event, focused ->
                val keyCode = EvdevKeys.evdev(event)
                if (canCaptureHardwareKeyboard() && (!focused || keyCode in dispatchedKeyboardKeys)) {
                    // A key the IME hands back reaches the desktop when capture is allowed and
                    // either the IME is not focused or the desktop already holds that key down. A
                    // key pressed before the IME took focus thus still gets its release on the
                    // desktop.
                    sendDesktopKey(event)
                }
            }
        )
        hostedIme = controller
        updateHostedImeMode()
        // System editor events configure the hosted IME only when hostedHost says that editor is
        // selected.
        nativeImeObservation = SystemInputMethodService.observe(HostedImeDesktopShortcutFunction(this), { editorId, imeAction, options ->
            val host = hostedHost
            if (host != null && host.systemEditorSelected(editorId)) {
                hostedIme?.configureEditor(imeAction, options)
            }
        })
        // The system display service is told the input method is active only when the hosted
        // host's system window has focus and the chosen IME is installed.
        SystemDisplayConnection.setInputMethodActive(this, hostedHost?.systemWindowFocused() == true && selectedInputMethod.isInstalled(this))
        if (remoteMode) desktopRemote?.let { hostedIme?.setRemoteContainer(it.keyboard) }
    }

    /**
     * Hands the desktop renderer to the hosted IME as its overlay for the YIBU style on an
     * external desktop, and turns on its windowed mode when the style asks for it on a
     * selected secondary display.
     */
    private fun updateHostedImeMode() {
        hostedIme?.setDesktopOverlay(
            desktopRenderer?.takeIf {
                DistributionInstances.activeStyle(this) == DesktopStyle.YIBU &&
                    hasExternalDesktop()
            },
        )
        hostedIme?.setDesktopWindowMode(
            hostedIme?.run {
                DistributionInstances.activeStyle(this@ArlinuxActivity)
                    ?.windowedIme == true &&
                    selectedDisplayId != Display.DEFAULT_DISPLAY &&
                    displayManager?.getDisplay(selectedDisplayId) != null
            } ?: false,
        )
    }

    /**
     * Applies a mode to the input view once per change. check throws IllegalStateException when
     * gamepad mode is requested without a gamepad bridge, before setTouchscreen or the overlays
     * change, and cycleMode turns that into a toast. Gamepad mode gets a GamepadOverlay that
     * reports to overlayState and redraws the input view.
     */
    private fun applyInteractionMode(mode: InteractionMode) {
        val input = desktopInput ?: return
        if (appliedInteractionMode == mode) return
        input.checkInteractionIdle()
        if (mode == InteractionMode.GAMEPAD) check(gamepadInput != null) {
            "Gamepad input bridge is unavailable"
        }
        input.setTouchscreen(mode.isDirectTouch)
        gamepadInput?.setVirtualConnected(mode == InteractionMode.GAMEPAD)
        input.setGamepadOverlay(
            if (mode == InteractionMode.GAMEPAD) {
                GamepadOverlay(GamepadOverlay.Listener(::overlayState)) {
                    input.invalidate()
                }
            } else {
                null
            },
        )
        input.setShooterOverlay(mode == InteractionMode.SHOOTER)
        input.setShooterNavigation(settingsNavigation)
        appliedInteractionMode = mode
    }

    /**
     * Feeds the on-screen gamepad overlay into the virtual controller. After a navigation toggle,
     * input is ignored until no button is pressed and every axis is within 8192 of zero. In
     * navigation mode the virtual pad is held at zero and the state becomes navigation keys
     * instead.
     */
    private fun overlayState(buttons: Int, axes: IntArray) {
        if (overlayAwaitNeutral) {
            if (buttons != 0 || axes.any { abs(it) >= 8_192 }) return
            overlayAwaitNeutral = false
        }
        if (settingsNavigation) {
            gamepadInput!!.virtualState(0, IntArray(8))
            updateNavigationKeys(navigationKeys(buttons, axes), physicalNavigationKeys)
        } else {
            gamepadInput!!.virtualState(buttons, axes)
        }
    }

    /**
     * Sends a press or release for every bit that changed in the combined overlay and physical
     * mask; bit i drives OVERLAY_KEYS[i]. Example: old 0b0001 and current 0b0011 differ only in
     * bit 1, so OVERLAY_KEYS[1] is sent with 1 while bit 0 stays held.
     */
    private fun updateNavigationKeys(overlay: Int, physical: Int) {
        val old = overlayNavigationKeys or physicalNavigationKeys
        val current = overlay or physical
        repeat(OVERLAY_KEYS.size) { index ->
            if (old xor current shr index and 1 != 0) {
                nativeKey(OVERLAY_KEYS[index], current ushr index and 1)
            }
        }
        overlayNavigationKeys = overlay
        physicalNavigationKeys = physical
    }

    /**
     * Before switching, every navigation key is released, the virtual pad is zeroed and the
     * overlay waits for neutral input, so nothing stays pressed across modes. When active, the
     * physical gamepad's state becomes the physical navigation mask; otherwise its navigation
     * callback is removed.
     */
    private fun setSettingsNavigation(active: Boolean) {
        if (settingsNavigation == active) return
        overlayAwaitNeutral = true
        updateNavigationKeys(0, 0)
        settingsNavigation = active
        desktopInput?.setShooterNavigation(active)
        gamepadInput?.virtualState(0, IntArray(8))
        gamepadInput?.setNavigation(
            if (active) {
                { buttons, axes ->
                    updateNavigationKeys(
                        overlayNavigationKeys,
                        navigationKeys(buttons, axes),
                    )
                }
            } else {
                null
            },
        )
    }

    @Throws(JSONException::class)
    private fun desktopSettings(request: JSONObject): JSONObject {
        val navigationRequest = request.has("navigation")
        require(!navigationRequest || request.length() == 1) { "Invalid navigation request" }
        var values = request
        if (navigationRequest) {
            setSettingsNavigation(request.getBoolean("navigation"))
            values = JSONObject()
        }
        values.keys().forEach {
            require(
                it in setOf(
                    "touchscreen",
                    "inputMethod",
                    "interactionMode",
                    "screenRotated",
                    "cameraBackground",
                    "recordingAction",
                    "controlHoldAction",
                    "pointerSpeed",
                ),
            ) { "Unknown setting: $it" }
        }
        val currentSpeed = PointerSpeed.read(this)
        // Pointer speed is kept in hundredths: 150 becomes a factor of 1.5 for the input view and
        // the remote.
        val nextSpeed = if (values.has("pointerSpeed")) {
            values.getInt("pointerSpeed")
        } else {
            currentSpeed
        }
        if (values.has("pointerSpeed")) {
            PointerSpeed.save(this, nextSpeed)
            desktopInput?.pointerSpeed = nextSpeed / 100f
            desktopRemote?.setPointerSpeed(nextSpeed / 100f)
        }
        if (values.has("cameraBackground")) {
            // Camera and recording requests need a ClassicCapture, which startDesktopSurface
            // creates only for a spatial CLASSIC desktop; checkNotNull throws
            // IllegalStateException otherwise.
            checkNotNull(classicCapture) { "Camera background requires Classic" }
                .select(
                    DesktopCameraSource.valueOf(values.getString("cameraBackground")),
                )
        }
        if (values.has("recordingAction")) {
            require(values.getString("recordingAction") == "toggle")
            checkNotNull(classicCapture) { "Recording requires Classic" }
                .toggleRecording()
        }
        if (values.has("screenRotated")) {
            setScreenRotated(values.getBoolean("screenRotated"))
        }
        val currentControlHoldAction = ControlHoldAction.selected(this)
        val controlHoldAction = if (values.has("controlHoldAction")) {
            ControlHoldAction.valueOf(values.getString("controlHoldAction"))
        } else {
            currentControlHoldAction
        }
        val controlHoldChanged = controlHoldAction != currentControlHoldAction
        // interactionMode wins over the touchscreen key; touchscreen alone maps true to
        // TOUCHSCREEN and false to TOUCHPAD.
        val mode = if (values.has("interactionMode")) {
            InteractionMode.valueOf(values.getString("interactionMode"))
        } else if (values.has("touchscreen")) {
            if (values.getBoolean("touchscreen")) {
                InteractionMode.TOUCHSCREEN
            } else {
                InteractionMode.TOUCHPAD
            }
        } else {
            interactionMode
        }
        val input = if (values.has("inputMethod")) {
            HostedImeProfile.valueOf(values.getString("inputMethod"))
        } else {
            selectedInputMethod
        }
        // Applied before the fields change, so a failing mode switch leaves interactionMode,
        // touchscreen and the input method as they were.
        applyInteractionMode(mode)
        val inputChanged = input != selectedInputMethod
        val modeChanged = mode != interactionMode
        interactionMode = mode
        touchscreen = mode.isDirectTouch
        selectedInputMethod = input
        // A navigation-only request leaves values empty, so nothing is written.
        if (values.length() > 0) {
            getSharedPreferences("arlinux_settings", MODE_PRIVATE).edit()
                .putBoolean("touchscreen", touchscreen)
                .putString("interactionMode", interactionMode.name)
                .apply {
                    if (values.has("inputMethod")) {
                        putString("input_method", input.name)
                            .putBoolean("input_method_user_selected", true)
                    }
                    if (values.has("controlHoldAction")) {
                        putString("controlHoldAction", controlHoldAction.name)
                    }
                }
                .apply()
            setupUi!!.updateInputSettings(input, interactionMode)
        }
        // A different input method replaces the controller: the old one is closed, then
        // createHostedIme builds one for selectedInputMethod.
        if (inputChanged && hostedIme != null) {
            hostedIme!!.close()
            createHostedIme()
        }
        if (
            modeChanged ||
            inputChanged ||
            controlHoldChanged ||
            currentSpeed != nextSpeed
        ) {
            hostedHost?.settingsChanged()
        }
        val inputMethods = JSONArray()
        HostedImeProfile.values().forEach { candidate ->
            inputMethods.put(
                JSONObject()
                    .put("id", candidate.name)
                    .put("label", candidate.displayName(this))
                    .put("installed", candidate.isInstalled(this)),
            )
        }
        // The response reports the effective values plus availability flags. controllerHints is
        // true with a physical controller, or with the gamepad overlay applied on a shown input
        // view. Classic capture settings are merged in last and may add or replace keys.
        return JSONObject()
            .put("touchscreen", touchscreen)
            .put("interactionMode", interactionMode.name)
            .put("inputMethod", input.name)
            .put("pointerSpeed", nextSpeed)
            .put("screenRotated", DesktopOrientation.rotated(this))
            .put("screenRotationAvailable", !spatialEnabled)
            .put(
                "oneDisplayControlsAvailable",
                spatialScreen?.displayControlsAvailable == true,
            )
            .put("ivrDisplayName", spatialScreen?.ivrDisplayName)
            .put("controlHoldAction", controlHoldAction.name)
            .put(
                "controllerHints",
                gamepadInput?.hasPhysicalController() == true ||
                    appliedInteractionMode == InteractionMode.GAMEPAD &&
                    desktopInput?.isShown == true,
            )
            .put("inputMethods", inputMethods)
            .put("classicCameraAvailable", classicCapture != null)
            .also { status ->
                classicCapture?.settings()?.let { settings ->
                    settings.keys().forEach { key ->
                        status.put(key, settings.get(key))
                    }
                }
            }
    }

    /**
     * Once the renderer exists, its size wins; before that the size is derived from the chosen
     * output.
     */
    internal fun desktopSize(): Point =
        desktopRenderer?.let {
            Point(it.width, it.height)
        } ?: configuredDesktopSize()

    /**
     * Picks the size in priority order: spatial settings, the USB direct mode, the wireless
     * output, the selected secondary display's physical mode, and else the screen view with each
     * side at least 1. The physical mode is swapped for a 90 or 270 degree rotation. Example: a
     * display rotated 90 with a 1920x1080 mode yields 1080x1920 before it passes through
     * DesktopOrientation.dimensions.
     */
    private fun configuredDesktopSize(): Point {
        if (spatialEnabled) {
            return Point(spatialSettings.width, spatialSettings.height)
        }
        if (
            selectedDisplayId == -2 &&
            usbDirect?.output?.mode != null
        ) {
            val mode = usbDirect!!.output!!.mode!!
            return DesktopOrientation.dimensions(
                this,
                Point(mode.width, mode.height),
            )
        }
        if (
            WirelessDesktopOutput.isWireless(selectedDisplayId) &&
            wirelessOutput?.output != null
        ) {
            val output = wirelessOutput!!.output!!
            return DesktopOrientation.dimensions(
                this,
                Point(output.width, output.height),
            )
        }
        val display = if (selectedDisplayId == Display.DEFAULT_DISPLAY) {
            null
        } else {
            displayManager?.getDisplay(selectedDisplayId)
        }
        val size = display?.let { selected ->
            val active = selected.mode
            if (
                selected.rotation == Surface.ROTATION_90 ||
                selected.rotation == Surface.ROTATION_270
            ) {
                Point(active.physicalHeight, active.physicalWidth)
            } else {
                Point(active.physicalWidth, active.physicalHeight)
            }
        } ?: Point(
            max(1, screen.width),
            max(1, screen.height),
        )
        return DesktopOrientation.dimensions(this, size)
    }

    // The screen orientation the desktop asks for on the given display.
    private fun desktopOrientation(
        displayId: Int = if (hasExternalDesktop()) selectedDisplayId else Display.DEFAULT_DISPLAY,
        spatial: Boolean = spatialEnabled,
    ): Int {
        // A rotated flat desktop forces sensor portrait. Otherwise an external display allows any
        // sensor orientation, and the phone alone keeps sensor landscape.
        if (!spatial && DesktopOrientation.rotated(this)) return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        return if (displayId != Display.DEFAULT_DISPLAY) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    /**
     * Throws IllegalStateException for a running spatial desktop. It saves the new rotation and,
     * without a renderer, only updates the orientation. A running renderer is resized to the new
     * configured size, and the result is handled on the UI thread. Success resizes the compositor
     * and macApps and re-routes outputs; failure saves the previous rotation back and shows a
     * toast.
     */
    fun setScreenRotated(rotated: Boolean) {
        check(!(desktopStarted && spatialEnabled)) { "Spatial desktop does not support screen rotation" }
        val previous = DesktopOrientation.rotated(this)
        if (previous == rotated || resizingDesktop) return
        DesktopOrientation.save(this, rotated)
        refreshDisplays()
        val renderer = desktopRenderer
        if (renderer == null) {
            orientationController.apply(desktopOrientation())
            return
        }
        val size = configuredDesktopSize()
        flatOutput?.cancelTouches()
        resizingDesktop = true
        renderer.resize(size.x, size.y).whenComplete { _, error ->
            runOnUiThread {
                resizingDesktop = false
                // Ignore results for a renderer that was replaced or an activity that is going away.
                if (desktopRenderer === renderer && !isFinishing && !isDestroyed) {
                    if (error == null) {
                        nativeResize(size.x, size.y)
                        macApps.resizeDesktop(size.x, size.y)
                        updateOutputs()
                        desktopInput?.invalidate()
                    } else {
                        // Restore the previous orientation when the renderer cannot resize.
                        DesktopOrientation.save(this, previous)
                        refreshDisplays()
                        Log.e("Arlinux", "Cannot rotate desktop", error)
                        Toast.makeText(this, getString(R.string.rotate_screen_failed), Toast.LENGTH_LONG).show()
                    }
                    hostedHost?.settingsChanged()
                }
            }
        }
    }

    /**
     * Fits the desktop into the screen view, then sets the input bounds, the control inset and
     * root's placement. Nothing happens until the view has a size. Example: a 2400x1080 screen and
     * a 1920x1080 desktop give scale min(1.25, 1.0) = 1. That yields a 1920x1080 area with left
     * margin 240 and top margin 0.
     */
    private fun configureDesktopViewport() {
        val screenWidth = screen.width
        val screenHeight = screen.height
        if (screenWidth <= 0 || screenHeight <= 0) return
        val rotatedDesktop = !spatialEnabled && DesktopOrientation.rotated(this)
        // A portrait phone becomes a remote when the desktop has an external display.
        val useExternalDisplay = !rotatedDesktop &&
            screenWidth < screenHeight &&
            desktopRenderer != null &&
            selectedDisplayId != Display.DEFAULT_DISPLAY &&
            displayManager?.getDisplay(selectedDisplayId) != null
        updateRemoteMode(useExternalDisplay)
        val portrait = screenWidth < screenHeight
        layoutDesktopControls(portrait)
        desktopInput?.layoutParams = FrameLayout.LayoutParams(screenWidth, screenHeight)
        // Fit the desktop into the screen, keeping its aspect ratio, and center it.
        val desktop = desktopSize()
        val scale = min(
            screenWidth.toFloat() / desktop.x.toFloat(),
            screenHeight.toFloat() / desktop.y.toFloat()
        )
        val desktopWidth = (desktop.x * scale).roundToInt().coerceAtLeast(1)
        val desktopHeight = (desktop.y * scale).roundToInt().coerceAtLeast(1)
        val params = FrameLayout.LayoutParams(
            desktopWidth,
            desktopHeight,
            Gravity.TOP or Gravity.LEFT
        ).apply {
            leftMargin = (screenWidth - desktopWidth) / 2
            topMargin = (screenHeight - desktopHeight) / 2
        }
        desktopInput?.setDesktopBounds(
            params.leftMargin,
            params.topMargin,
            desktopWidth,
            desktopHeight
        )
        // The part of the desktop covered by the control window's anchor, converted to desktop pixels.
        val controlWidth = controlWindow?.anchor?.layoutParams?.width?.coerceAtLeast(0) ?: 0
        val desktopRight = params.leftMargin + desktopWidth
        val protectedStart = screenWidth - controlWidth
        // Example: a 300-wide anchor on that 2400 screen protects from x 2100. The desktop ends at
        // 2160, so the overlap is 60 screen pixels, and ceil(60 * 1920 / 1920) = 60 desktop pixels
        // are reserved.
        val panelOverlap = (desktopRight - protectedStart).coerceAtLeast(0)
        // Remote and portrait layouts reserve nothing, since the anchor is then inside the remote
        // or along the bottom.
        val desktopPanelInset = if (remoteMode || portrait) 0
        else ceil(panelOverlap.toDouble() * desktop.x / desktopWidth).toInt()
        // The compositor gets the inset and whether the first configured locale's language is zh.
        nativeConfigureControls(
            desktopPanelInset,
            resources.configuration.locales[0].language == "zh"
        )
        // Only omarchy desktops with visible controls pass the inset on to the hosted host.
        desktopPanelControlInset =
            if (compositorControlsVisible && isOmarchyDesktop) desktopPanelInset else 0
        hostedHost?.setDesktopPanelControlInset(desktopPanelControlInset)
        root.layoutParams = params
        // In remote mode imeLayer keeps its current layout, because the keyboard is placed into
        // the remote's container.
        if (!remoteMode) {
            imeLayer.layoutParams = FrameLayout.LayoutParams(root.layoutParams as FrameLayout.LayoutParams)
        }
    }

    /**
     * Returns early until the panel and rail exist. Outside remote mode the control anchor is a
     * bottom strip one rail-width tall in portrait, and a right strip one rail-width wide in
     * landscape.
     */
    private fun layoutDesktopControls(portrait: Boolean) {
        controlPanel ?: return
        val rail = controlRail ?: return
        desktopControls?.layout(portrait)
        if (!remoteMode) {
            controlWindow?.anchor?.layoutParams = if (portrait) {
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    rail.railWidth,
                    Gravity.BOTTOM
                )
            } else {
                FrameLayout.LayoutParams(
                    rail.railWidth,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.RIGHT
                )
            }
        }
    }

    /**
     * Switches between showing the desktop on the phone and using the phone as a remote. It does
     * nothing when the mode is unchanged or the panel does not exist. Entering creates
     * DesktopRemote once, reuses it afterwards, moves the controls and IME into it and hides root.
     * Leaving moves them back and restacks input and panel on top.
     */
    private fun updateRemoteMode(enabled: Boolean) {
        if (remoteMode == enabled) return
        val panel = controlPanel ?: return
        controlGuide?.hide()
        remoteMode = enabled
        desktopRenderer?.setPhoneVisible(!enabled)
        desktopInput?.invalidate()
        if (enabled) {
            // The phone turns into a remote for the desktop shown on the external display.
            desktopInput?.suspendInteraction()
            // The remote's callbacks take positions from 0 to 1. The first moves the desktop
            // pointer and the second only moves the remote cursor drawn on the input view; both do
            // nothing while a mouse is connected. Example: x 0.5 on a 1920-wide desktop lands at
            // 0.5 * 1919 = 959.5.
            val remote = desktopRemote ?: DesktopRemote(
                this,
                ::desktopSize,
                { x, y ->
                    if (surfaceSessionStarted && desktopInput?.mouseAvailable != true) {
                        val size = desktopSize()
                        nativePointer(
                            // Scale the normalized position to the desktop's last pixel.
                            x * (size.x - 1),
                            y * (size.y - 1),
                            0,
                            -1
                        )
                    }
                },
                { x, y ->
                    if (surfaceSessionStarted && desktopInput?.mouseAvailable != true) {
                        desktopInput?.updateRemoteCursor(x, y)
                    }
                },
                { action, x, y ->
                    if (surfaceSessionStarted) {
                        val size = desktopSize()
                        // With a mouse connected, touches land at the current cursor position.
                        val target = if (desktopInput?.mouseAvailable == true) {
                            desktopInput?.normalizedPointer()
                        } else {
                            null
                        }
                        desktopTouches.dispatch(
                            DesktopTouchRouter.PHONE,
                            0,
                            action,
                            (target?.x ?: x) * (size.x - 1),
                            (target?.y ?: y) * (size.y - 1)
                        )
                    }
                }
            ).also { desktopRemote = it }
            // The remote view is added to screen only when it has no parent, so a kept remote is
            // not added twice.
            if (remote.parent == null) {
                screen.addView(remote, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
            }
            controlWindow?.attach(
                remote.controls,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            panel.remote = true
            panel.visibility = if (compositorControlsVisible) View.VISIBLE else View.GONE
            remote.controls.visibility = panel.visibility
            hostedIme?.setRemoteContainer(remote.keyboard)
            imeLayer.bringToFront()
            // The desktop is shown on the external display, so hide it on the phone.
            root.visibility = View.INVISIBLE
            desktopInput?.visibility = View.VISIBLE
        } else {
            hostedIme?.setRemoteContainer(null)
            controlWindow?.attach(
                screen,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            panel.remote = false
            panel.visibility = if (compositorControlsVisible) View.VISIBLE else View.GONE
            // Leaving remote mode removes the remote view but keeps the object for the next
            // switch.
            desktopRemote?.let(screen::removeView)
            root.visibility = View.VISIBLE
            desktopInput?.visibility = View.VISIBLE
            // Keep desktop input and the control panel above the other layers.
            desktopInput?.bringToFront()
            panel.bringToFront()
            desktopInput?.requestFocus()
        }
        controlWindow?.sync()
        // Remote tracking follows the new mode, and an active blackout is put back on top.
        updateRemoteTracking()
        if (desktopBlackout?.active == true) desktopBlackout?.bringToFront()
        Log.i("Arlinux", "Phone remote mode=$enabled")
    }

    /**
     * True only when a secondary display is selected and DisplayManager still returns it.
     */
    private fun hasExternalDesktop(): Boolean {
        return selectedDisplayId != Display.DEFAULT_DISPLAY &&
            displayManager?.getDisplay(selectedDisplayId) != null
    }

    /**
     * The remote tracks only while remote mode is on, the activity is resumed and no blackout
     * covers the phone; otherwise it stops.
     */
    private fun updateRemoteTracking() {
        if (remoteMode && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            desktopBlackout?.active != true) desktopRemote?.start() else desktopRemote?.stop()
    }

    /**
     * Covers the phone only when the desktop is on an external display. The DesktopBlackout is
     * created once, and its callback keeps the control window, IME, remote tracking and input view
     * in step with the cover.
     */
    private fun showDesktopBlackout() {
        if (!hasExternalDesktop()) return
        controlGuide?.hide()
        // Stop any interaction in progress before the phone is covered.
        desktopInput?.suspendInteraction()
        val covering = desktopBlackout ?: DesktopBlackout(this, screen) { active ->
            controlWindow?.covered = active
            hostedIme?.setPhoneCovered(active || controlGuide?.active == true)
            updateRemoteTracking()
            desktopInput?.phoneBlackout = active
        }.also { desktopBlackout = it }
        covering.show()
    }

    /**
     * Maps a screen x to a desktop pixel and clamps it. Example: root at left 100 and 960 wide,
     * desktop 1920 wide: x 580 gives (580 - 100) * 1920 / 960 = 960, and x 50 clamps to 0.
     */
    private fun desktopX(value: Float): Float {
        return ((value - root.left) * desktopSize().x / max(1, root.width).toFloat())
            .coerceIn(0f, (desktopSize().x - 1).toFloat())
    }

    /**
     * Same mapping for y, clamped to the last desktop row.
     */
    private fun desktopY(value: Float): Float {
        return ((value - root.top) * desktopSize().y / max(1, root.height).toFloat())
            .coerceIn(0f, (desktopSize().y - 1).toFloat())
    }

    /**
     * Routes the renderer's external output to the selected target: glasses for spatial, otherwise
     * wireless, USB direct, or a secondary display through DesktopOutput. Callbacks call it again
     * whenever a route, device or display changes. Each branch therefore works from the current
     * state and returns when it cannot proceed yet.
     */
    private fun updateOutputs() {
        val display = if (spatialEnabled) {
            null
        } else if (selectedDisplayId == Display.DEFAULT_DISPLAY) {
            null
        } else {
            // When the stored id no longer resolves, the single display with the preferred name is
            // used; no match, or several, gives null.
            displayManager?.getDisplay(selectedDisplayId)
                ?: displayManager?.displays?.singleOrNull { it.name == preferredDisplay }
        }
        // Adopts that display's current id so later lookups find it directly.
        if (display != null) selectedDisplayId = display.displayId
        // The blackout is hidden once no external desktop remains.
        if (!hasExternalDesktop()) desktopBlackout?.hide()
        updateHostedImeMode()
        if (desktopStarted) {
            orientationController.apply(desktopOrientation())
            configureDesktopViewport()
        }
        val renderer = desktopRenderer ?: return
        if (isFinishing || isDestroyed) return
        if (spatialEnabled) {
            // With no glasses, several, or a new connection, the current spatial screen is closed.
            // When the close completes, updateOutputs runs again and may start a screen for the
            // current glasses.
            if (glasses.size != 1 ||
                (spatialScreen != null && spatialConnectionId != glasses.single().connectionId)) {
                spatialScreen?.let { screen ->
                    spatialScreen = null
                    spatialClosing = true
                    spatialCleanup = screen.closeAsync().also {
                        it.whenComplete { _, error ->
                            runOnUiThread {
                                spatialClosing = false
                                if (error != null) {
                                    Log.e("Arlinux", "Glasses disconnect cleanup failed", error)
                                }
                                updateOutputs()
                            }
                        }
                    }
                }
                return
            }
            // Nothing more is tried while a screen exists, an old one is closing, or a failure is
            // recorded.
            if (spatialScreen != null || spatialClosing || spatialFailed) return
            val permissions = glassesManager?.missingRuntimePermissions(glasses.single())
                ?: emptyList<String>()
            // Missing runtime permissions are requested once; onRequestPermissionsResult then
            // retries or records the failure.
            if (permissions.isNotEmpty()) {
                if (!spatialPermissionPending) {
                    spatialPermissionPending = true
                    // Request code for the glasses' runtime permissions
                    requestPermissions(permissions.toTypedArray(), SPATIAL_CAMERA_PERMISSION_REQUEST)
                }
                return
            }
            // lateinit lets each callback compare spatialScreen with this very screen, so
            // callbacks from a replaced screen are ignored.
            lateinit var next: SpatialScreen
            next = SpatialScreen(
                activity = this,
                preferredOutputDisplayId = selectedDisplayId,
                settings = spatialSettings,
                renderer = renderer,
                phoneSurface = checkNotNull(surfaceView).holder.surface,
                outputReady = { id ->
                    if (spatialScreen === next) {
                        // The screen reports the display it actually outputs to. Adopting that id
                        // and running again updates the viewport and orientation.
                        selectedDisplayId = id
                        updateOutputs()
                    }
                },
                refreshMismatch = { desktopHz, screenHz ->
                    if (spatialScreen === next && !isFinishing) {
                        AlertDialog.Builder(this)
                            .setTitle(R.string.spatial_refresh_mismatch_title)
                            .setMessage(getString(
                                R.string.spatial_refresh_mismatch,
                                desktopHz.roundToInt(),
                                screenHz.roundToInt()))
                            .setNegativeButton(android.R.string.ok, null)
                            .setPositiveButton(R.string.spatial_display_settings) { _, _ ->
                                startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS))
                            }
                            .show()
                    }
                },
                displaySettingsChanged = {
                    if (spatialScreen === next) hostedHost?.settingsChanged()
                },
                failure = { reason ->
                    if (spatialScreen === next) {
                        spatialScreen = null
                        // A failure keeps spatialFailed set while glasses are connected, blocking
                        // retries until the glasses list changes.
                        spatialFailed = glasses.isNotEmpty()
                        SpatialDiagnostics.showFailure(this, reason)
                    }
                },
            )
            spatialScreen = next
            spatialConnectionId = glasses.single().connectionId
            next.start(glasses.single())
            return
        } else {
            usbScreens?.select(selectedDisplayId)
            if (WirelessDesktopOutput.isWireless(selectedDisplayId)) {
                val output = wirelessOutput?.output
                if (output == null) {
                    // A wireless id without a live output detaches the external surface.
                    renderer.setExternal(null, 0, 0)
                } else {
                    // The rotated flag is true when the output's orientation differs from the
                    // desktop's. A render error disconnects the output only if it is still the
                    // same one, then re-routes and reports.
                    renderer.setExternal(
                        output.surface,
                        output.width,
                        output.height,
                        wirelessOutputRotated()) { message ->
                        runOnUiThread {
                            if (wirelessOutput?.output === output) {
                                wirelessOutput?.disconnect()
                                updateOutputs()
                                Toast.makeText(this, getString(R.string.setup_failed, message), Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
                updateDesktopRefreshRate()
                return
            }
            if (selectedDisplayId == -2) {
                val sender = usbDirect?.output
                if (sender == null) {
                    renderer.setExternal(null, 0, 0)
                } else {
                    val mode = sender.mode
                    // Example: a 1080x1920 mode is portrait, so with an unrotated desktop the
                    // rotated flag passed is true.
                    val natural = mode.width < mode.height
                    renderer.setExternal(sender.surface, mode.width, mode.height,
                        natural != DesktopOrientation.rotated(this)) { message ->
                        runOnUiThread {
                            // Only the same sender is closed, so an error from a replaced
                            // connection leaves a newer one alone.
                            if (usbDirect?.output === sender) {
                                usbDirect?.close()
                                renderer.setExternal(null, 0, 0)
                                updateOutputs()
                                Toast.makeText(this,
                                    getString(R.string.usb_direct_failed, message),
                                    Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
                updateDesktopRefreshRate()
                return
            }
            // For a secondary display, the phone's refresh rate is matched to it through
            // PrimaryDisplayRefresh, created once while the phone surface is valid. Without such a
            // display the object is closed.
            if (display == null) {
                flatPrimaryRefresh?.close()
                flatPrimaryRefresh = null
            } else {
                surfaceView?.holder?.surface?.takeIf { it.isValid }?.let { surface ->
                    (flatPrimaryRefresh
                        ?: PrimaryDisplayRefresh(this, surface)
                            .also { flatPrimaryRefresh = it })
                        .match(display.refreshRate)
                }
            }
            // The route may name another display id resolved by the system service; until it
            // resolves, the picked display is used.
            val flatRoute = display?.let { resolveFlatOutput(it.displayId) }
            if (display == null) flatOutputRoute = null
            val outputDisplay = flatRoute?.let { route ->
                displayManager?.getDisplay(route.displayId)
            } ?: display
            // A DesktopOutput is replaced only when the target display id changes; otherwise it
            // only updates its orientation. A failure creating it is logged and leaves the
            // external side detached.
            if (flatOutput?.display?.displayId != outputDisplay?.displayId) {
                flatOutput?.dismiss()
                flatOutput = null
                renderer.setExternal(null, 0, 0)
                if (outputDisplay != null) {
                    try {
                        val output = DesktopOutput(
                            this, outputDisplay, renderer, externalControlActions,
                            controlsVisible = { compositorControlsVisible },
                            back = { showDesktopControls(true) },
                            mouse = checkNotNull(desktopInput),
                            key = ::dispatchKeyEvent,
                            motion = ::dispatchGenericMotionEvent,
                            focusChanged = ::updateDesktopInputFocus,
                            touch = { id, action, x, y ->
                                desktopTouches.dispatch(DesktopTouchRouter.EXTERNAL, id, action, x, y)
                            },
                        )
                        // Once the output is shown, its route, if any, becomes the current one.
                        output.show {
                            val route = flatRoute ?: return@show
                            flatOutputRoute = route
                        }
                        output.updateControlsVisibility()
                        flatOutput = output
                    } catch (error: RuntimeException) {
                        Log.e("Arlinux", "External output unavailable", error)
                    }
                }
            } else {
                flatOutput?.updateOrientation()
            }
        }
    }

    /**
     * Returns the cached route for the same physical display. Otherwise it creates one whose
     * displayId equals the physical id and, when a system display service is available, resolves
     * the real output display in the background. The result applies only if the route is still
     * current, and updateOutputs then runs again to move the output. An error keeps the physical
     * id.
     */
    private fun resolveFlatOutput(physicalId: Int): FlatOutputRoute {
        flatOutputRoute?.takeIf { it.physicalId == physicalId }?.let { return it }
        val route = FlatOutputRoute(physicalId)
        flatOutputRoute = route
        val future = SystemDisplayConnection.connectForOutput(applicationContext) ?: return route
        future
            .thenApplyAsync { service -> service to service.resolveExternalOutputDisplay(physicalId) }
            .whenComplete { pair, e ->
                runOnUiThread {
                    // Ignore results that arrive after the route was replaced or the activity went away.
                    if (!isFinishing && !isDestroyed && flatOutputRoute === route) {
                        if (e != null) Log.w("Arlinux", "Cannot resolve external output display=$physicalId", e)
                        route.service = pair?.first
                        route.displayId = pair?.second ?: physicalId
                        updateOutputs()
                    }
                }
            }
        return route
    }

    private fun toggleHostedIme() {
        hostedIme?.toggle()
    }

    private fun toggleApps() {
        hostedHost?.openDesktopPanel(toggle = true)
    }

    /**
     * Starts a held voice interaction from the control button; externalControlActions passes true
     * so the reply goes to the external display.
     */
    private fun beginVoiceInteraction(external: Boolean = false) {
        Log.i("Arlinux", "Control voice hold started")
        if (hostedIme == null) return
        prepareVoiceInteraction(true, external)
    }

    /**
     * Starts a voice interaction. Without an assistant, holding begins voice input in the hosted
     * IME, and otherwise the keyboard is just shown. With an assistant, its prompt is focused
     * first through GuestAccessibility. Voice input then starts only if focus succeeds while the
     * button is still held.
     */
    private fun prepareVoiceInteraction(recordWhileHeld: Boolean, external: Boolean = false) {
        if (hostedIme == null) return
        voiceOnExternalDisplay = external
        voiceHolding = recordWhileHeld
        voiceInputRequested = false
        val assistant = ControlHoldAction.selected(this).assistant
        voiceAssistant = assistant
        val generation = ++voiceGeneration
        if (assistant == null) {
            val ime = hostedIme
            if (recordWhileHeld) {
                val requested = ime?.beginVoiceInput() == true
                voiceInputRequested = requested
                // A refused voice request drops the hold, so endVoiceInteraction has nothing to
                // finish.
                if (!requested) voiceHolding = false
            } else {
                ime?.showKeyboard()
            }
        } else {
            guestAccessibility?.focusPrompt(assistant) { success, detail ->
                Log.i("Arlinux", "voice AI prompt focus success=$success detail=$detail")
                if (generation == voiceGeneration) {
                    if (!success) {
                        voiceHolding = false
                        Toast.makeText(
                            this,
                            if (detail == "assistant-installing")
                                getString(R.string.assistant_first_install, assistant.label)
                            else
                                getString(R.string.assistant_prompt_missing, assistant.label, detail),
                            Toast.LENGTH_LONG,
                        ).show()
                    } else if (voiceHolding) {
                        val requested = hostedIme?.beginVoiceInput() == true
                        voiceInputRequested = requested
                        if (!requested) voiceHolding = false
                    }
                }
            }
        }
    }

    /**
     * Ends a held interaction. If voice input started, it is stopped. With an assistant the text
     * is sent as the prompt and the keyboard hidden on success; without accessibility the keyboard
     * is only hidden. If voice input never started, the generation moves on so a pending focus
     * callback is ignored, and accessibility work is cancelled.
     */
    private fun endVoiceInteraction() {
        Log.i("Arlinux", "Control voice hold ended requested=$voiceInputRequested")
        if (!voiceHolding && !voiceInputRequested) return
        voiceHolding = false
        val ime = hostedIme
        if (voiceInputRequested && ime != null) {
            voiceInputRequested = false
            if (!ime.endVoiceInput()) return
            val assistant = voiceAssistant ?: return
            val accessibility = guestAccessibility
            if (accessibility == null) {
                ime.hideAfterVoiceInput()
                return
            }
            val generation = voiceGeneration
            accessibility.sendPrompt(assistant) { success, detail ->
                if (generation == voiceGeneration) {
                    Log.i("Arlinux", "voice AI prompt send success=$success detail=$detail")
                    if (success) {
                        hostedIme?.hideAfterVoiceInput()
                    } else {
                        Toast.makeText(this, getString(R.string.voice_result_not_sent, detail), Toast.LENGTH_LONG).show()
                    }
                }
            }
        } else {
            voiceGeneration++
            guestAccessibility?.cancel()
        }
    }

    /**
     * Registered once per activity; closeDesktopResources removes it.
     */
    private fun registerDesktopBackCallback() {
        if (desktopBackCallback != null) return
        desktopBackCallback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = handleDesktopBack()
            }.also { onBackPressedDispatcher.addCallback(this, it) }
    }

    /**
     * Back closes the innermost layer first: blackout, then control guide, then the steamStartup
     * screen. With the panel visible, the first press sends a back action and warns, and a second
     * press within BACK_FINISH_INTERVAL_MS leaves the desktop. Example: presses at 0 and 1500 ms
     * exit; at 0 and 2500 ms the second sends back again. With the panel hidden, back shows it.
     */
    internal fun handleDesktopBack() {
        desktopBlackout?.takeIf(DesktopBlackout::active)?.let {
            it.hide()
            return
        }
        controlGuide?.takeIf(DesktopControlGuide::active)?.let {
            it.finish()
            return
        }
        if (steamStartup != null) {
            endSteamStartup()
            showDesktopControls(true)
            return
        }
        controlPanel?.takeIf { it.visibility == View.VISIBLE }?.let {
            val now = SystemClock.uptimeMillis()
            if (now - lastBackAttemptTime < BACK_FINISH_INTERVAL_MS) {
                finishDesktop()
            } else {
                lastBackAttemptTime = now
                controlActions.back()
                desktopExitToast?.cancel()
                desktopExitToast =
                    Toast.makeText(this, R.string.back_again_to_environment_home, Toast.LENGTH_SHORT).also {
                        it.show()
                    }
            }
            return
        }
        showDesktopControls(true)
    }

    /**
     * The gamepad sees motion events only while the desktop runs with no guide or steamStartup
     * screen; anything it declines goes to the views.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (controlGuide?.active == true) return super.dispatchGenericMotionEvent(event)
        if (!desktopStarted || steamStartup != null) return super.dispatchGenericMotionEvent(event)
        if (gamepadInput?.motion(event) == true) return true
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * Shortcuts are checked first; they act only when canCaptureHardwareKeyboard allows, and keys
     * in shortcutKeys are swallowed in any state. Back and volume keys stay with the system,
     * gamepad keys go to the gamepad, and any other key with an evdev code is captured for the
     * desktop.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (handleDesktopShortcut(event)) return true
        if (controlGuide?.active == true) return super.dispatchKeyEvent(event)
        if (!desktopStarted || steamStartup != null) return super.dispatchKeyEvent(event)
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
        if (gamepadInput?.key(event) == true) return true
        if (event.keyCode !in intArrayOf(
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_MUTE,
            ) && EvdevKeys.evdev(event) > 0
        ) {
            dispatchHardwareKey(event)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Capture needs a running session with no steamStartup screen and no guide. Without activity
     * focus it is still allowed when the external output window is focused, or when the activity
     * is resumed and the hosted host owns Android keyboard focus.
     */
    internal fun canCaptureHardwareKeyboard(): Boolean {
        if (!desktopStarted || !surfaceSessionStarted || steamStartup != null ||
                controlGuide?.active == true || isFinishing || isDestroyed
        ) return false
        if (!hasWindowFocus()) {
            val outputFocused = flatOutput?.window?.decorView?.hasWindowFocus() == true
            val phoneActivityFocused =
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    hostedHost?.ownsAndroidKeyboardFocus() == true
            if (!outputFocused && !phoneActivityFocused) return false
        }
        return true
    }

    internal fun handleDesktopShortcut(event: KeyEvent): Boolean {
        // Device id in the high half, key code in the low half.
        val currentKey = (event.deviceId.toLong() shl 32) or event.keyCode.toLong().and(0xffffffffL)
        // Example: device 3 with key code 40 packs to (3L shl 32) or 40; the mask keeps a negative
        // key code out of the device half. Every event of a recorded key is swallowed, and its up
        // also removes it.
        if (currentKey in shortcutKeys) {
            if (event.action == KeyEvent.ACTION_UP) shortcutKeys.remove(currentKey)
            return true
        }
        // Ctrl+Space with no other modifier toggles the hosted IME on the first press; repeats are
        // swallowed without toggling.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_SPACE &&
            event.isCtrlPressed && !event.isAltPressed && !event.isMetaPressed && !event.isShiftPressed
        ) {
            if (canCaptureHardwareKeyboard()) {
                if (event.repeatCount == 0) hostedIme?.toggle()
                shortcutKeys += currentKey
                return true
            }
        }
        // Ctrl+Alt+F11 toggles compositor fullscreen and Ctrl+Alt+F12 the apps panel. When
        // nativeToggleFullscreen reports failure, the key is not recorded and is handled as a
        // normal key.
        if (event.action == KeyEvent.ACTION_DOWN &&
            event.keyCode in
                intArrayOf(
                    KeyEvent.KEYCODE_F11,
                    KeyEvent.KEYCODE_F12,
                ) &&
            event.isCtrlPressed &&
            event.isAltPressed &&
            !event.isMetaPressed &&
            !event.isShiftPressed
        ) {
            if (canCaptureHardwareKeyboard()) {
                if (event.repeatCount == 0) {
                    if (event.keyCode == KeyEvent.KEYCODE_F11) {
                        if (!nativeToggleFullscreen()) return false
                        Log.i("Arlinux", "Desktop fullscreen toggled by keyboard")
                    } else {
                        toggleApps()
                        Log.i("Arlinux", "Desktop panel toggled by keyboard")
                    }
                }
                shortcutKeys += currentKey
                return true
            }
        }
        return false
    }

    /**
     * Tracks the compositor's fullscreen state. On entering fullscreen it shows a hint when a
     * non-virtual alphabetic keyboard is attached.
     */
    private fun updateDesktopFullscreen() {
        val fullscreen = nativeFullscreen()
        if (fullscreen && !desktopFullscreen) {
            val keyboardAttached =
                InputDevice.getDeviceIds().any {
                    InputDevice.getDevice(it)?.let { device ->
                        !device.isVirtual && (device.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC)
                    } == true
                }
            if (keyboardAttached) Toast.makeText(this, R.string.fullscreen_keyboard_toggle, Toast.LENGTH_LONG).show()
        }
        desktopFullscreen = fullscreen
    }

    /**
     * Releases every held desktop key when capture turns off, then moves system keyboard capture
     * to the focused external output window or to the activity window. The old window is disabled
     * first, and the new one is enabled only if that succeeded. The accessibility fallback is
     * targeted when capture is wanted but no window holds it, or when the public capture API is
     * unsupported.
     */
    private fun updateKeyboardCapture(enabled: Boolean = canCaptureHardwareKeyboard()) {
        if (!enabled) {
            for (key in dispatchedKeyboardKeys) nativeKey(key, 0)
            dispatchedKeyboardKeys.clear()
        }
        val window = if (enabled) (flatOutput?.window?.takeIf { it.decorView.hasWindowFocus() } ?: this.window) else null
        if (keyboardCaptureWindow != window) {
            keyboardCaptureWindow?.let { captureWindow ->
                if (SystemKeyboardCapture.setEnabled(this, false, captureWindow)) keyboardCaptureWindow = null
            }
            window?.let { captureWindow ->
                if (keyboardCaptureWindow == null &&
                    SystemKeyboardCapture.setEnabled(this, true, captureWindow)
                ) {
                    keyboardCaptureWindow = captureWindow
                }
            }
        }
        KeyboardAccessibilityService.setTarget(
            this,
            enabled && (keyboardCaptureWindow == null || !SystemKeyboardCapture.publicApiSupported),
        )
    }

    /**
     * Shortcuts come first. The hosted IME may take a key only when the desktop does not already
     * hold it down, so a release follows its press to the desktop.
     */
    internal fun dispatchHardwareKey(event: KeyEvent) {
        if (handleDesktopShortcut(event)) return
        if (!dispatchedKeyboardKeys.contains(EvdevKeys.evdev(event)) && hostedIme?.hardwareKey(event) == true) return
        sendDesktopKey(event)
    }

    /**
     * Sends each press once: a down whose code is newly added, and an up whose code is removed.
     * Repeats and unmatched ups are dropped, and keys without an evdev code are ignored.
     */
    private fun sendDesktopKey(event: KeyEvent) {
        val evdev = EvdevKeys.evdev(event)
        if (evdev <= 0) return
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && dispatchedKeyboardKeys.add(evdev)) {
            nativeKey(evdev, 1)
        } else if (event.action == KeyEvent.ACTION_UP && dispatchedKeyboardKeys.remove(evdev)) {
            nativeKey(evdev, 0)
        }
    }

    /**
     * USB direct uses its mode rate or, lacking one, that of display ANDROID_INTERNAL_DISPLAY_ID.
     * Wireless uses the output's rate, and anything else the selected display's. Values outside 1
     * to 1000 Hz, or not finite, are ignored. Example: 59.94 Hz is sent as 59940 millihertz.
     */
    private fun updateDesktopRefreshRate() {
        val fps = if (selectedDisplayId == -2) {
            usbDirect?.output?.mode?.fps?.toFloat() ?: displayManager?.getDisplay(ANDROID_INTERNAL_DISPLAY_ID)?.refreshRate
        } else if (WirelessDesktopOutput.isWireless(selectedDisplayId)) {
            wirelessOutput?.output?.fps?.toFloat()
        } else {
            displayManager?.getDisplay(selectedDisplayId)?.refreshRate
        }
        if (fps != null && fps.isFinite() &&
                fps in REFRESH_RATE_ESTIMATE_MIN..REFRESH_RATE_ESTIMATE_MAX
        ) nativeSetRefreshRate((fps * 1000f).roundToInt())
    }

    /**
     * The first call after enterDesktop creates the renderer at desktopSize. Its start callback
     * starts the native session on the UI thread and re-routes outputs, and a render failure
     * leaves the desktop. Later calls only give the renderer the new phone surface.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (!desktopStarted || isFinishing || isDestroyed) return
        val renderer = desktopRenderer
        if (renderer == null) {
            val size = desktopSize()
            desktopRenderer = DesktopRenderer(
                size.x,
                size.y,
                cursorLayer,
                { source ->
                    runOnUiThread {
                        startDesktopSurface(source, size.x, size.y)
                        updateOutputs()
                    }
                },
                { reason ->
                    runOnUiThread {
                        Log.e(TAG, "Desktop rendering failed: $reason")
                        Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
                        finishDesktop()
                    }
                },
            ).also {
                it.setContentVisible(steamStartup == null)
                it.setPhoneVisible(!remoteMode)
                it.setPhone(holder.surface, width, height)
                it.start()
            }
            return
        }
        renderer.setPhone(holder.surface, width, height)
    }

    /**
     * Connects the compositor to the renderer's source surface. Later calls resize or re-attach
     * the running session. The first call loads the launch profile, stops any other owner's
     * session, calls nativeStart, creates the hosted host, and starts and binds
     * GuestRuntimeService. If the service cannot start, the session is shown as failed, and the
     * clipboard and screenshot helpers are not created.
     */
    private fun startDesktopSurface(surface: Surface, width: Int, height: Int) {
        if (!desktopStarted || isFinishing || isDestroyed || width <= 0 || height <= 0) return
        updateDesktopRefreshRate()
        if (surfaceSessionStarted) {
            if (surfaceAttached) {
                nativeResize(width, height)
            } else {
                nativeSetSurface(surface, width, height)
                surfaceAttached = true
            }
            macApps.resizeDesktop(width, height)
            return
        }
        val runtimeDir = File(filesDir, "runtime").absolutePath
        val nativeLibDir = applicationInfo.nativeLibraryDir

        // Load the launch profile. An optional GPU route from the launch intent overrides
        // BIONICX_GPU; without an installed executable the profile arguments stay empty.
        var profileCwd = ""
        var profileArgv: Array<String> = emptyArray()
        var profileEnv: Array<String> = emptyArray()
        try {
            val profile = AppProfile.load(this)
            val gpuRoute = intent?.getStringExtra(EXTRA_GPU)
            if (!gpuRoute.isNullOrEmpty()) profile.environment["BIONICX_GPU"] = gpuRoute
            profile.createPrivateDirectories(this)
            val exe = profile.expand(this, profile.executable)
            if (File(exe).isFile) {
                profileCwd = profile.expand(this, profile.workingDirectory)
                profileArgv = profile.nativeArgv(this)
                profileEnv = profile.nativeEnv(this)
                Log.i(TAG, "profile=${profile.id} exe=$exe BIONICX_GPU=${profile.environment["BIONICX_GPU"]}")
                for (e in profileEnv) if (e.startsWith("BIONICX_DNS_SERVERS=")) Log.i(TAG, e)
            } else {
                Log.i(TAG, "profile ${profile.id} not installed: $exe")
            }
        } catch (e: Exception) {
            Log.e(TAG, "profile load failed", e)
        }
        Log.i(TAG, "surface ${width}x$height runtime=$runtimeDir nativeLib=$nativeLibDir xkb=${File(filesDir, "xkb").absolutePath}")

        // Only one activity owns the native surface session; stop the previous owner's session.
        val priorSession = sessionOwner
        if (priorSession != null && priorSession !== this) priorSession.stopSurfaceSession()
        val compositor = DistributionInstances.activeCompositor()
        // That compositor is tied to the process lifetime; every other compositor gets
        // WindowIcons.
        processLifetimeCompositor = compositor == "hyprland"
        if (compositor != "hyprland") windowIcons = WindowIcons(this)
        val effectiveStyle = DistributionInstances.activeStyle(this)
        val compositorConfig = effectiveStyle?.compositorConfigAsset
            ?.let { File(filesDir, it).absolutePath }
        // Spatial sessions pass RESTORE_WIDTH by RESTORE_HEIGHT as the restore size; flat sessions
        // pass zero for both.
        nativeStart(surface, width, height, runtimeDir, nativeLibDir, compositor, compositorConfig,
            if (spatialEnabled) RESTORE_WIDTH else 0,
            if (spatialEnabled) RESTORE_HEIGHT else 0)
        // From here this activity owns the session, which stopSurfaceSession checks before the
        // native teardown.
        sessionOwner = this
        surfaceSessionStarted = true
        surfaceAttached = true
        // Refresh rate handed to macApps in millihertz; 60 Hz is used when the selected display is
        // unknown or its rate is out of range.
        val selectedRefreshRate = displayManager?.getDisplay(selectedDisplayId)?.refreshRate
            ?.takeIf { it.isFinite() && it in REFRESH_RATE_ESTIMATE_MIN..REFRESH_RATE_ESTIMATE_MAX }
            ?: 60f
        if (effectiveStyle == DesktopStyle.SEQUOIA) {
            macApps.attachDesktop(runtimeDir, width, height,
                (selectedRefreshRate * 1000f).roundToInt(), tasks = runningTasks,
                desktopGestures = true)
        }
        // Created at most once per activity, and only for a spatial CLASSIC desktop.
        if (spatialEnabled && effectiveStyle == DesktopStyle.CLASSIC && classicCapture == null) {
            // This runs from the renderer's start callback, so the renderer
            // already exists.
            val renderer = checkNotNull(desktopRenderer)
            classicCapture = ClassicCapture(this, renderer,
                changed = { hostedHost?.settingsChanged() })
        }
        updateKeyboardCapture()
        guestFailureShown = false

        try {
            // Glasses display settings fail with IllegalStateException when no spatial screen
            // exists: the first throws it, the second returns a failed future. A failed
            // HostedAppHost is logged, and the session runs without it.
            val host = HostedAppHost(this, runtimeDir, object : HostedAppHost.SettingsHandler {
                override fun apply(request: JSONObject) = desktopSettings(request)
                override fun displaySetting(
                    setting: XrealDisplaySetting,
                    value: Float?,
                ): CompletionStage<Float> =
                    (spatialScreen ?: throw IllegalStateException("Glasses disconnected"))
                        .displaySetting(setting, value)
                override fun ivrDisplaySetting(
                    setting: IvrDisplaySetting,
                    value: Int?,
                ): CompletionStage<Int> =
                    spatialScreen?.ivrDisplaySetting(setting, value) ?: CompletableFuture.failedFuture(
                        IllegalStateException("Glasses disconnected"))
            }, tasks = runningTasks,
                macApps = macApps,
                showSequoiaMenu = effectiveStyle == DesktopStyle.SEQUOIA,
                desktopRequest = desktopAutomation::request,
                replayControlGuide = ::replayControlGuide,
                wirelessAudio = { guestAudioSend(this) },
                systemAudioAppsChanged = { display, packages -> guestAudioTargetChanged(this, display, packages) },
                systemInputFocus = { active -> hostedInputActiveChanged(this, active) })
            host.setDesktopPanelControlInset(desktopPanelControlInset)
            hostedHost = host
        } catch (e: IOException) {
            Log.e(TAG, "hosted app launcher unavailable", e)
        }

        val guestIntent = Intent(this, GuestRuntimeService::class.java)
            .putExtra("runtimeDir", runtimeDir)
            .putExtra("nativeLibDir", nativeLibDir)
            .putExtra("width", width)
            .putExtra("height", height)
            .putExtra("profileCwd", profileCwd)
            .putExtra("profileArgv", profileArgv)
            .putExtra("profileEnv", profileEnv)
        // The bind result decides success; a SecurityException or IllegalStateException from
        // Android counts as failure.
        val guestServiceStarted = try {
            startService(guestIntent)
            guestsBound = bindService(
                guestIntent,
                guestConnection,
                Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT,
            )
            guestsBound
        } catch (e: SecurityException) {
            Log.e(TAG, "Android denied desktop service startup", e)
            false
        } catch (e: IllegalStateException) {
            Log.e(TAG, "Android disallowed desktop service startup", e)
            false
        }
        if (!guestServiceStarted) {
            Log.e(TAG, "Unable to start and bind desktop service")
            showGuestFailure(-1, getString(R.string.desktop_service_start_denied))
            return
        }

        // The clipboard uses the wayland-0 path in the runtime directory and starts focused when
        // either window has focus.
        desktopClipboard = DesktopClipboard(this, File(runtimeDir, "wayland-0")).apply {
            setFocused(hasWindowFocus() ||
                (flatOutput?.window?.decorView?.hasWindowFocus() ?: false))
        }
        screenshotRecognition = ScreenshotRecognition(
            this,
            { checkNotNull(desktopRenderer) },
            { checkNotNull(desktopClipboard) },
        )
    }

    /**
     * The renderer keeps running without a phone surface until surfaceChanged supplies a new one.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        desktopRenderer?.setPhone(null, 0, 0)
    }

    /**
     * Leaves the desktop once, though keys are released even on repeated calls. It hides input
     * and, after cleanup, returns to InstanceSelectionActivity in a cleared task. The process is
     * killed then when the compositor is tied to its lifetime.
     */
    private fun finishDesktop() {
        updateKeyboardCapture(false)
        if (desktopClosing) return
        desktopClosing = true
        desktopStarted = false
        gamepadInput?.setEnabled(false)
        desktopInput?.visibility = View.GONE
        surfaceView?.visibility = View.INVISIBLE
        closeDesktopResources().whenComplete { _, _ ->
            runOnUiThread {
                startActivity(Intent(this, InstanceSelectionActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
                if (processLifetimeCompositor) Process.killProcess(Process.myPid())
            }
        }
    }

    /**
     * The process is killed here only when the activity is finishing, the compositor is
     * process-bound and finishDesktop has not already taken charge. The kill waits for cleanup to
     * complete.
     */
    override fun onDestroy() {
        omarchyDownload?.interrupt()
        shizukuAccess?.close()
        shizukuAccess = null
        val killProcess = isFinishing && processLifetimeCompositor && !desktopClosing
        val cleanup = closeDesktopResources()
        super.onDestroy()
        cleanup.whenComplete { _, _ -> if (killProcess) Process.killProcess(Process.myPid()) }
    }

    /**
     * Releases desktop resources once and returns a shared future. The synchronous parts run at
     * once. The renderer is stopped and released only after the spatial screen, or a pending
     * spatial close, and the camera capture have finished. Errors are logged, and callers using
     * whenComplete still run.
     */
    private fun closeDesktopResources(): CompletableFuture<Void> {
        desktopCleanup?.let { return it }
        desktopBlackout?.hide(); desktopBlackout = null
        desktopExitToast?.cancel(); desktopExitToast = null
        endSteamStartup()
        sandboxAppsWorker.shutdownNow()
        sandboxCatalog?.close(); sandboxCatalog = null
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

    /**
     * Takes bridge ownership, closing another owner's bridges first, then starts gamepad input and
     * the automation bridge. A failure in either is logged and leaves that bridge null.
     */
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

    /**
     * Closes this activity's bridges, and gives up ownership only if this activity still holds it.
     */
    private fun closeHostBridges() {
        gamepadInput?.close(); gamepadInput = null
        Log.i("Arlinux", "closing host bridges owner=${System.identityHashCode(this)}")
        automationBridge?.close(); automationBridge = null
        runningTasks.close()
        windowsRuntimeHost?.close(); windowsRuntimeHost = null
        packageManagerBridge?.close(); packageManagerBridge = null
        if (bridgeOwner === this) bridgeOwner = null
    }

    override fun onWindowFocusChanged(focused: Boolean) {
        super.onWindowFocusChanged(focused)
        updateDesktopInputFocus()
    }

    /**
     * Focus in either the activity or the external output window counts. Losing both clears
     * shortcutKeys, and capture, gamepad, clipboard, screenshot recognition and the hosted host
     * follow the result.
     */
    internal fun updateDesktopInputFocus() {
        val windowFocused = hasWindowFocus() || flatOutput?.window?.decorView?.hasWindowFocus() == true
        if (!windowFocused) shortcutKeys.clear()
        updateKeyboardCapture()
        gamepadInput?.setEnabled(
            windowFocused && desktopStarted && steamStartup == null && controlGuide?.active != true
        )
        desktopClipboard?.setFocused(windowFocused)
        screenshotRecognition?.onHostFocusChanged(windowFocused)
        hostedHost?.setHostFocus(windowFocused && desktopStarted)
    }

    /**
     * Per-activity session state is torn down first. The native teardown runs only when this
     * activity owns the session: the owner is cleared, GuestRuntimeService is stopped, then
     * nativeStop runs.
     */
    private fun stopSurfaceSession() {
        updateKeyboardCapture(false)
        desktopRemote?.stop()
        desktopInput?.suspendInteraction()
        desktopTouches.cancel()
        controlGuide?.hide()
        controlGuide = null
        voiceHolding = false
        voiceInputRequested = false
        voiceGeneration++
        screenshotRecognition?.close()
        screenshotRecognition = null
        desktopClipboard?.close()
        desktopClipboard = null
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
        if (sessionOwner !== this) return
        macApps.detachDesktop()
        (application as ArlinuxApplication).stopSteamSession()
        sessionOwner = null
        hostedHost?.close()
        hostedHost = null
        windowIcons?.close()
        windowIcons = null
        stopService(Intent(this, GuestRuntimeService::class.java))
        nativeStop()
        GuestRuntimeService.clearSessionAddress(File(filesDir, "runtime"))
    }

    override fun surfaceCreated(holder: SurfaceHolder) {}

    /**
     * The native library is loaded in the companion's initializer, before any external function
     * here can be called.
     */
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
        /**
         * Activity that owns the host bridges; openHostBridges closes a previous owner's bridges,
         * and closeHostBridges clears this field.
         */
        private var bridgeOwner: ArlinuxActivity? = null
        /**
         * The activity that currently owns the native surface session. Only this instance may
         * react to guest failures; showGuestFailure ignores every other activity. Exposed as a
         * plain static field without accessors.
         */
        @JvmField
        internal var sessionOwner: ArlinuxActivity? = null

        // Evdev key codes handled by the on-screen overlay.
        private val OVERLAY_KEYS = intArrayOf(
            EvdevKeys.UP, EvdevKeys.DOWN, EvdevKeys.LEFT, EvdevKeys.RIGHT, EvdevKeys.ENTER, EvdevKeys.ESC,
            EvdevKeys.PAGEUP, EvdevKeys.PAGEDOWN, 64, 65,
        )

        private const val SPATIAL_CAMERA_PERMISSION_REQUEST = 426
        private const val HOSTED_IME_AUDIO_PERMISSION_REQUEST = 7312
        private const val MIRACAST_PERMISSION_REQUEST = 4812
        private const val RESULT_EXPORT_INSTANCE = 424
        private const val RESULT_IMPORT_INSTANCE = 421
        /**
         * Window in which a second back press leaves the desktop.
         */
        private const val BACK_FINISH_INTERVAL_MS = 2000L
        private const val ANDROID_INTERNAL_DISPLAY_ID = 0
        /**
         * Accepted refresh rate range in hertz; rates outside it are not sent to the compositor.
         */
        private const val REFRESH_RATE_ESTIMATE_MIN = 1.0f
        private const val REFRESH_RATE_ESTIMATE_MAX = 1000.0f
        private const val RESTORE_WIDTH = 1920
        private const val RESTORE_HEIGHT = 1080

        init {
            System.loadLibrary("arlinux")
        }

        // Callbacks handed out by startDesktopSurface.

        private fun hostedInputActiveChanged(
            activity: ArlinuxActivity,
            active: Boolean,
        ) {
            // Handles the hosted host's input focus signal. It updates the system display service
            // and sets FLAG_ALT_FOCUSABLE_IM only when the flag differs from the wanted state.
            // When input ends while the activity is resumed and hostedHost owns Android keyboard
            // focus, it brings this activity's task to the front. The IME and keyboard capture are
            // then refreshed.
            SystemDisplayConnection.setInputMethodActive(
                activity,
                active && activity.selectedInputMethod.isInstalled(activity),
            )
            // While hosted input is active the window must not take the Android IME itself.
            val altFocusable =
                activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM != 0
            if (active && !altFocusable) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            } else if (!active && altFocusable) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            }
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
            display: ISystemDisplayService?,
            packages: Set<String>,
        ) {
            activity.wirelessOutput?.onSystemAudioAppsChanged(display, packages)
        }

        /**
         * True while any activity owns the native session.
         */
        @JvmStatic fun hasDesktopSession() = sessionOwner != null

        /**
         * Posts to the UI thread and acts only if the same activity still owns a running desktop.
         */
        @JvmStatic
        private fun onDesktopControlsVisibility(visible: Boolean) {
            val activity = sessionOwner ?: return
            activity.runOnUiThread {
                if (sessionOwner !== activity || !activity.desktopStarted) return@runOnUiThread
                activity.applyDesktopControlsVisibility(visible)
                activity.updateDesktopFullscreen()
            }
        }

        // Packs hat/stick directions and buttons into a navigation bit mask.
        private fun navigationKeys(buttons: Int, axes: IntArray): Int {
            // Bits 0 to 3 are up, down, left and right, from the hat (axes 7 and 6) or a stick
            // (axes 1 and 0) past 16384. Bits 4 to 9 copy button bits 0x1, 0x2, 0x10, 0x20, 0x4
            // and 0x8, and bit i matches OVERLAY_KEYS[i]. Example: hatY -1 with button 0x2 gives
            // 0x1 or 0x20 = 0x21.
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
         * Runs getprop and returns its first output line trimmed. A non-zero exit, an I/O error or
         * an interruption gives an empty string, and an interruption is flagged on the thread
         * again.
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

        /**
         * Starts the compositor session on the given surface and size; restoreWidth and
         * restoreHeight are zero for flat desktops.
         */
        @JvmStatic private external fun nativeStart(
            surface: Surface,
            width: Int,
            height: Int,
            runtimeDir: String,
            nativeLibDir: String,
            compositor: String,
            compositorConfig: String?,
            restoreWidth: Int,
            restoreHeight: Int,
        )

        /**
         * Stops the native session; only the session owner calls it, from stopSurfaceSession.
         */
        @JvmStatic private external fun nativeStop()

        @JvmStatic private external fun nativeResize(width: Int, height: Int)

        /**
         * Takes the refresh rate in millihertz, as computed by updateDesktopRefreshRate.
         */
        @JvmStatic private external fun nativeSetRefreshRate(millihertz: Int)

        @JvmStatic private external fun nativeTaskbarContains(x: Float, y: Float): Boolean

        @JvmStatic private external fun nativeOpenApps(): Boolean

        /**
         * rightPadding is the desktop-pixel inset computed in configureDesktopViewport.
         */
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

        /**
         * Button 0 with pressed -1 moves the pointer without a button change, as the callers use
         * it.
         */
        @JvmStatic private external fun nativePointer(x: Float, y: Float, button: Int, pressed: Int)

        @JvmStatic internal external fun nativeCursorPosition(): Long

        @JvmStatic internal external fun nativeAxis(dx: Float, dy: Float)

        @JvmStatic internal external fun nativeKey(evdev: Int, pressed: Int)

        @JvmStatic internal external fun nativeUnicode(codepoint: Int)

    }
}
