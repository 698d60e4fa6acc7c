package io.nortevo.arlinux

import android.graphics.Point
import android.graphics.PointF
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import java.io.File
import java.io.IOException
import kotlin.math.max

class ArlinuxActivity : ComponentActivity(), SurfaceHolder.Callback {
    private lateinit var root: FrameLayout
    private lateinit var screen: FrameLayout
    private var surfaceView: SurfaceView? = null
    private var desktopInput: DesktopInputView? = null
    private val cursorLayer = DesktopCursorLayer { desktopInput?.invalidate() }
    private var controlPanel: DesktopControlPanel? = null
    private var controlRail: DesktopControlRail? = null
    private var controlWindow: DesktopChromeWindow? = null
    private var desktopBlackout: DesktopBlackout? = null
    private var controlGuide: DesktopControlGuide? = null
    private var desktopRemote: DesktopRemote? = null
    private var gamepadInput: GamepadInput? = null
    private var desktopControls: DesktopControls? = null
    internal var desktopStarted = false
    private var surfaceSessionStarted = false
    internal var touchscreen = false
    internal lateinit var interactionMode: InteractionMode
    private var remoteMode = false
    private var isOmarchyDesktop = false
    private var voiceOnExternalDisplay = false
    private val desktopTouches = DesktopTouchRouter { id, action, x, y -> nativeTouch(id, action, x, y) }
    private var packageManagerBridge: PackageManagerBridge? = null
    private var windowsRuntimeHost: WindowsRuntimeHost? = null
    private var steamStartup: SteamStartupScreen? = null
    private var guestAccessibility: GuestAccessibility? = null
    private var hostedHost: HostedAppHost? = null
    private var hostedIme: HostedImeController? = null
    private var nativeImeObservation: AutoCloseable? = null
    private lateinit var imeLayer: FrameLayout
    private lateinit var setupView: View
    private val dispatchedKeyboardKeys = mutableSetOf<Int>()
    private lateinit var selectedInputMethod: HostedImeProfile
    private var appliedInteractionMode: InteractionMode? = null

