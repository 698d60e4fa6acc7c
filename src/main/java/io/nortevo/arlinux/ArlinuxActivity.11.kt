package io.nortevo.arlinux

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.Window
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.nortevo.arglass.IvrDisplaySetting
import com.nortevo.arglass.XrealDisplaySetting
import io.nortevo.arlinux.usbdisplay.UsbDirectDesktop
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import kotlin.math.roundToInt
import org.json.JSONObject

open class ArlinuxActivity : ComponentActivity(), SurfaceHolder.Callback {
    companion object {
        private const val TAG = "Arlinux"
        private const val ANDROID_INTERNAL_DISPLAY_ID = 0
        private const val EXTRA_GPU = "io.example.arlinux.extra.GPU"
        private const val REFRESH_RATE_ESTIMATE_MIN = 1.0f
        private const val REFRESH_RATE_ESTIMATE_MAX = 1000.0f
        private const val RESTORE_WIDTH = 1920
        private const val RESTORE_HEIGHT = 1080
        // The activity that currently owns the native surface session.
        private var sessionOwner: ArlinuxActivity? = null
    }

    private val desktopAutomation: DesktopAutomation
    private val macApps = MacAppsController(this)
    private val cursorLayer = DesktopCursorLayer { desktopRenderer?.requestRender() }

    internal var desktopStarted = false

    private val guestConnection: ServiceConnection
    private lateinit var screen: FrameLayout
    private var displayManager: DisplayManager? = null
    private val dispatchedKeyboardKeys: MutableSet<Int>
    private var desktopClipboard: DesktopClipboard? = null
    private var screenshotRecognition: ScreenshotRecognition? = null
    private var desktopRenderer: DesktopRenderer? = null
    private var desktopPanelControlInset = 0
    private var hostedIme: HostedImeController? = null
    private var spatialEnabled = false
    private var spatialScreen: SpatialScreen? = null
    private var steamStartup: SteamStartupScreen? = null

    // selectedDisplayId == -2 means USB Direct.
    private var selectedDisplayId: Int = Display.INVALID_DISPLAY
    private var flatOutput: DesktopOutput? = null
    private var wirelessOutput: WirelessDesktopOutput? = null
    private var usbDirect: UsbDirectDesktop? = null
    private var classicCapture: ClassicCapture? = null

    private var surfaceSessionStarted = false
    private var surfaceAttached = false

    private var guestFailureShown = false
    private var keyboardCaptureWindow: Window? = null

    private var guestsBound = false

    private var remoteMode = false
    private var processLifetimeCompositor = false
    private var hostedHost: HostedAppHost? = null
    private var windowIcons: WindowIcons? = null

    /**
     * Turning capture off first sends a key-up for every key still recorded as down, so the
     * desktop is never left with a held key.
     */
    private fun updateKeyboardCapture(enabled: Boolean = canCaptureHardwareKeyboard()) {
        if (!enabled) {
            for (key in dispatchedKeyboardKeys) nativeKey(key, 0)
            dispatchedKeyboardKeys.clear()
        }
        // The flat output window is used only while it has focus; otherwise capture falls back to
        // this activity's window.
        val window = if (enabled) (flatOutput?.window?.takeIf { it.decorView.hasWindowFocus() } ?: this.window) else null
        // The old window is released before the new one is captured. If releasing fails,
        // keyboardCaptureWindow stays set, and the new window is not captured.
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
        // The accessibility service takes over when no window holds capture, or when the public
        // capture API is unsupported.
        KeyboardAccessibilityService.setTarget(
            this,
            enabled && (keyboardCaptureWindow == null || !SystemKeyboardCapture.publicApiSupported),
        )
    }

    internal fun dispatchHardwareKey(event: KeyEvent) {
        if (handleDesktopShortcut(event)) return
        // The hosted IME sees a key only if that key is not already down on the desktop, so the
        // key-up for a desktop press still reaches the desktop.
        if (!dispatchedKeyboardKeys.contains(EvdevKeys.evdev(event)) && hostedIme?.hardwareKey(event) == true) return
        sendDesktopKey(event)
    }

