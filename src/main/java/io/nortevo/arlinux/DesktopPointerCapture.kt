/*
 * Takes pointer capture for desktop input while an external, non-virtual mouse is connected. A
 * tick runs once per animation frame on an external view or the phone view, calls frame(), and
 * picks a target view that is both shown and focused, preferring the external one. It releases
 * capture whenever the target changes, and asks again at most every 500 ms while no buttons are
 * held. Input device callbacks recompute availability and call appearanceChanged() when it flips.
 * start() and stop() bracket the listener and the frame loop.
 */
package io.nortevo.arlinux

import android.content.Context
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.View

class DesktopPointerCapture(
    context: Context,
    private val phone: View,
    private val frame: () -> Unit,
    private val appearanceChanged: () -> Unit,
    private val buttonsDown: () -> Boolean,
    private val releaseButtons: () -> Unit,
) : InputManager.InputDeviceListener {
    /**
     * True only while at least one external, non-virtual mouse source is present.
     */
    var available = false
        private set
    private val devices = context.getSystemService(InputManager::class.java)
    private var started = false
    /**
     * The view currently chosen to hold capture, which can be set even before the capture request
     * succeeds.
     */
    private var owner: View? = null
    private var external: View? = null
    /**
     * The view whose animation queue holds the pending tick, or null when no tick is queued.
     */
    private var clock: View? = null
    /**
     * Uptime in milliseconds before which no new capture request is made; zero allows a request at
     * once.
     */
    private var nextRequestAt = 0L
    private val tick = object : Runnable {
        override fun run() {
            clock = null
            if (!started) return
            frame()
            val target = if (available) external?.takeIf { it.isShown && it.hasWindowFocus() }
                ?: phone.takeIf { it.isShown && it.hasWindowFocus() } else null
            // When focus moves between the views, or the mouse goes away, the old capture and any
            // held buttons are released first.
            if (owner != target) { release(); owner = target }
            // Requests are not made while buttons are held, so a drag is not cut off by a capture
            // change.
            if (target != null && !target.hasPointerCapture() && !buttonsDown() &&
                SystemClock.uptimeMillis() >= nextRequestAt) {
                target.requestFocus()
                nextRequestAt = SystemClock.uptimeMillis() + 500
                target.requestPointerCapture()
            }
            // The tick reposts itself, so it runs every frame until stop() clears started.
            schedule()
        }
    }

    val captured get() = owner?.hasPointerCapture() == true

    fun start() {
        if (started) return
        started = true
        // Device callbacks arrive on the main thread, the same thread the tick runs on.
        devices.registerInputDeviceListener(this, Handler(Looper.getMainLooper()))
        refreshDevices()
        schedule()
    }

    fun stop() {
        if (!started) return
        started = false
        devices.unregisterInputDeviceListener(this)
        clock?.removeCallbacks(tick)
        clock = null
        release()
    }

    fun attachExternal(view: View) {
        if (external === view) return
        release()
        external = view
        schedule()
    }

    fun detachExternal(view: View) {
        if (external !== view) return
        release()
        external = null
        schedule()
    }

    fun changed(view: View) {
        // A change to the owning view drops held buttons and clears the throttle, so capture is
        // asked for again on the next frame.
        if (owner === view) { releaseButtons(); nextRequestAt = 0L }
    }

    fun release() {
        val previous = owner
        owner = null
        nextRequestAt = 0L
        releaseButtons()
        if (previous?.hasPointerCapture() == true) previous.releasePointerCapture()
    }

    private fun schedule() {
        clock?.removeCallbacks(tick)
        clock = null
        if (!started) return
        // The tick rides on the external view only while it is attached to a window, and falls
        // back to the phone view otherwise.
        clock = external?.takeIf { it.isAttachedToWindow } ?: phone
        clock?.postOnAnimation(tick)
    }

    private fun refreshDevices() {
        var next = false
        for (id in devices.inputDeviceIds) {
            val device = devices.getInputDevice(id) ?: continue
            // The first external, non-virtual device with mouse or relative mouse input is enough.
            if (device.isExternal && !device.isVirtual && (
                    device.supportsSource(InputDevice.SOURCE_MOUSE) ||
                        device.supportsSource(InputDevice.SOURCE_MOUSE_RELATIVE))
            ) { next = true; break }
        }
        // appearanceChanged runs only when availability actually flips.
        if (available == next) return
        available = next
        if (!next) release()
        appearanceChanged()
    }

    override fun onInputDeviceAdded(deviceId: Int) = refreshDevices()
    override fun onInputDeviceChanged(deviceId: Int) = refreshDevices()
    override fun onInputDeviceRemoved(deviceId: Int) = refreshDevices()
}
