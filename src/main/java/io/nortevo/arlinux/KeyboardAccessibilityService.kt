/*
 * Intercepts key events from external physical keyboards through an accessibility service and
 * hands them to the ArlinuxActivity registered as the target. The companion holds the running
 * service and a weak reference to the target, which setTarget changes. Each captured key is
 * tracked by a device-and-key id. consumed marks ids whose events are swallowed. held keeps the
 * activity and the down event, so a matching release reaches that activity when the key goes up,
 * the device is removed, the target changes, or the service is interrupted or destroyed.
 */
package io.nortevo.arlinux

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import java.lang.ref.WeakReference

class KeyboardAccessibilityService : AccessibilityService(), InputManager.InputDeviceListener {
    companion object {
        /**
         * Set in onServiceConnected and cleared in onDestroy, so setTarget can release keys held
         * by the running service.
         */
        private var connected: KeyboardAccessibilityService? = null

        private var target: WeakReference<ArlinuxActivity>? = null

        /**
         * Keys that are never captured, so the system keeps handling them.
         */
        private val SYSTEM_KEYS = setOf(
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_APP_SWITCH,
            KeyEvent.KEYCODE_POWER,
            KeyEvent.KEYCODE_SLEEP,
            KeyEvent.KEYCODE_WAKEUP,
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE,
        )

        /**
         * Checks whether this service's component appears among the enabled accessibility
         * services.
         */
        fun isEnabled(context: Context): Boolean {
            val service = ComponentName(context, KeyboardAccessibilityService::class.java)
            return context.getSystemService(AccessibilityManager::class.java)
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                .any { it.resolveInfo.serviceInfo.let {
                    ComponentName(it.packageName, it.name) == service
                } }
        }

        fun setTarget(activity: ArlinuxActivity, enabled: Boolean) {
            // A disable request only applies to the current target; a real change first sends
            // releases for every held key, so no key stays down in the old activity.
            if (!enabled && target?.get() != activity) return
            val next = activity.takeIf { enabled }
            if (target?.get() === next) return
            connected?.releaseKeys()
            target = next?.let(::WeakReference)
        }
    }

    private val held = mutableMapOf<Long, Pair<ArlinuxActivity, KeyEvent>>()
    private val consumed = mutableSetOf<Long>()

    override fun onServiceConnected() {
        connected = this
        getSystemService(InputManager::class.java).registerInputDeviceListener(this, null)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit
    override fun onInterrupt() = releaseKeys()
    override fun onInputDeviceAdded(deviceId: Int) = Unit
    override fun onInputDeviceChanged(deviceId: Int) = Unit

    override fun onInputDeviceRemoved(deviceId: Int) {
        // Only consumed ids whose high 32 bits match the removed device are released and
        // forgotten.
        consumed.filter { (it shr 32).toInt() == deviceId }.forEach {
            held.remove(it)?.let(::releaseKey)
            consumed.remove(it)
        }
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) return false
        // Device id in the high 32 bits, key code in the low 32 bits.
        val key = event.deviceId.toLong() shl 32 or (event.keyCode.toLong() and 0xffff_ffff)
        // On release, shortcut handling still sees the up event, the stored activity gets the up,
        // and the up is swallowed only if its down was.
        if (event.action == KeyEvent.ACTION_UP) {
            target?.get()?.handleDesktopShortcut(event)
            held.remove(key)?.let { it.first.dispatchHardwareKey(event) }
            return consumed.remove(key)
        }
        // Repeats of a consumed key are swallowed and, unless it was a shortcut, passed to the
        // activity that got the first down.
        if (key in consumed) {
            held[key]?.first?.dispatchHardwareKey(event)
            return true
        }
        val activity = target?.get()?.takeIf { it.canCaptureHardwareKeyboard() } ?: return false
        val device = event.device ?: return false
        // Only real external keyboards are captured; built-in and virtual devices keep normal
        // handling.
        if (device.isVirtual || !device.isExternal || !event.isFromSource(InputDevice.SOURCE_KEYBOARD)) return false
        if (event.keyCode in SYSTEM_KEYS) return false
        if (activity.handleDesktopShortcut(event)) {
            consumed += key
            return true
        }
        // Keys without an evdev code pass through, as do repeats of a key whose first down was not
        // captured.
        if (EvdevKeys.evdev(event)  <= 0 || event.repeatCount != 0) return false
        consumed += key
        // A copy is kept so a synthetic up can later be made from it with changeAction.
        held[key] = activity to KeyEvent(event)
        activity.dispatchHardwareKey(event)
        return true
    }

    private fun releaseKeys() {
        // held is emptied but consumed ids remain, so the later real up events are still
        // swallowed.
        val pending = held.values.toList()
        held.clear()
        pending.forEach(::releaseKey)
    }

    private fun releaseKey(pending: Pair<ArlinuxActivity, KeyEvent>) {
        val (activity, event) = pending
        activity.dispatchHardwareKey(KeyEvent.changeAction(event, KeyEvent.ACTION_UP))
    }

    override fun onDestroy() {
        getSystemService(InputManager::class.java).unregisterInputDeviceListener(this)
        releaseKeys()
        consumed.clear()
        if (connected === this) connected = null
        super.onDestroy()
    }
}