    private fun enterDesktop(distribution: String) {
        // Makes the method run once; a second call returns before any view or bridge is created
        // again.
        if (desktopStarted) return
        isOmarchyDesktop = distribution == "omarchy"
        desktopStarted = true
        // Gamepad input stays off while the window lacks focus or the Steam startup screen is
        // showing.
        gamepadInput?.enabled = hasWindowFocus() && steamStartup == null
        // A bridge that fails to start is logged and left null; the desktop still starts without
        // it.
        try {
            packageManagerBridge = PackageManagerBridge(this)
        } catch (error: IOException) {
            Log.e("Arlinux", "cannot start package manager bridge", error)
        }
        // Same as above: an IOException leaves windowsRuntimeHost null and startup continues.
        try {
            windowsRuntimeHost = WindowsRuntimeHost(this, getRunningTasks())
        } catch (error: IOException) {
            Log.e("Arlinux", "cannot start Bionic Windows host", error)
        }
        setupView.visibility = View.GONE
        configureDesktopViewport()
        val view = SurfaceView(this)
        view.holder.addCallback(this)
        // Index 0 puts the surface behind every child already in root, so the setup and overlay
        // views stay on top.
        root.addView(view, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        surfaceView = view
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
                if (hostedIme?.usesDesktopOverlay == true) {
                    desktopInput?.keyboardTouch(event)
                } else {
                    hostedIme?.sendDirectTouch(event)
                }
            }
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
                // The IME gets the raw desktop position, before scaling to view pixels.
                hostedIme?.desktopPointer(
                    (position shr 32).toInt(),
                    (position and 0xffff_ffffL).toInt(),
                    0,
                    -1
                )
                // Desktop pixels scale to the view: with a 1920-wide desktop and a 960-wide root,
                // x = 800 maps to root.left + 400. max(1, ...) avoids dividing by zero before the
                // desktop has a size.
                val size = desktopSize()
                return PointF(
                    root.left + (position shr 32).toInt().toFloat() * root.width / max(1, size.x),
                    root.top + (position and 0xffff_ffffL).toInt().toFloat() * root.height / max(1, size.y)
                )
            }
            override fun cursorImage(): IntArray = nativeCursorImage()
            override fun sendAxis(dx: Float, dy: Float) = nativeAxis(dx, dy)
            override fun sendTouch(id: Int, action: Int, x: Float, y: Float) {
                // Touch points are converted to desktop coordinates before routing.
                desktopTouches.dispatch(0, id, action, desktopX(x), desktopY(y))
            }
            override fun sendKey(evdev: Int, pressed: Boolean) =
                nativeKey(evdev, if (pressed) 1 else 0)
            override fun sendUnicode(codepoint: Int) = nativeUnicode(codepoint)
        })
        desktopInput = input
        input.cursorLayer = cursorLayer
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
        val activity = this
        val content = panel as View
        val chromeWindow = DesktopChromeWindow(activity, content, firstInputWindowId = 1002)
        chromeWindow.drawMouse = input::drawMouse
        input.phoneControls = chromeWindow
        chromeWindow.attach(
            screen, FrameLayout.LayoutParams(rail.railWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT)
        )
        controlWindow = chromeWindow
        // While the guide suppresses interaction, the chrome window, keyboard capture and gamepad
        // are switched off and the IME is marked covered. Focus returns to the input view when
        // suppression ends.
        controlGuide = DesktopControlGuide(activity, screen, content, rail, back = control, displayButton = controls.display, setInteractionSurfaceSuppressed = { suppressed ->
            controlWindow?.interactive = !suppressed
            hostedIme?.phoneCovered = suppressed || desktopBlackout?.active == true
            updateKeyboardCapture(!suppressed && desktopStarted && surfaceSessionStarted && hasWindowFocus() && steamStartup == null)
            gamepadInput?.enabled = !suppressed && hasWindowFocus() && desktopStarted && steamStartup == null
            if (!suppressed) desktopInput?.requestFocus()
        })

        // Runs again now that the input view and control window are attached.
        configureDesktopViewport()
        createHostedIme()
        guestAccessibility = GuestAccessibility(this)
        input.requestFocus()
        registerDesktopBackCallback()
        maybeShowControlGuide()
        // Keeps the Steam startup screen above the views added by this method.
        steamStartup?.bringToFront()
    }

    private fun createHostedIme() {
        // Closes any earlier observation so repeated calls never leave two observers registered.
        nativeImeObservation?.close()
        val controller = HostedImeController(
            activity = this,
            parent = imeLayer,
            input = desktopInput!!,
            sink = HostedImeTransport(File(filesDir, "runtime"), CompositorImeInput({ evdev, pressed -> nativeKey(evdev, if (pressed) 1 else 0) }, { nativeUnicode(it) }), object : HostedImeTransport.AndroidTarget {
                override fun prepare() {
                    hostedHost?.prepareIme()
                }
                override fun usesNativeSystemKeyboard(): Boolean =
                    hostedHost?.systemWindowFocused() == true
                override fun edit(operation: String, text: String?, arg1: Int, arg2: Int): Boolean? =
                    hostedHost?.editIme(operation, text.orEmpty(), arg1, arg2)
            }),
            inputMethod = selectedInputMethod,
            onVoiceRequested = {
                if (desktopStarted && !isFinishing) {
                    prepareVoiceInteraction(recordWhileHeld = false, external = voiceOnExternalDisplay)
                }
            },
            onInputDismissed = { event, focused ->
                val keyCode = EvdevKeys.evdev(event)
                if (canCaptureHardwareKeyboard() && (!focused || keyCode in dispatchedKeyboardKeys)) {
                    sendDesktopKey(event)
                }
            }
        )
        hostedIme = controller
        updateHostedImeMode()
        nativeImeObservation = SystemInputMethodService.observe(::onSystemInputMethodChanged, { editorId, imeAction, options ->
            val host = hostedHost
            // Editor options apply only to an editor that the hosted host reports as selected.
            if (host != null && host.systemEditorSelected(editorId)) {
                hostedIme?.configureEditor(imeAction, options)
            }
        })
        // The input method is marked active only when the hosted system window has focus and the
        // selected IME is installed.
        SystemDisplayConnection.setInputMethodActive(this, hostedHost?.systemWindowFocused() == true && selectedInputMethod.isInstalled(this))
        if (remoteMode) desktopRemote?.let { hostedIme?.remoteContainer = it.keyboard }
    }
}
