package io.nortevo.arlinux

import android.app.AlertDialog
import android.content.Intent
import android.hardware.display.DisplayManager
import android.provider.Settings
import android.util.Log
import android.view.Display
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.nortevo.arctrl.PrimaryDisplayRefresh
import com.nortevo.arglass.ArGlassesManager
import com.nortevo.arglass.ConnectedGlasses
import io.nortevo.arlinux.usbdisplay.UsbDirectDesktop
import io.nortevo.arlinux.usbdisplay.UsbScreens
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import kotlin.math.roundToInt

class ArlinuxActivity : ComponentActivity(), SurfaceHolder.Callback {
    private lateinit var root: FrameLayout

    private var desktopRenderer: DesktopRenderer? = null

    private var desktopInput: DesktopInputView? = null

    private var surfaceView: SurfaceView? = null

    private var desktopBlackout: DesktopBlackout? = null

    internal var desktopStarted = false

    private var preferredDisplay: String? = null

    private var selectedDisplayId = Display.DEFAULT_DISPLAY

    private var displayManager: DisplayManager? = null

    private var hostedHost: HostedAppHost? = null

    private var flatOutput: DesktopOutput? = null
    private var flatOutputRoute: FlatOutputRoute? = null
    private var flatPrimaryRefresh: PrimaryDisplayRefresh? = null
    private var usbDirect: UsbDirectDesktop? = null
    internal var usbScreens: UsbScreens? = null
    private var wirelessOutput: WirelessDesktopOutput? = null

    private var glassesManager: ArGlassesManager? = null
    private var spatialEnabled = false
    private var spatialScreen: SpatialScreen? = null
    private var spatialCleanup: CompletableFuture<Void>? = null
    private var spatialClosing = false
    private var spatialPermissionPending = false
    private var spatialFailed = false
    private var spatialSettings = SpatialScreenSettings()
    private var glasses: List<ConnectedGlasses> = emptyList()
    private var spatialConnectionId: String? = null

    private class FlatOutputRoute(val physicalId: Int) {
        var displayId = physicalId
        var service: ISystemDisplayService? = null
    }

    /**
     * Maps a view x into desktop pixels, clamped to 0..width-1. For example, with root.left 0,
     * root.width 1080 and a desktop 1920 wide, 540 maps to 960. max(1, ...) keeps a zero width
     * before layout from dividing by zero.
     */
    private fun desktopX(value: Float): Float {
        return ((value - root.left) * desktopSize().x / max(1, root.width).toFloat())
            .coerceIn(0f, (desktopSize().x - 1).toFloat())
    }

    private fun desktopY(value: Float): Float {
        return ((value - root.top) * desktopSize().y / max(1, root.height).toFloat())
            .coerceIn(0f, (desktopSize().y - 1).toFloat())
    }

