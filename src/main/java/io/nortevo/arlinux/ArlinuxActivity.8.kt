package io.nortevo.arlinux

import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

open class ArlinuxActivity : ComponentActivity(), SurfaceHolder.Callback {
    private lateinit var root: FrameLayout
    private lateinit var screen: FrameLayout
    private lateinit var imeLayer: FrameLayout
    private var desktopInput: DesktopInputView? = null
    private var desktopRemote: DesktopRemote? = null
    private var controlWindow: DesktopChromeWindow? = null
    private val macApps = MacAppsController(this)
    private val desktopTouches = DesktopTouchRouter { action, pointerId, x, y ->
        onDesktopTouch(action, pointerId, x, y)
    }

    private var hostedHost: HostedAppHost? = null
    private var desktopControls: DesktopControls? = null
    private var compositorControlsVisible = true
    private var remoteMode = false
    private var hostedIme: HostedImeController? = null

    private var desktopPanelControlInset = 0
    private var desktopRenderer: DesktopRenderer? = null
    private var flatOutput: DesktopOutput? = null
    private var spatialEnabled = false
    private var isOmarchyDesktop = false
    private var surfaceSessionStarted = false
    private var desktopStarted = false
    private var selectedDisplayId = Display.DEFAULT_DISPLAY
    private var resizingDesktop = false
    private var controlRail: DesktopControlRail? = null
    private var controlPanel: DesktopControlPanel? = null
    private var controlGuide: DesktopControlGuide? = null
    private var desktopBlackout: DesktopBlackout? = null
    private var displayManager: DisplayManager? = null

