package io.nortevo.arlinux

import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import io.nortevo.arlinux.usbdisplay.UsbDirectDesktop

class ArlinuxActivity : ComponentActivity(), SurfaceHolder.Callback {
  companion object {
    private const val BACK_FINISH_INTERVAL_MS = 2000L

    init {
      System.loadLibrary("arlinuxjni")
    }

    external fun nativeToggleFullscreen(): Boolean
    external fun nativeFullscreen(): Boolean
  }

  private var gamepadInput: GamepadInput? = null
  /**
   * Keys whose DOWN was taken as a shortcut. Each stays here until its UP, so repeats and the
   * release never reach the guest.
   */
  private val shortcutKeys = LinkedHashSet<Long>()
  private val desktopTouches = DesktopTouchRouter { action, pointerId, x, y ->
    guestAccessibility?.injectTouch(action, pointerId, x, y)
  }
  private var desktopStarted = false
  private var surfaceSessionStarted = false
  private var desktopFullscreen = false
  private var controlGuide: DesktopControlGuide? = null
  private var steamStartup: SteamStartupScreen? = null
  private var hostedHost: HostedAppHost? = null
  private var controlPanel: DesktopControlPanel? = null
  private var compositorControlsVisible = true
  private var voiceAssistant: AiAssistant? = null
  private var voiceHolding = false
  private var voiceInputRequested = false
  // Bumped for every voice interaction so that late callbacks of an older one are ignored.
  private var voiceGeneration = 0
  private var voiceOnExternalDisplay = false
  private var guestAccessibility: GuestAccessibility? = null
  private var hostedIme: HostedImeController? = null
  private var desktopBackCallback: OnBackPressedCallback? = null
  private var desktopExitToast: Toast? = null
  private var lastBackAttemptTime = 0L
  private var usbDirect: UsbDirectDesktop? = null
  private var flatOutput: DesktopOutput? = null
  private var flatOutputRoute: FlatOutputRoute? = null
  private var desktopBlackout: DesktopBlackout? = null

  private class FlatOutputRoute(val physicalId: Int) {
    var service: ISystemDisplayService? = null
    var displayId: Int = physicalId
  }

  private fun resolveFlatOutput(physicalId: Int): FlatOutputRoute {
    // A cached route is reused only for the same physical id. Any other id replaces it, and the
    // identity check below then drops results still pending for the old route.
    flatOutputRoute?.takeIf { it.physicalId == physicalId }?.let { return it }
    val route = FlatOutputRoute(physicalId)
    flatOutputRoute = route
    // Without a service connection the route keeps displayId equal to physicalId and has no
    // service.
    val future = SystemDisplayConnection.connectForOutput(applicationContext) ?: return route
    future
      .thenApplyAsync { service -> service to service.resolveExternalOutputDisplay(physicalId) }
      .whenComplete { pair, e ->
        runOnUiThread {
          // Ignore results that arrive after the route was replaced or the activity went away.
          if (!isFinishing && !isDestroyed && flatOutputRoute === route) {
            if (e != null) Log.w("Arlinux", "Cannot resolve external output display=$physicalId", e)
            route.service = pair?.first
            // A failed or empty resolution falls back to the physical id, so the output stays on
            // the raw display.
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

  private fun beginVoiceInteraction(external: Boolean = false) {
    Log.i("Arlinux", "Control voice hold started")
    if (hostedIme == null) return
    prepareVoiceInteraction(true, external)
  }

  private fun prepareVoiceInteraction(recordWhileHeld: Boolean, external: Boolean = false) {
    if (hostedIme == null) return
    voiceOnExternalDisplay = external
    voiceHolding = recordWhileHeld
    voiceInputRequested = false
    val assistant = ControlHoldAction.selected(this).assistant
    voiceAssistant = assistant
    // Callbacks capture this value and act only if no newer interaction has started or ended
    // since.
    val generation = ++voiceGeneration
    if (assistant == null) {
      val ime = hostedIme
      if (recordWhileHeld) {
        val requested = ime?.beginVoiceInput() == true
        voiceInputRequested = requested
        // If voice input could not start, releasing the hold becomes a no-op.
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

  private fun endVoiceInteraction() {
    Log.i("Arlinux", "Control voice hold ended requested=$voiceInputRequested")
    // Nothing was started, so there is nothing to stop.
    if (!voiceHolding && !voiceInputRequested) return
    voiceHolding = false
    val ime = hostedIme
    if (voiceInputRequested && ime != null) {
      voiceInputRequested = false
      // A false result means no voice input finished, so no prompt is sent.
      if (!ime.endVoiceInput()) return
      // Plain IME voice input without an assistant leaves the keyboard as it is.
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
      // The hold ended before voice input began. Bumping the generation makes a pending
      // prompt-focus callback a no-op.
      voiceGeneration++
      guestAccessibility?.cancel()
    }
  }

  private fun registerDesktopBackCallback() {
    if (desktopBackCallback != null) return
    desktopBackCallback =
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = handleDesktopBack()
      }.also { onBackPressedDispatcher.addCallback(this, it) }
  }

  private fun handleDesktopBack() {
    // Back closes the topmost layer first: blackout, then guide, then Steam startup, then the
    // panel. With none of these open, the controls are shown.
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
      // A second back within BACK_FINISH_INTERVAL_MS leaves the desktop. The first one goes to the
      // desktop and shows a hint.
      if (now - lastBackAttemptTime < BACK_FINISH_INTERVAL_MS) {
        finishDesktop()
      } else {
        lastBackAttemptTime = now
        controlActions.back()
        // Replaces the previous hint instead of queuing another toast.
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

  override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
    if (controlGuide?.active == true) return super.dispatchGenericMotionEvent(event)
    if (!desktopStarted || steamStartup != null) return super.dispatchGenericMotionEvent(event)
    if (gamepadInput?.motion(event) == true) return true
    return super.dispatchGenericMotionEvent(event)
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (handleDesktopShortcut(event)) return true
    if (controlGuide?.active == true) return super.dispatchKeyEvent(event)
    if (!desktopStarted || steamStartup != null) return super.dispatchKeyEvent(event)
    // Back goes to super so the registered back callback handles it.
    if (event.keyCode == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
    if (gamepadInput?.key(event) == true) return true
    // Volume keys stay with Android. Other keys with an evdev code are sent to the guest.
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

  internal fun canCaptureHardwareKeyboard(): Boolean {
    if (!desktopStarted || !surfaceSessionStarted || steamStartup != null ||
        controlGuide?.active == true || isFinishing || isDestroyed
    ) return false
    // Focus may sit on the flat output window, or on a resumed hosted activity that holds keyboard
    // focus. Either one still counts.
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
    // A matching DOWN was already consumed, so its repeats and its UP are swallowed too. Removing
    // the key on UP frees it for the next press.
    if (currentKey in shortcutKeys) {
      if (event.action == KeyEvent.ACTION_UP) shortcutKeys.remove(currentKey)
      return true
    }
    if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_SPACE &&
      event.isCtrlPressed && !event.isAltPressed && !event.isMetaPressed && !event.isShiftPressed
    ) {
      if (canCaptureHardwareKeyboard()) {
        // A held key toggles only once, on its first DOWN.
        if (event.repeatCount == 0) hostedIme?.toggle()
        shortcutKeys += currentKey
        return true
      }
    }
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
            // If the native toggle reports failure, the key is not recorded and falls through to
            // normal dispatch.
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

  private fun updateDesktopFullscreen() {
    val fullscreen = nativeFullscreen()
    // The hint shows only when entering fullscreen, and only if a physical alphabetic keyboard is
    // attached.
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
}
