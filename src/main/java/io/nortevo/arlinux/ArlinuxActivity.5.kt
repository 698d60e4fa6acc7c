package io.nortevo.arlinux

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.display.DisplayManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.Display
import android.view.SurfaceHolder
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.ComponentActivity

import io.nortevo.arlinux.usbdisplay.UsbDirectDesktop
import io.nortevo.arlinux.usbdisplay.UsbScreens

open class ArlinuxActivity : ComponentActivity(), SurfaceHolder.Callback {
    private lateinit var root: FrameLayout
    private lateinit var screen: FrameLayout
    internal var setupRunning = false
    internal var desktopStarted = false
    private var autoStartRequested = false
    internal var usbScreens: UsbScreens? = null
    internal var setupUi: SetupScreenController? = null
    private var steamStartup: SteamStartupScreen? = null
    private var usbDirect: UsbDirectDesktop? = null
    private var wirelessOutput: WirelessDesktopOutput? = null
    private var displayManager: DisplayManager? = null
    private var shizukuAccess: ShizukuAccess? = null
    private var spatialSettings: SpatialScreenSettings? = null
    private var selectedInputMethod: HostedImeProfile? = null
    private var selectedDisplayId: Int = Display.DEFAULT_DISPLAY
    private var spatialEnabled = false
    private var launchSteamEntry = false
    private var preferredDisplay: String? = null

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

    private fun maybeAutoStart(intent: Intent?) {
        // The selection activity only saves requests; if it consumed one here it would save it
        // again and relaunch in a loop.
        if (this is InstanceSelectionActivity || desktopStarted || setupRunning) return
        val request = try {
            // A null result means no request was saved, so nothing starts and no status is shown.
            DesktopLaunchRequest.take(this) ?: return
        } catch (error: Exception) {
            Log.e("Arlinux", "Cannot read desktop launch request", error)
            setupUi?.setStatus(getString(R.string.setup_failed, error.message))
            return
        }
        // The saved wireless target is passed in so the lookup in onStartClicked does not depend
        // on this activity's scanned targets.
        onStartClicked(request.instance, request.compositor, request.inputMethod, request.display, request.steam, request.spatial, request.spatialSettings, wirelessSink = request.wireless)
    }

    private fun maybeStartAutomatically() {
        if (!autoStartRequested || setupRunning || desktopStarted) return
        autoStartRequested = false
        root.post { checkNotNull(setupUi).startSelected() }
    }

