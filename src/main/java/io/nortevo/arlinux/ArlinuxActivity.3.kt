package io.nortevo.arlinux

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Display
import android.view.SurfaceHolder
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.nortevo.arctrl.miracast.MiracastWifiDirect
import com.nortevo.arglass.ConnectedGlasses
import com.nortevo.arglass.GlassesCapability
import io.nortevo.arlinux.usbdisplay.UsbDirectDesktop
import io.nortevo.arlinux.usbdisplay.UsbScreens
import java.util.concurrent.Executor

open class ArlinuxActivity : ComponentActivity(), SurfaceHolder.Callback {
    private var desktopStarted = false
    private var exportInstanceId: String? = null
    private var surfaceSessionStarted = false
    private var setupUi: SetupScreenController? = null
    private var setupRunning = false
    private var glasses: List<ConnectedGlasses> = emptyList()
    private var spatialEnabled = false
    private var spatialFailed = false
    private var hostedIme: HostedImeController? = null
    private var spatialPermissionPending = false
    private var surfaceAttached = false
    private var usbDirect: UsbDirectDesktop? = null
    private var usbScreens: UsbScreens? = null
    private var displayManager: DisplayManager? = null
    private var desktopRenderer: DesktopRenderer? = null
    private var wirelessOutput: WirelessDesktopOutput? = null
    private var gamepadInput: GamepadInput? = null
    private var classicCapture: ClassicCapture? = null
    /**
     * Touches that map into the wireless desktop area are resent with the mapped coordinates. All
     * other touches, and every touch while the content is hidden, go to the renderer unchanged.
     * They are dropped only when there is no renderer.
     */
    private val desktopTouches = DesktopTouchRouter { id, state, x, y ->
        val desktop = desktopRenderer
        if (desktop != null && desktop.contentVisible) {
            val wireless = desktop.wirelessDesktopPoint(x, y)
            if (wireless != null) {
                sendTouch(2, id, state, wireless.x, wireless.y, 1f, 0f, 0f)
            } else {
                desktop.externalTouch(id, state, x, y)
            }
        } else {
            desktop?.externalTouch(id, state, x, y)
        }
    }
    private var updateChecker: AppUpdateChecker? = null

    /** True when the wireless output's orientation differs from the desktop's. */
    private fun wirelessOutputRotated(): Boolean {
        val output = wirelessOutput?.output ?: return false
        // Portrait-ness of the output is compared with the desktop's rotation. For example, a
        // 1080x1920 output (portrait) against an unrotated desktop gives true, so its points need
        // rotating.
        return (output.width < output.height) != DesktopOrientation.rotated(this)
    }

    private fun createWirelessInput(): DesktopWirelessInput = DesktopWirelessInput(
        points = { x, y, anchorAbsolute ->
            val output = wirelessOutput?.output
            val desktop = desktopRenderer
            if (output == null || desktop == null || !desktop.contentVisible) {
                // No point is returned while there is no output or the desktop content is hidden,
                // so the input is not mapped.
                null
            } else {
                desktop.externalDesktopPoint(
                    output.width, output.height, wirelessOutputRotated(), x, y, anchorAbsolute,
                )
            }
        },
        flushPointer = ::flushDesktopPointer,
        absolutePointer = ::sendAbsoluteDesktopPointer,
        mouseMove = { relativeX, relativeY -> sendRelativeDesktopPointer(relativeX, relativeY, 0, -1) },
        mouseButton = { button, state -> sendRelativeDesktopPointer(0f, 0f, button, state) },
        wheel = ::sendWheel,
        touches = { id, state, x, y ->
            desktopTouches.dispatch(2, id, state, x, y)
        },
        touchCancel = { desktopTouches.cancel(2) },
        text = ::sendDesktopText,
        key = ::sendKey,
        gamepadConnection = { id, connected -> gamepadInput?.remoteConnection(id, connected) },
        gamepadState = { id, action, axes -> gamepadInput?.remoteState(id, action, axes) },
        available = { desktopStarted && surfaceSessionStarted && surfaceAttached },
    )

    private fun refreshInstances() {
        val ids = DistributionInstances.list(this)
        val names = ids.associateWith { DistributionInstances.displayName(this, it) }
        // Selection order: the stored active id if it is still installed, then the first "yibu-"
        // instance, then the first instance. With no instances at all the result is an empty
        // string.
        val selected = DistributionInstances.activeId(this)?.takeIf { it in ids }
            ?: ids.firstOrNull { it.startsWith("yibu-") }
            ?: ids.firstOrNull().orEmpty()
        // Callers must have created setupUi first; this throws if it is null.
        setupUi!!.setInstances(ids, names, selected)
        setupUi!!.updateReinstallableInstances(
            ids
                .filter { DistributionInstances.canReinstall(this, it) }
                .toSet(),
        )
        updateStartButton()
    }