    private fun updateOutputs() {
        // Spatial mode and the default display both leave no flat external display.
        val display = if (spatialEnabled) {
            null
        } else if (selectedDisplayId == Display.DEFAULT_DISPLAY) {
            null
        } else {
            // If the id no longer resolves, it falls back to a display with the preferred name.
            // singleOrNull yields null when there is no match or more than one.
            displayManager?.getDisplay(selectedDisplayId)
                ?: displayManager?.displays?.singleOrNull { it.name == preferredDisplay }
        }
        // Keeps the id of a display found by name, so later lookups by id succeed.
        if (display != null) selectedDisplayId = display.displayId
        if (!hasExternalDesktop()) desktopBlackout?.hide()
        updateHostedImeMode()
        if (desktopStarted) {
            orientationController.apply(desktopOrientation())
            configureDesktopViewport()
        }
        // Orientation and viewport are applied above even when there is no renderer yet.
        val renderer = desktopRenderer ?: return
        if (isFinishing || isDestroyed) return
        if (spatialEnabled) {
            // Any existing screen is torn down unless exactly one pair of glasses is present with
            // the same connection. This method runs again on the UI thread once closing finishes.
            if (glasses.size != 1 ||
                (spatialScreen != null && spatialConnectionId != glasses.single().connectionId)) {
                spatialScreen?.let { screen ->
                    spatialScreen = null
                    // While the close is pending, the guard below blocks a new screen from being
                    // created.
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
            // After a failure no new screen is started until spatialFailed is cleared.
            if (spatialScreen != null || spatialClosing || spatialFailed) return
            val permissions = glassesManager?.missingRuntimePermissions(glasses.single())
                ?: emptyList<String>()
            if (permissions.isNotEmpty()) {
                // Asks only once while a request is outstanding, since each call would otherwise
                // raise another prompt.
                if (!spatialPermissionPending) {
                    spatialPermissionPending = true
                    // Request code for the glasses' runtime permissions
                    requestPermissions(permissions.toTypedArray(), 426)
                }
                return
            }
            // lateinit lets the callbacks compare against this instance. Callbacks from a screen
            // that has since been replaced or dropped are ignored.
            lateinit var next: SpatialScreen
            next = SpatialScreen(
                context = this,
                displayId = selectedDisplayId,
                settings = spatialSettings,
                renderer = renderer,
                targetSurface = checkNotNull(surfaceView).holder.surface,
                onDisplay = { id ->
                    if (spatialScreen === next) {
                        selectedDisplayId = id
                        updateOutputs()
                    }
                },
                onRefreshRateMismatch = { desktopHz, screenHz ->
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
                onFixedSettingsNeedReboot = {
                    if (spatialScreen === next) hostedHost?.settingsChanged()
                },
                onFailure = { reason ->
                    if (spatialScreen === next) {
                        spatialScreen = null
                        // Stays false when no glasses are connected, so a later connection is not
                        // blocked.
                        spatialFailed = glasses.isNotEmpty()
                        SpatialDiagnostics.showFailure(this, reason)
                    }
                },
            )
            // Both assignments must happen before start, because callbacks check spatialScreen ===
            // next.
            spatialScreen = next
            spatialConnectionId = glasses.single().connectionId
            next.start(glasses.single())
            return
        } else {
            usbScreens?.select(selectedDisplayId)
            if (WirelessDesktopOutput.isWireless(selectedDisplayId)) {
                val output = wirelessOutput?.output
                if (output == null) {
                    renderer.setExternal(null, 0, 0)
                } else {
                    renderer.setExternal(
                        output.surface,
                        output.width,
                        output.height,
                        wirelessOutputRotated()) { message ->
                        runOnUiThread {
                            // The identity check ignores failures reported by an output that has
                            // already been replaced.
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
            // selectedDisplayId -2 selects the USB direct sender rather than a system display.
            if (selectedDisplayId == -2) {
                val sender = usbDirect?.output
                if (sender == null) {
                    renderer.setExternal(null, 0, 0)
                } else {
                    val mode = sender.mode
                    // The output is portrait when width < height. The rotated flag is true when
                    // that differs from the activity's rotation.
                    val natural = mode.width < mode.height
                    renderer.setExternal(sender.surface, mode.width, mode.height,
                        natural != DesktopOrientation.rotated(this)) { message ->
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
                updateDesktopRefreshRate()
                return
            }
            // The primary refresh matcher exists only while a flat external display is selected.
            // It is created once, when the surface is valid, and then reused.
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
            val flatRoute = display?.let { resolveFlatOutput(it.displayId) }
            // A stale route must not outlive its display.
            if (display == null) flatOutputRoute = null
            val outputDisplay = flatRoute?.let { route ->
                displayManager?.getDisplay(route.displayId)
            } ?: display
            // The output is rebuilt only when the target display id changes; otherwise only its
            // orientation is refreshed. The renderer is detached first so it does not draw into a
            // dismissed output.
            if (flatOutput?.display?.displayId != outputDisplay?.displayId) {
                flatOutput?.dismiss()
                flatOutput = null
                renderer.setExternal(null, 0, 0)
                if (outputDisplay != null) {
                    try {
                        val output = DesktopOutput(
                            this, outputDisplay, renderer, externalControlActions,
                            hasExternalDesktop = { hasExternalDesktop() },
                            showToolbar = { showControls() },
                            input = checkNotNull(desktopInput),
                            onKeyEvent = ::dispatchKeyEvent,
                            convertMotionForDesktop = { ev -> desktopInput!!.convertMotionEvent(ev) },
                            onC0Gesture = { setDesktopMode() },
                            onNativeSizeChanged = { nativeWidth, nativeHeight, scaleX, scaleY ->
                                if (desktopSize().x != nativeWidth || desktopSize().y != nativeHeight) {
                                    renderer.setExternal(
                                        flatOutput!!.surface,
                                        nativeWidth,
                                        nativeHeight,
                                        flatOutput!!.rotated) { updateOutputs() }
                                    // Once the desktop has started, input follows the desktop
                                    // viewport. Before that, it takes the native size and scale.
                                    if (desktopStarted) {
                                        desktopInput!!.setViewport(desktopSize().x, desktopSize().y)
                                    } else {
                                        desktopInput!!.setExternal(nativeWidth, nativeHeight, scaleX, scaleY)
                                    }
                                }
                            },
                        )
                        output.show {
                            // The route is recorded only once the output has been shown.
                            val route = flatRoute ?: return@show
                            flatOutputRoute = route
                        }
                        output.updateControlsVisibility()
                        flatOutput = output
                    } catch (error: RuntimeException) {
                        // flatOutput stays null, so the next call sees a changed id and tries
                        // again.
                        Log.e("Arlinux", "External output unavailable", error)
                    }
                }
            } else {
                flatOutput?.updateOrientation()
            }
        }
    }

}