    private fun sendDesktopKey(event: KeyEvent) {
        val evdev = EvdevKeys.evdev(event)
        if (evdev <= 0) return
        // Auto-repeat downs and duplicate downs are dropped. A key-up is forwarded only for a key
        // whose down was forwarded.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && dispatchedKeyboardKeys.add(evdev)) {
            nativeKey(evdev, 1)
        } else if (event.action == KeyEvent.ACTION_UP && dispatchedKeyboardKeys.remove(evdev)) {
            nativeKey(evdev, 0)
        }
    }

    private fun updateDesktopRefreshRate() {
        // For USB Direct, the output mode's fps is used, falling back to the internal display's
        // rate.
        val fps = if (selectedDisplayId == -2) {
            usbDirect?.output?.mode?.fps ?: displayManager?.getDisplay(ANDROID_INTERNAL_DISPLAY_ID)?.refreshRate
        } else if (WirelessDesktopOutput.isWireless(selectedDisplayId)) {
            wirelessOutput?.output?.fps?.toFloat()
        } else {
            displayManager?.getDisplay(selectedDisplayId)?.refreshRate
        }
        // Rates outside 1..1000 Hz are ignored, and so are NaN and infinity. The rate is passed in
        // millihertz: 59.94 Hz becomes 59940.
        if (fps != null && fps.isFinite() &&
                fps in REFRESH_RATE_ESTIMATE_MIN..REFRESH_RATE_ESTIMATE_MAX
        ) nativeSetRefreshRate((fps * 1000f).roundToInt())
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Surface changes before the desktop starts, or while the activity is being torn down, are
        // ignored.
        if (!desktopStarted || isFinishing || isDestroyed) return
        val renderer = desktopRenderer
        // The first call creates the renderer at the desktop size, not the phone surface size.
        // Later calls only retarget the phone surface.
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
                // Desktop content stays hidden while the Steam startup screen is shown.
                it.setContentVisible(steamStartup == null)
                it.setPhoneVisible(!remoteMode)
                it.setPhone(holder.surface, width, height)
                it.start()
            }
            return
        }
        renderer.setPhone(holder.surface, width, height)
    }

    private fun startDesktopSurface(surface: Surface, width: Int, height: Int) {
        if (!desktopStarted || isFinishing || isDestroyed || width <= 0 || height <= 0) return
        updateDesktopRefreshRate()
        // Once a session exists, a new surface is resized or reattached instead of starting the
        // compositor again.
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
        // Any profile failure leaves cwd, argv and env empty, and the desktop still starts.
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
        // Only one activity owns the native session, so another owner is stopped before
        // nativeStart.
        if (priorSession != null && priorSession !== this) priorSession.stopSurfaceSession()
        val compositor = DistributionInstances.activeCompositor()
        // Window icons are created only for compositors other than hyprland.
        processLifetimeCompositor = compositor == "hyprland"
        if (compositor != "hyprland") windowIcons = WindowIcons(this)
        val effectiveStyle = DistributionInstances.activeStyle(this)
        val compositorConfig = effectiveStyle?.compositorConfigAsset
            ?.let { File(filesDir, it).absolutePath }
        // The restore size is sent only in spatial mode; 0x0 is sent otherwise.
        nativeStart(surface, width, height, runtimeDir, nativeLibDir, compositor, compositorConfig,
            if (spatialEnabled) RESTORE_WIDTH else 0,
            if (spatialEnabled) RESTORE_HEIGHT else 0)
        sessionOwner = this
        surfaceSessionStarted = true
        surfaceAttached = true
        // If the rate is unavailable or out of range, 60 Hz is used, which is sent as 60000.
        val selectedRefreshRate = displayManager?.getDisplay(selectedDisplayId)?.refreshRate
            ?.takeIf { it.isFinite() && it in REFRESH_RATE_ESTIMATE_MIN..REFRESH_RATE_ESTIMATE_MAX }
            ?: 60f
        if (effectiveStyle == DesktopStyle.SEQUOIA) {
            macApps.attachDesktop(runtimeDir, width, height,
                (selectedRefreshRate * 1000f).roundToInt(), runningTasks = getRunningTasks(),
                controlDesktopPackages = true)
        }
        if (spatialEnabled && effectiveStyle == DesktopStyle.CLASSIC && classicCapture == null) {
            // In the shown code this runs from the renderer's start callback, so the renderer
            // already exists.
            val renderer = checkNotNull(desktopRenderer)
            classicCapture = ClassicCapture(this, renderer,
                onLayoutChanged = { hostedHost?.settingsChanged() })
        }
        updateKeyboardCapture()
        guestFailureShown = false

        try {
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
            }, runningTasks = getRunningTasks(),
                macApps = macApps,
                sequoiaMacApplications = effectiveStyle == DesktopStyle.SEQUOIA,
                desktopAutomation = desktopAutomation::handle,
                startDesktop = this::startDesktop,
                arXrSession = { spatialEnabled },
                inspectSystemTasks = { service, packages ->
                    screen.post {
                        // The request is dropped if systemDisplayService has been replaced since
                        // it was posted.
                        if (systemDisplayService === service) inspectSystemDisplays(packages)
                    }
                },
                startArXr = { reviveSpatialSession ->
                    val startup = steamStartup ?: throw IllegalStateException("Open ARLinux first")
                    if (startup.startInProgress) throw IllegalStateException("ARLinux is starting")
                    startup.managed = true
                    startup.active(getString(R.string.start_xr_connecting))
                    grantSystemDisplayPermissions()
                    startSpatialMode(force = true, steamBeforeExternal = true,
                        reviveSavedSession = reviveSpatialSession)
                })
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
        // A SecurityException, an IllegalStateException, or bindService returning false all count
        // as failure.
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
        // On failure, the clipboard and screenshot recognition are never created and stay null.
        if (!guestServiceStarted) {
            Log.e(TAG, "Unable to start and bind desktop service")
            showGuestFailure(-1, getString(R.string.desktop_service_start_denied))
            return
        }

        desktopClipboard = DesktopClipboard(this, File(runtimeDir, "wayland-0")).apply {
            // The clipboard counts as focused if either this window or the flat output window has
            // focus.
            setFocused(hasWindowFocus() ||
                (flatOutput?.window?.decorView?.hasWindowFocus() ?: false))
        }
        // Both suppliers are read lazily and throw if the renderer or clipboard has since become
        // null.
        screenshotRecognition = ScreenshotRecognition(
            this,
            { checkNotNull(desktopRenderer) },
            { checkNotNull(desktopClipboard) },
        )
    }

}
