package io.nortevo.arlinux

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.nortevo.arctrl.EdgeBackLayout
import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.ArGlassesManager
import com.nortevo.arglass.ConnectedGlasses
import io.nortevo.arlinux.usbdisplay.UsbDirectDesktop
import io.nortevo.arlinux.usbdisplay.UsbScreens
import java.util.concurrent.Executors
import org.json.JSONObject

open class ArlinuxActivity : ComponentActivity(), SurfaceHolder.Callback {
    private var selectedInputMethod: HostedImeProfile? = null
    internal lateinit var interactionMode: InteractionMode
    internal var setupUi: SetupScreenController? = null
    internal var exportInstanceId: String? = null
    internal var desktopStarted = false
    private var guestFailureShown = false
    private var flatOutput: DesktopOutput? = null
    private var controlWindow: DesktopChromeWindow? = null
    private var desktopExitToast: Toast? = null
    private var desktopInput: DesktopInputView? = null
    private var desktopRemote: DesktopRemote? = null
    private var desktopRenderer: DesktopRenderer? = null
    private var displayManager: DisplayManager? = null
    private var glassesManager: ArGlassesManager? = null
    private var hostedIme: HostedImeController? = null
    private lateinit var imeLayer: FrameLayout
    private var lastBackAttemptTime = 0L
    private lateinit var root: FrameLayout
    private lateinit var screen: FrameLayout
    private lateinit var setupView: View
    private var steamStartup: SteamStartupScreen? = null
    private var surfaceView: SurfaceView? = null
    internal var touchscreen = false
    private var updateChecker: AppUpdateChecker? = null
    private var usbDirect: UsbDirectDesktop? = null
    internal var usbScreens: UsbScreens? = null
    private var wirelessOutput: WirelessDesktopOutput? = null
    private var compositorControlsVisible = true

    private fun applyDesktopControlsVisibility(visible: Boolean) {
        compositorControlsVisible = visible
        flatOutput?.updateControlsVisibility()
        val panel = controlPanel ?: return
        if (!visible) controlGuide?.hide()
        // 0 and 8 are View.VISIBLE and View.GONE. The same value is applied to the control panel
        // and the remote controls, so they always show or hide together.
        val color = if (visible) 0 else 8
        val changed = panel.visibility != color
        panel.visibility = color
        desktopRemote?.controls?.visibility = color
        controlWindow?.sync()
        // The viewport is only reconfigured when the panel's visibility actually changed. Repeated
        // calls with the same value stop after syncing the control window.
        if (!changed) return
        // A visibility change resets the back-press timing and drops any pending exit toast, so a
        // back press from before the change cannot count toward the next one.
        lastBackAttemptTime = 0L; desktopExitToast?.cancel(); desktopExitToast = null
        configureDesktopViewport()
        if (visible) maybeShowControlGuide()
    }

    private val cursorLayer: () -> Unit = { desktopRenderer?.wakeSource() }

    /**
     * The hosted IME gets the touch first. The touch goes to the native side unless desktopTouch
     * returns exactly true, which also covers there being no IME.
     */
    private val desktopTouches: (Int, Int, Float, Float) -> Unit = { id, action, x, y ->
        if (hostedIme?.desktopTouch(id, action, x, y) != true) nativeTouch(id, action, x, y)
    }

    internal fun sendDesktopPointer(x: Float, y: Float, button: Int, pressed: Int) {
        // When the IME takes the button, the position is still forwarded with button 0 and pressed
        // -1. Only the button event is withheld from the guest.
        if (hostedIme?.desktopPointer(x, y, button, pressed) == true) nativePointer(x, y, 0, -1)
        else nativePointer(x, y, button, pressed)
    }

    private fun sendRelativeDesktopPointer(dx: Float, dy: Float, button: Int, pressed: Int) {
        // Only button events are offered to the IME, using the absolute cursor position. Plain
        // motion always goes straight to the relative pointer.
        if (button != 0) {
            // The cursor position packs x into the high 32 bits and y into the low 32 bits.
            val position = nativeCursorPosition()
            // -1L means no cursor position is available. For example, 0x00000064_000000C8 gives x
            // = 100 and y = 200.
            if (position != -1L && hostedIme?.desktopPointer(
                    (position shr 32).toInt(), position.toInt(), button, pressed
                ) == true
            ) return
        }
        nativeRelativePointer(dx, dy, button, pressed)
    }

    private val desktopAutomation = DesktopAutomation(
        { desktopRenderer },
        { packageName },
        {
            // The cursor state packs the shape into the low 32 bits and the image serial into the high 32 bits.
            val state = nativeCursorState()
            // toInt() keeps the low 32 bits and ushr 32 shifts in zeros. For example,
            // 0x00000005_00000002 gives shape 2 and imageSerial 5.
            JSONObject()
                .put("sourceVersion", state)
                .put("shape", state.toInt())
                .put("imageSerial", state ushr 32)
                .put("displayedVersion", desktopInput?.cursorAppearanceVersion ?: -1L)
        },
    )