    /**
     * Spatial mode needs exactly one pair of glasses, and that pair must report an IMU. Two
     * connected pairs give false even if both have one.
     */
    private fun hasSpatialGlasses(): Boolean =
        glasses.size == 1 && glasses.single().model.capabilities.contains(GlassesCapability.IMU)

    /** Lists the displays the desktop can be started on and the pending USB permissions. */
    private fun refreshDisplays() {
        val ui = setupUi ?: return
        val manager = displayManager ?: return
        val spatialCapable = hasSpatialGlasses()
        // Displays driven by UsbScreens stay listed even when they report STATE_OFF.
        val usbController = usbScreens?.displayIds ?: emptySet<Int>()
        val usable = buildList {
            add(
                SetupScreenController.DisplayOption(
                    Display.DEFAULT_DISPLAY,
                    getString(R.string.internal_display),
                    getString(R.string.internal_display_detail),
                    enabled = true,
                ),
            )
            // The USB direct option uses the fixed id -2, not a DisplayManager id, and is shown
            // only while available.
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
                // Only Moonlight targets expose a receiver size. Other targets get the generic
                // wireless detail and no size.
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
                // On API levels below 31 (Android 12), external displays are still listed but
                // disabled, with an explanation.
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
                            display.flags and Display.FLAG_PRIVATE == 0,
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance being exported must survive recreation while the document picker is open,
        // since the result arrives later.
        exportInstanceId = savedInstanceState?.getString("export_instance_id")
        displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Output callbacks are delivered on the UI thread.
        val uiThread = Executor { runOnUiThread(it) }
        // Every USB and wireless callback below is posted to the UI thread, so it may touch views
        // and activity state directly.
        usbDirect = UsbDirectDesktop(
            context = this,
            executor = uiThread,
            directChanged = {
                refreshDisplays()
                updateOutputs()
            },
            directError = { error ->
                Log.e("Arlinux", "USB display: $error")
                if (desktopStarted) Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                else setupUi?.setStatus(error)
            },
            permissionChanged = { refreshDisplays(); updateOutputs() },
            detached = {
                if (desktopStarted) Toast.makeText(this, R.string.usb_direct_disconnected, Toast.LENGTH_LONG).show()
            },
        )
        usbScreens = UsbScreens(
            context = this,
            executor = uiThread,
            changed = { refreshDisplays(); updateOutputs() },
        )
        wirelessOutput = WirelessDesktopOutput(
            context = this,
            executor = uiThread,
            input = createWirelessInput(),
            disconnected = { message ->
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
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("export_instance_id", exportInstanceId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The update checker claims its own request codes before the export and import cases are
        // checked.
        if (updateChecker?.onActivityResult(requestCode) == true) return
        when (requestCode) {
            RESULT_EXPORT_INSTANCE -> {
                val id = exportInstanceId
                // The id is cleared even on cancel, so a later result cannot export a stale
                // instance.
                exportInstanceId = null
                val uri = data?.data
                if (resultCode == RESULT_OK && uri != null && id != null) exportInstance(id, uri)
            }

            RESULT_IMPORT_INSTANCE -> {
                if (resultCode == RESULT_OK) data?.data?.let(::importBundle)
            }
        }
    }

    private fun openAppPermissionSettings() {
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
        if (requestCode == MIRACAST_PERMISSION_REQUEST) {
            if (MiracastWifiDirect.isAllowed(this)) {
                // Any scan in progress is paused first, and a fresh scan runs only while setup is
                // idle and no desktop is running. The display list is refreshed either way.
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
            // The pending flag clears on any outcome. The result is acted on only if the desktop
            // is still running with spatial enabled.
            spatialPermissionPending = false
            if (desktopStarted && spatialEnabled) {
                // Every permission must be granted; an empty result counts as a denial.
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
        if (requestCode == CLASSIC_AUDIO_PERMISSION_REQUEST ||
            requestCode == CLASSIC_VIDEO_PERMISSION_REQUEST
        ) {
            // Only the first result is checked; an empty array counts as a denial.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            classicCapture?.permissionResult(requestCode, granted)
        }
        if (requestCode == HOSTED_IME_AUDIO_PERMISSION_REQUEST) {
            hostedIme?.onMicrophonePermissionResult(
                grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED,
            )
        }
    }

    /**
     * Permission codes and activity result codes share the request-code space, so every value here
     * must stay distinct.
     */
    companion object {
        private const val SPATIAL_CAMERA_PERMISSION_REQUEST = 426
        private const val HOSTED_IME_AUDIO_PERMISSION_REQUEST = 7312
        private const val CLASSIC_AUDIO_PERMISSION_REQUEST = 6120
        private const val CLASSIC_VIDEO_PERMISSION_REQUEST = 6121
        private const val MIRACAST_PERMISSION_REQUEST = 4812
        private const val RESULT_EXPORT_INSTANCE = 424
        private const val RESULT_IMPORT_INSTANCE = 421
    }
}