    fun setScreenRotated(rotated: Boolean) {
        // Throws IllegalStateException instead of rotating a spatial desktop that has started.
        check(!(desktopStarted && spatialEnabled)) { "Spatial desktop does not support screen rotation" }
        val previous = DesktopOrientation.rotated(this)
        if (previous == rotated || resizingDesktop) return
        // Saved before resizing so the failure path can write back the previous value.
        DesktopOrientation.save(this, rotated)
        refreshDisplays()
        val renderer = desktopRenderer
        if (renderer == null) {
            orientationController.apply(desktopOrientation())
            return
        }
        val size = configuredDesktopSize()
        // Touches in progress are cancelled first because their coordinates belong to the old
        // size.
        flatOutput?.cancelTouches()
        // This flag stays set until the completion runs, so further rotation requests return early
        // at the guard above. It is cleared even when the result is ignored.
        resizingDesktop = true
        renderer.resize(size.x, size.y).whenComplete { _, error ->
            runOnUiThread {
                resizingDesktop = false
                // Ignore results for a renderer that was replaced or an activity that is going away.
                if (desktopRenderer === renderer && !isFinishing && !isDestroyed) {
                    if (error == null) {
                        // Native code and the mac apps only learn the new size after the renderer
                        // has accepted it.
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

    private fun configureDesktopViewport() {
        val screenWidth = screen.width
        val screenHeight = screen.height
        // Before the first layout the sizes are zero, and the scale below would divide by them.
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
        // Example: a 1080x2400 screen and a 1920x1080 desktop give scale min(0.5625, 2.22)=0.5625,
        // so the view is 1080x608 (607.5 rounded up) with margins 0 and (2400-608)/2=896.
        val scale = min(
            screenWidth.toFloat() / desktop.x.toFloat(),
            screenHeight.toFloat() / desktop.y.toFloat()
        )
        // Keeps a size of at least one pixel for a very small scale.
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
        val panelOverlap = (desktopRight - protectedStart).coerceAtLeast(0)
        val desktopPanelInset = if (remoteMode || portrait) 0
        else ceil(panelOverlap.toDouble() * desktop.x / desktopWidth).toInt()
        nativeConfigureControls(
            desktopPanelInset,
            resources.configuration.locales[0].language == "zh"
        )
        // Hosted apps only get the inset when compositor controls are shown on an Omarchy desktop.
        desktopPanelControlInset =
            if (compositorControlsVisible && isOmarchyDesktop) desktopPanelInset else 0
        hostedHost?.setDesktopPanelControlInset(desktopPanelControlInset)
        root.layoutParams = params
        // In remote mode the IME layer keeps its own placement instead of following the desktop
        // bounds.
        if (!remoteMode) {
            imeLayer.layoutParams = FrameLayout.LayoutParams(root.layoutParams as FrameLayout.LayoutParams)
        }
    }

    private fun layoutDesktopControls(portrait: Boolean) {
        // Needs both the panel and the rail. Until they exist, nothing is laid out.
        controlPanel ?: return
        val rail = controlRail ?: return
        desktopControls?.layout(portrait)
        if (!remoteMode) {
            // Portrait puts a rail-high strip along the bottom. Landscape puts a rail-wide strip
            // on the right edge.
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

    private fun updateRemoteMode(enabled: Boolean) {
        if (remoteMode == enabled) return
        // Without a panel the mode is not flipped, so a later call tries again.
        val panel = controlPanel ?: return
        controlGuide?.hide()
        remoteMode = enabled
        desktopRenderer?.setPhoneVisible(!enabled)
        desktopInput?.invalidate()
        if (enabled) {
            // The phone turns into a remote for the desktop shown on the external display.
            desktopInput?.suspendInteraction()
            // The remote is built once and reused on every switch into remote mode.
            val remote = desktopRemote ?: DesktopRemote(
                this,
                ::showDesktopBlackout,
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
                { id, x, y ->
                    if (surfaceSessionStarted) {
                        val size = desktopSize()
                        // With a mouse connected, touches land at the current cursor position.
                        val target = if (desktopInput?.mouseAvailable == true) {
                            desktopInput?.normalizedPointer()
                        } else {
                            null
                        }
                        desktopTouches.dispatch(
                            0,
                            0,
                            id,
                            (target?.x ?: x) * (size.x - 1),
                            (target?.y ?: y) * (size.y - 1)
                        )
                    }
                }
            ).also { desktopRemote = it }
            // A reused remote may still be attached. Adding a view that already has a parent
            // throws.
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
            panel.setRemote(true)
            panel.visibility = if (compositorControlsVisible) View.VISIBLE else View.GONE
            // The remote's controls follow the panel's visibility.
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
            panel.setRemote(false)
            panel.visibility = if (compositorControlsVisible) View.VISIBLE else View.GONE
            // The view is detached but kept in desktopRemote for reuse.
            desktopRemote?.let(screen::removeView)
            root.visibility = View.VISIBLE
            desktopInput?.visibility = View.VISIBLE
            // Keep desktop input and the control panel above the other layers.
            desktopInput?.bringToFront()
            panel.bringToFront()
            desktopInput?.requestFocus()
        }
        controlWindow?.sync()
        updateRemoteTracking()
        // The layer reordering above could cover an active blackout, so it is brought back on top.
        if (desktopBlackout?.active == true) desktopBlackout?.bringToFront()
        Log.i("Arlinux", "Phone remote mode=$enabled")
    }

    private fun hasExternalDesktop(): Boolean {
        return selectedDisplayId != Display.DEFAULT_DISPLAY &&
            displayManager?.getDisplay(selectedDisplayId) != null
    }

    private fun updateRemoteTracking() {
        // Tracking runs only in remote mode while resumed and not blacked out. In every other
        // state it is stopped.
        if (remoteMode && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            desktopBlackout?.active != true) desktopRemote?.start() else desktopRemote?.stop()
    }

    private fun showDesktopBlackout() {
        // Blackout is only offered while an external display shows the desktop.
        if (!hasExternalDesktop()) return
        controlGuide?.hide()
        // Stop any interaction in progress before the phone is covered.
        desktopInput?.suspendInteraction()
        // Created once. The callback runs on each cover change and re-evaluates remote tracking.
        val covering = desktopBlackout ?: DesktopBlackout(this, screen) { active ->
            controlWindow?.setCovered(active)
            // The IME treats the phone as covered while the control guide is active, too.
            hostedIme?.setPhoneCovered(active || controlGuide?.active == true)
            updateRemoteTracking()
            desktopInput?.setPhoneBlackout(active)
        }.also { desktopBlackout = it }
        covering.show()
    }

}