    internal fun requestPhoneCapture() {
        // Throws IllegalStateException with this message unless the activity is focused and still
        // alive.
        check(hasWindowFocus() && !isFinishing && !isDestroyed) {
            "Return to LargeDroid to authorize phone screen sharing"
        }
        // The state is set to pending before launching. If the launch throws, it becomes failed
        // and the error is rethrown to the caller.
        PhoneScreenService.setCaptureState("pending")
        try {
            startActivity(Intent(this, PhoneScreenPermissionActivity::class.java))
        } catch (error: Exception) {
            PhoneScreenService.setCaptureState("failed")
            throw error
        }
    }

    companion object {
        /**
         * Only this instance may react to guest failures; showGuestFailure ignores every other
         * activity.
         */
        internal var sessionOwner: ArlinuxActivity? = null
    }

    internal fun endSteamStartup() {
        val startup = steamStartup ?: return
        // The startup screen is closed and keyboard capture updated before the desktop content is
        // made visible.
        startup.close(); steamStartup = null; updateKeyboardCapture(); desktopRenderer?.setContentVisible(true)
        // The gamepad is enabled only while the window has focus and the desktop is running.
        gamepadInput?.setEnabled(hasWindowFocus() && desktopStarted)
        desktopInput?.requestFocus(); maybeShowControlGuide()
    }

