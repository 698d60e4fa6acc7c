/*
 * Registers this phone as a Bluetooth HID device, using a report descriptor chosen by the
 * "profile" extra, and plays scripted input sequences on demand. onCreate validates the profile,
 * adds buttons only for the probes that profile allows, starts a half-second status refresh, and
 * connects once Bluetooth permission is held. Probes come from buttons or from a "command" extra
 * delivered through onNewIntent. Each probe schedules 40 ms steps on the main handler, and the
 * shared running flag lets only one sequence run at a time. onDestroy cancels pending steps, sends
 * all-zero reports and closes the HID object.
 */
package io.nortevo.arlinux

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Manual test harness for the Bluetooth HID input descriptors.
 */
@SuppressLint("MissingPermission")
public class BluetoothHidProbeActivity : Activity() {
    /**
     * Refresh and probe steps are all posted to the main looper, so they run on the UI thread
     * alongside the lifecycle callbacks that read hid and running.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    private var profile = "touch"
    private var hid: WirelessCastHid? = null
    /**
     * Set when a probe sequence starts and cleared only by its final step; while it is true, both
     * probe and connect return early.
     */
    private var running = false

    private val refresh = object : Runnable {
        override fun run() {
            status.text = "HID probe: $profile\n" +
                "Registered=${hid?.isRegistered == true} connected=${hid?.isConnected == true}\n" +
                "Sent=${hid?.reportsSent ?: 0} rejected=${hid?.reportsRejected ?: 0}\n" +
                "Pair from iPhone Bluetooth settings, then close and reopen this probe.\n" +
                "Changing profile requires forgetting and pairing the device again on iPhone.\n" +
                "sendReport success only means Android accepted a packet. Verify input on iPhone."
            // Reposts itself every 500 ms until onDestroy removes all callbacks.
            handler.postDelayed(this, 500)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        profile = intent.getStringExtra("profile") ?: "touch"
        // Any other profile throws IllegalArgumentException here, before any view is built.
        require(profile in setOf("touch", "digitizer", "mouse", "keyboard", "pointer"))
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
        }
        status = TextView(this).apply { textSize = 18f }
        root.addView(status)
        fun button(label: String, action: () -> Unit) = root.addView(
            Button(this).apply {
                text = label
                setOnClickListener { action() }
            },
        )
        button("Discoverable (120 seconds)") {
            startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).putExtra(
                BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                120,
            ))
        }
        // These button groups mirror the allowed sets in probe, so the two must change together.
        if (profile == "touch" || profile == "keyboard" || profile == "pointer") button("Keyboard: abc") { probe("keyboard") }
        if (profile == "touch" || profile == "digitizer") {
            button("Touch: center tap") { probe("tap") }
            button("Touch: swipe up") { probe("swipe") }
            button("Touch: two-finger spread") { probe("pinch") }
        }
        if (profile == "mouse" || profile == "pointer") {
            button("Mouse: move right") { probe("move") }
            button("Mouse: move down") { probe("down") }
            button("Mouse: move left") { probe("left") }
            button("Mouse: move up") { probe("up") }
            button("Mouse: click") { probe("click") }
            button("Mouse: scroll") { probe("scroll") }
        }
        button("Disconnect / finish") { finish() }
        setContentView(root)
        handler.post(refresh)
        // Request code 1 is the one onRequestPermissionsResult checks before connecting.
        if (WirelessCastHid.hasPermission(this)) connect()
        else requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE), 1)
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, grants: IntArray) {
        super.onRequestPermissionsResult(code, permissions, grants)
        if (code == 1 && WirelessCastHid.hasPermission(this)) connect()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the new intent's "command" is read; the activity's own intent is not replaced, so
        // connect still uses the original "address" extra.
        intent.getStringExtra("command")?.let(::probe)
    }

    private fun connect() {
        if (running) return
        val device = WirelessCastHid.adapter(this)
        if (!WirelessCastHid.hasPermission(this) || device?.isEnabled != true) {
            Log.i(TAG, "Bluetooth permission or enabled adapter required")
            return
        }
        val requestedAddress = intent.getStringExtra("address")
        // Without an "address" extra, the code searches bonded devices for one whose name contains
        // "iPhone"; singleOrNull gives null when none or several match, leaving the target null.
        val bondedAddress = requestedAddress ?: device.bondedDevices
            .singleOrNull { it.name?.contains("iPhone", ignoreCase = true) == true }
            ?.address
        // Closes any earlier instance before it is replaced.
        hid?.close()
        hid = WirelessCastHid(
            this,
            bondedAddress,
            when (profile) {
                "digitizer" -> WirelessCastHid.touchscreenDescriptor
                "pointer" -> WirelessCastControls.pointerDescriptor
                "mouse" -> WirelessCastControls.mouseDescriptor
                "keyboard" -> WirelessCastControls.keyboardDescriptor
                else -> null
            },
        )
        Log.i(TAG, "Register profile=$profile bondedTarget=${bondedAddress != null}")
    }

    /**
     * Does nothing when no HID object exists.
     */
    private fun send(report: Int, data: ByteArray) = hid?.send(report, data) ?: Unit

    private fun probe(command: String) {
        if (running || hid?.isConnected != true) {
            Log.i(TAG, "Not ready: $command")
            return
        }
        val allowed = when (profile) {
            "touch" -> setOf("keyboard", "tap", "swipe", "pinch")
            "digitizer" -> setOf("tap", "swipe", "pinch")
            "mouse" -> setOf("move", "down", "left", "up", "click", "scroll")
            "pointer" -> setOf("keyboard", "move", "down", "left", "up", "click", "scroll")
            else -> setOf("keyboard")
        }
        if (command !in allowed) {
            Log.i(TAG, "Unsupported probe: $command")
            return
        }
        running = true
        // The loop below runs 0..steps inclusive, so a swipe makes 31 callbacks spanning 0 to 1200
        // ms, and the last one (i == steps) sends a release.
        val steps = when (command) {
            "swipe", "pinch", "move", "down", "left", "up" -> 30
            "keyboard" -> 6
            else -> 1
        }
        for (i in 0..steps) handler.postDelayed({
            val done = i == steps
            when (command) {
                "keyboard" -> send(3, ByteArray(if (profile in setOf("keyboard", "pointer")) 8 else 7).also {
                    it[if (profile in setOf("keyboard", "pointer")) 2 else 1] = if (i < 6 && i % 2 == 0) (i / 2 + 4).toByte() else 0
                })
                "move", "down", "left", "up" -> send(
                    6,
                    byteArrayOf(
                        0,
                        if (done) 0 else if (command == "move") 3 else if (command == "left") -3 else 0,
                        if (done) 0 else if (command == "down") 3 else if (command == "up") -3 else 0,
                        0,
                    ),
                )
                "scroll" -> send(6, byteArrayOf(0, 0, 0, if (done) 0 else 1))
                "click" -> send(6, byteArrayOf(if (done) 0 else 1, 0, 0, 0))
                "tap", "swipe", "pinch" -> hid?.update(
                    when {
                        // An empty map on the last step lifts every contact.
                        done -> emptyMap()
                        // The two contacts spread symmetrically from 0.4 and 0.6 to 0.2 and 0.8,
                        // reaching 0.3 and 0.7 at i = 15. A swipe moves y from 0.75 to 0.25.
                        command == "pinch" -> mapOf(
                            1 to WirelessCastHid.Contact(0.4f - 0.2f * (i / steps.toFloat()), 0.5f),
                            2 to WirelessCastHid.Contact(0.6f + 0.2f * (i / steps.toFloat()), 0.5f),
                        )
                        else -> mapOf(1 to WirelessCastHid.Contact(0.5f, if (command == "swipe") 0.75f - 0.5f * (i / steps.toFloat()) else 0.5f))
                    },
                )
            }
            if (done) {
                running = false
                Log.i(TAG, "Finished $command connected=${hid?.isConnected} sent=${hid?.reportsSent} rejected=${hid?.reportsRejected}")
            }
        }, i * 40L)
    }

    override fun onDestroy() {
        // Cancels the refresh loop and any probe steps not yet run, so running may stay true,
        // which no longer matters.
        handler.removeCallbacksAndMessages(null)
        // Zero reports of the same sizes probe uses let go of any key or button still held before
        // the HID object closes.
        if (profile == "touch" || profile == "keyboard" || profile == "pointer") {
            send(3, ByteArray(if (profile in setOf("keyboard", "pointer")) 8 else 7))
        }
        if (profile == "mouse" || profile == "pointer") send(6, ByteArray(4))
        hid?.close()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "BluetoothHidProbe"
    }
}