    private fun onStartClicked(
        selection: String, compositor: String, inputMethod: HostedImeProfile,
        displayId: Int, steam: Boolean, spatial: Boolean,
        spatialSettings: SpatialScreenSettings = SpatialScreenSettings.load(this),
        shizukuChecked: Boolean = false, spatialDesktopConfirmed: Boolean = false,
        wirelessSink: WirelessDesktopTarget? = null,
    ) {
        // Every retry path below (dialog, Shizuku callback, USB connect) calls back into this
        // method, so this guard runs again on each pass and blocks a second setup while one is in
        // progress.
        if (setupRunning || desktopStarted) return
        // Display id -2 selects the direct USB output
        val stopsAfterSetup = displayId == -2
        val wirelessDisplay = WirelessDesktopOutput.isWireless(displayId)
        val wirelessTarget = wirelessSink ?: wirelessOutput?.targets?.get(displayId)
        if (wirelessDisplay && wirelessTarget == null) {
            setupUi?.setStatus(getString(R.string.wireless_output_disconnected)); return
        }
        // An external display here is one that is neither the default display, the direct USB
        // output nor a wireless output.
        val usesExternalDisplay = !stopsAfterSetup && displayId != Display.DEFAULT_DISPLAY && !wirelessDisplay
        if (this is InstanceSelectionActivity) {
            try {
                DesktopLaunchRequest(
                    selection, compositor, inputMethod, displayId, steam, spatial,
                    spatialSettings, wirelessTarget
                ).save(this)
                // A failure here or in save returns before setupRunning is set, so the start
                // button stays usable.
                usbScreens?.retainForDesktop(displayId)
            } catch (error: Exception) {
                Log.e("Arlinux", "Cannot save desktop launch request", error)
                setupUi?.setStatus(getString(R.string.setup_failed, error.message))
                return
            }
            // Set before the asynchronous close so no second start can begin while this activity
            // relaunches itself in a cleared task.
            setupRunning = true
            checkNotNull(setupUi).setBusy(true)
            closeDesktopResources().whenComplete { _, _ -> runOnUiThread {
                startActivity(Intent(this, ArlinuxActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            } }
            return
        }
        // The positive button reruns with spatialDesktopConfirmed true but keeps shizukuChecked,
        // so the Shizuku step still runs afterwards.
        if (spatial && !spatialDesktopConfirmed) {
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
        if (!shizukuChecked) {
            (shizukuAccess ?: ShizukuAccess(this).also { shizukuAccess = it }).beforeDesktop(
                permissionNeeded = !spatial && usesExternalDisplay
            ) {
                // The callback can arrive after the activity has finished, so the rerun is skipped
                // then.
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
        // This check runs only after the Shizuku step has completed.
        if (spatial && (displayId == Display.DEFAULT_DISPLAY || !hasSpatialGlasses())) {
            checkNotNull(setupUi).setStatus(
                getString(
                    R.string.spatial_start_failed,
                    "Select the supported glasses output"
                )
            )
            return
        }
        if (stopsAfterSetup && usbDirect?.output == null) {
            // Without a USB direct object the start ends silently, with no status message.
            val direct = usbDirect ?: return
            setupRunning = true
            setupUi?.setBusy(true)
            setupUi?.setStatus(getString(R.string.usb_direct_connecting))
            direct.connect { result ->
                if (isFinishing || isDestroyed) return@connect
                // Cleared before rerunning, because the guard at the top returns while
                // setupRunning is true. On the second pass output is set, so this block is
                // skipped.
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
            // Below API 31 (S), external displays are always reported as missing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                displayManager!!.getDisplay(displayId) == null) {
                checkNotNull(setupUi).setStatus(getString(R.string.external_display_missing))
                refreshDisplays(); return
            }
        }
        getOrientationController().apply(desktopOrientation(displayId, spatial))
        launchSteamEntry = steam && SteamEntry.installed(this, selection)
        if (launchSteamEntry) {
            steamStartup = SteamStartupScreen(this, screen, ::steamStartupCallback)
        }
        selectedInputMethod = inputMethod
        selectedDisplayId = displayId
        setupRunning = true
        this.spatialSettings = spatialSettings
        spatialEnabled = spatial; preferredDisplay = if (usesExternalDisplay) displayManager?.getDisplay(displayId)?.name else null
        checkNotNull(setupUi).setBusy(true)
        checkNotNull(setupUi).setStatus(getString(R.string.preparing))
        updateStartButton()
        // Scanning is paused during setup; onStartFailed resumes it with scan().
        wirelessOutput?.pauseScan()

        // Setup runs off the UI thread; every UI change goes through runOnUiThread.
        Thread {
            try {
                val requestedStyle = DesktopStyle.fromSelection(selection)
                // A built-in style creates a new instance; any other selection is used as an
                // existing instance.
                val instance = if (requestedStyle == null) selection else
                    DistributionInstances.createBuiltin(this, requestedStyle)
                DistributionInstances.activate(this, instance, compositor)

                // Read after activate so it reflects the instance just activated.
                val distributionId = DistributionInstances.activeDistributionId(this)
                RootfsSetup.run(this) { status ->
                    runOnUiThread {
                        if (!isFinishing) checkNotNull(setupUi).setStatus(status)
                    }
                }
                runOnUiThread {
                    // The activity may have been closed while setup ran in the background.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    fun ready() {
                        enterDesktop(distributionId)
                        ShizukuAccess.prepare(this)
                    }
                    if (wirelessTarget == null) {
                        ready(); return@runOnUiThread
                    }
                    setupUi?.setStatus(getString(R.string.wireless_output_connecting, wirelessTarget.name))
                    try {
                        checkNotNull(wirelessOutput).connect(wirelessTarget) { result ->
                            result.fold({
                                if (!isFinishing && !isDestroyed) ready()
                            }, { error -> onStartFailed(stopsAfterSetup, error) })
                        }
                    } catch (error: RuntimeException) {
                        onStartFailed(stopsAfterSetup, error)
                    }
                }
            } catch (error: Throwable) {
                runOnUiThread { onStartFailed(stopsAfterSetup, error) }
            }
        }.apply { name = "arlinux-setup"; start() }
    }

    private fun onStartFailed(
        stopsAfterSetup: Boolean,
        error: Throwable,
    ) {
        // State and output cleanup run even when the activity is finishing; only the UI updates
        // below are skipped.
        Log.e("Arlinux", "setup failed", error); setupRunning = false
        if (stopsAfterSetup) usbDirect?.disconnect()
        wirelessOutput?.disconnect()
        getOrientationController().apply(ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
        endSteamStartup(); if (isFinishing || isDestroyed) return
        wirelessOutput?.scan(); refreshInstances(); checkNotNull(setupUi).setBusy(false)
        checkNotNull(setupUi).setStatus(getString(R.string.setup_failed, error.message))
        updateStartButton()
    }

}