    /**
     * A single thread, so sandbox app work runs one task at a time in submission order.
     */
    private val sandboxAppsWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "arlinux-sandbox-apps")
    }

    private val runningTasks by lazy { RunningTasks(this) }

    /**
     * what 2 reports a guest failure with its code in arg1, and what 3 signals desktop audio.
     * Returning true marks every message handled.
     */
    private val guestNotifications = Handler(Looper.getMainLooper()) { message ->
        if (message.what == 2) showGuestFailure(message.arg1)
        if (message.what == 3) wirelessOutput?.onDesktopAudioReady()
        true
    }

    private fun showGuestFailure(
        code: Int, detail: String = getString(R.string.desktop_session_stopped_detail, code),
    ) {
        // guestFailureShown is never cleared here, so the dialog appears at most once per
        // activity.
        if (sessionOwner !== this || !desktopStarted || isFinishing || isDestroyed || guestFailureShown) return
        guestFailureShown = true
        // desktopStarted is cleared before teardown, so the layout listener stops reconfiguring
        // the viewport while things close.
        desktopStarted = false
        gamepadInput?.setEnabled(false)
        desktopInput?.visibility = android.view.View.GONE
        surfaceView?.visibility = android.view.View.INVISIBLE
        endSteamStartup()
        closeHostBridges()
        stopSurfaceSession()
        // The dialog cannot be cancelled. OK is the only way out, and it finishes the desktop.
        AlertDialog.Builder(this)
            .setTitle(R.string.desktop_session_stopped)
            .setMessage(detail)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> finishDesktop() }
            .show()
    }

    private var gamepadInput: GamepadInput? = null
    private var controlPanel: DesktopControlPanel? = null
    private var controlGuide: DesktopControlGuide? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        exportInstanceId = savedInstanceState?.getString("export_instance_id")
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME || event == Lifecycle.Event.ON_PAUSE) {
                updateRemoteTracking()
            }
        })
        // InstanceSelectionActivity skips the host bridges and also passes false to UsbScreens.
        if (this !is InstanceSelectionActivity) openHostBridges()
        deleteSharedPreferences("doubao_voice_input")
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        window.attributes = window.attributes.also {
            it.layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= 30) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (Build.VERSION.SDK_INT >= 30) 0x1006
        else View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        screen = EdgeBackLayout(
            this,
            true,
            { desktopStarted },
            onBack = ::onBackPressed,
        )
        root = FrameLayout(this)
        screen.addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        imeLayer = FrameLayout(this)
        screen.addView(imeLayer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Only a change in width or height reconfigures the viewport. A pure move of the same size
        // is ignored.
        screen.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (desktopStarted && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                configureDesktopViewport()
            }
        }; setContentView(screen)

        // "display" is the value of Context.DISPLAY_SERVICE.
        displayManager = getSystemService("display") as DisplayManager
        val preferences = getSharedPreferences("arlinux_settings", Context.MODE_PRIVATE)
        val userSelected = preferences.getBoolean("input_method_user_selected", false)
        // A stored input method is used only if the user explicitly picked one; otherwise fromName
        // receives null.
        val profile = HostedImeProfile.fromName(
            if (userSelected) preferences.getString("input_method", null) else null
        )
        selectedInputMethod = profile
        // Defaults to touchscreen on devices whose smallest width is at least 600dp.
        touchscreen = preferences.getBoolean(
            "touchscreen",
            resources.configuration.smallestScreenWidthDp >= 600,
        )
        // valueOf throws IllegalArgumentException if the stored name matches no InteractionMode.
        interactionMode = InteractionMode.valueOf(
            preferences.getString(
                "interactionMode",
                if (touchscreen) "TOUCHSCREEN" else "TOUCHPAD",
            )!!
        )
        // The final touchscreen value comes from the mode. The stored "touchscreen" flag only
        // chooses the default mode.
        touchscreen = interactionMode.isDirectTouch
        setupUi = SetupScreenController(
            this, profile, interactionMode,
            object : SetupScreenController.Listener {
                override fun scanGlasses() {
                    spatialFailed = false; refreshInstances(); glassesManager?.scan()
                    updateOutputs()
                }
                override fun toggleGlasses(id: Int) {
                    // A null result, including when there is no glasses manager, returns without
                    // refreshing.
                    glassesManager?.toggle(id) ?: return
                    spatialFailed = false; refreshInstances()
                    updateOutputs()
                }
                override fun start(instanceId: String?, hostedIme: HostedImeProfile, afterAudioGrant: () -> Unit) {
                    // Saving the input method and starting the guest happen only inside the audio
                    // permission callback.
                    requestAudioPermission {
                        hostedIme.save(preferences)
                        startGuest(instanceId)
                        afterAudioGrant()
                    }
                }
                override fun startSandboxApp(path: String, afterAudioGrant: () -> Unit) {
                    requestAudioPermission {
                        startGuest(exportInstanceId, app = path)
                        afterAudioGrant()
                    }
                }
                override fun installSteam(callback: (SteamInstallProgress?) -> Unit) {
                    // callback(null) reports that there is nothing to install: either no app, or
                    // no update available.
                    val app = SteamInstallManager.getApp() ?: run {
                        callback(null); return
                    }
                    if (!SteamInstallManager.isUpdateAvailable(this@ArlinuxActivity, app)) {
                        callback(null); return
                    }
                    SteamInstallManager.install(
                        this@ArlinuxActivity, app, SteamInstallCallback(this@ArlinuxActivity)
                    )
                }
                override fun selectInput(profile: HostedImeProfile) {
                    selectedInputMethod = profile
                    profile.save(preferences)
                }
                override fun selectInteractionMode(mode: InteractionMode) {
                    this@ArlinuxActivity.interactionMode = mode
                    touchscreen = mode.isDirectTouch
                    preferences.edit().putString("interactionMode", mode.name).apply()
                    desktopInput?.setInteractionMode(mode)
                }
                override fun selectDisplayType(displayType: String) {
                    preferences.edit().putString("displayType", displayType).apply()
                }
                override fun checkForUpdates() {
                    updateChecker?.checkNow { message -> Toast.makeText(this@ArlinuxActivity, message, Toast.LENGTH_LONG).show() }
                }
                override fun deleteInstance(instanceId: String, callback: (String?) -> Unit) {
                    var error: String? = null
                    val owner = this@ArlinuxActivity
                    // A false result from delete is reported as the instance still running. The
                    // list is refreshed either way.
                    if (!SandboxInstances.delete(owner, SandboxInstances.get(owner, instanceId))) {
                        error = "Instance is running"
                    }
                    refreshInstances()
                    callback(error)
                }
                override fun refreshSandboxApps() = this@ArlinuxActivity.refreshSandboxApps(exportInstanceId)
            }
        )
        setupView = setupUi!!.view
        root.addView(setupView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        glassesManager = ArGlassesManager(this,
            { runnable -> runOnUiThread(runnable) },
            object : ArGlassesListener {
                override fun onDevicesChanged(devices: List<ConnectedGlasses>) {
                    // The failure flag is reset only when the ordered list of connection ids
                    // changes, not on every device update.
                    if (glasses.map { it.connectionId } != devices.map { it.connectionId }) spatialFailed = false
                    glasses = devices; refreshDisplays(); updateOutputs()
                }
            }).also { it.scan() }
        updateChecker = AppUpdateChecker(this).also { it.checkOnStartup() }
        refreshInstances()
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
        wirelessOutput = WirelessDesktopOutput(
            this,
            { refreshDisplays() },
            ::updateOutputs,
            { message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show() },
        )
        // displayListener, glasses and spatialFailed are declared below, but property initializers
        // run at construction, before onCreate.
        displayManager!!.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
        refreshDisplays()
        checkChildProcessRestriction()
        refreshSandboxApps()
        maybeAutoStart(intent)
    }

    /**
     * Every add, remove or change triggers a full refresh, whichever display it concerns.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = refreshDisplays()
        override fun onDisplayRemoved(displayId: Int) = refreshDisplays()
        override fun onDisplayChanged(displayId: Int) = refreshDisplays()
    }

    private var glasses = emptyList<ConnectedGlasses>()
    private var spatialFailed = false

}
