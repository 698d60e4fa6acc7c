package io.nortevo.arlinux

import android.graphics.Point
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Surface
import android.view.SurfaceHolder
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import io.nortevo.arlinux.usbdisplay.UsbDirectDesktop
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class ArlinuxActivity : ComponentActivity(), SurfaceHolder.Callback {

    private lateinit var screen: FrameLayout
    private var desktopRenderer: DesktopRenderer? = null
    private var desktopInput: DesktopInputView? = null
    private var desktopRemote: DesktopRemote? = null
    private var classicCapture: ClassicCapture? = null
    private var displayManager: DisplayManager? = null
    private var usbDirect: UsbDirectDesktop? = null
    private var wirelessOutput: WirelessDesktopOutput? = null
    private var selectedDisplayId = 0
    internal var touchscreen = false
    internal lateinit var interactionMode: InteractionMode
    private var appliedInteractionMode: InteractionMode? = null
    private lateinit var selectedInputMethod: HostedImeProfile
    private var gamepadInput: GamepadInput? = null
    private var hostedIme: HostedImeController? = null
    private var hostedHost: HostedAppHost? = null
    internal var setupUi: SetupScreenController? = null
    private var spatialEnabled = false
    private var spatialScreen: SpatialScreen? = null
    private lateinit var spatialSettings: SpatialScreenSettings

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
                    selectedDisplayId != 0 &&
                    displayManager?.getDisplay(selectedDisplayId) != null
            } ?: false,
        )
    }
    /**
     * Bit i of each mask stands for OVERLAY_KEYS[i].
     */
    private var overlayNavigationKeys = 0
    private var physicalNavigationKeys = 0
    private var overlayAwaitNeutral = false
    private var settingsNavigation = false

    private fun applyInteractionMode(mode: InteractionMode) {
        val input = desktopInput ?: return
        // Reapplying the current mode is a no-op, so the overlay is not rebuilt.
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
        // Recorded last, so a throw from any earlier step lets the same mode be applied again.
        appliedInteractionMode = mode
    }

    private fun overlayState(buttons: Int, axes: IntArray) {
        if (overlayAwaitNeutral) {
            // Buttons must all be up, and each axis must be within 8_192 of centre, before overlay
            // input resumes.
            if (buttons != 0 || axes.any { abs(it) >= 8_192 }) return
            overlayAwaitNeutral = false
        }
        if (settingsNavigation) {
            // While settings navigation is active, the virtual pad is held at rest with no buttons
            // and eight centred axes. Overlay presses only drive navigation keys.
            gamepadInput!!.virtualState(0, IntArray(8))
            updateNavigationKeys(navigationKeys(buttons, axes), physicalNavigationKeys)
        } else {
            gamepadInput!!.virtualState(buttons, axes)
        }
    }

    private fun updateNavigationKeys(overlay: Int, physical: Int) {
        val old = overlayNavigationKeys or physicalNavigationKeys
        val current = overlay or physical
        repeat(OVERLAY_KEYS.size) { index ->
            if (old xor current shr index and 1 != 0) {
                // Sends 1 when the combined overlay and physical bit is now set and 0 when it was
                // cleared. A key held from both sources stays down until both release it.
                nativeKey(OVERLAY_KEYS[index], current ushr index and 1)
            }
        }
        overlayNavigationKeys = overlay
        physicalNavigationKeys = physical
    }

    private fun setSettingsNavigation(active: Boolean) {
        if (settingsNavigation == active) return
        // Every held navigation key is released, and the overlay must return to neutral before it
        // counts again. This stops a press that toggled the mode from leaking into the new mode.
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
        // A navigation request must carry no other key. The empty object then skips every setting
        // and the preference write, but the full status is still returned.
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
        val nextSpeed = if (values.has("pointerSpeed")) {
            values.getInt("pointerSpeed")
        } else {
            currentSpeed
        }
        if (values.has("pointerSpeed")) {
            PointerSpeed.save(this, nextSpeed)
            // Stored as a percentage, so 150 becomes a factor of 1.5f.
            desktopInput?.setPointerSpeed(nextSpeed / 100f)
            desktopRemote?.setPointerSpeed(nextSpeed / 100f)
        }
        if (values.has("cameraBackground")) {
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
        // interactionMode wins over touchscreen when both are present.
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
        // Runs before the fields below are assigned, so a throw, for example GAMEPAD without a
        // bridge, leaves interactionMode as it was. Pointer speed, camera and rotation changes
        // above have already taken effect by then.
        applyInteractionMode(mode)
        val inputChanged = input != selectedInputMethod
        val modeChanged = mode != interactionMode
        interactionMode = mode
        touchscreen = mode.isDirectTouch
        selectedInputMethod = input
        if (values.length() > 0) {
            getSharedPreferences("arlinux_settings", MODE_PRIVATE).edit()
                .putBoolean("touchscreen", touchscreen)
                .putString("interactionMode", interactionMode.name)
                .apply {
                    if (values.has("inputMethod")) {
                        // The user-selected flag is set only when the request names an input
                        // method.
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
        // A changed profile closes the controller and builds a new one rather than reconfiguring
        // it.
        if (inputChanged && hostedIme != null) {
            val installer = hostedIme!!
            installer.close()
            createHostedIme()
        }
        // Hosted apps are told only of real changes. Rotation, camera and recording requests never
        // trigger this.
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
     * The renderer's live size takes priority over the configured one.
     */
    internal fun desktopSize(): Point =
        desktopRenderer?.let {
            Point(it.width, it.height)
        } ?: configuredDesktopSize()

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
                // A 90 or 270 degree rotation swaps the axes, so a 1920x1080 mode reports
                // 1080x1920.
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

    // Screen orientation values: 7 sensor portrait, 10 full sensor, 6 sensor landscape.
    private fun desktopOrientation(
        displayId: Int = if (hasExternalDesktop()) selectedDisplayId else 0,
        spatial: Boolean = spatialEnabled,
    ): Int {
        // Rotation forces sensor portrait on every display, but only outside spatial mode.
        if (!spatial && DesktopOrientation.rotated(this)) return 7
        return if (displayId != 0) 10 else 6
    }
}
