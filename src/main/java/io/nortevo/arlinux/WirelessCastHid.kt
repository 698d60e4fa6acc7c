package io.nortevo.arlinux

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppSdpSettings
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors

/**
 * Registers this phone as a Bluetooth HID device with [descriptor] (by default a three-contact
 * touch screen, report 1, plus a 7-byte keyboard, report 3) and connects to [target] once
 * registered. [reset] runs on the main thread whenever a host connects or goes away, so held input
 * state starts afresh.
 */
@SuppressLint("MissingPermission")
internal class WirelessCastHid(
    context: Context,
    private val target: String?,
    descriptor: ByteArray?,
    private val reset: () -> Unit = {},
) : AutoCloseable {
    /** A touch contact in 0..1 of the screen. */
    data class Contact(val x: Float, val y: Float)

    private val adapter = adapter(context)
    private val main = Handler(Looper.getMainLooper())
    private val callbacks = Executors.newSingleThreadExecutor()
    private val touch = descriptor == null || descriptor.contentEquals(touchscreenDescriptor)
    private val settings = BluetoothHidDeviceAppSdpSettings(
        "Arlinux cast input",
        "Input for a cast screen",
        "Arlinux",
        BluetoothHidDevice.SUBCLASS1_COMBO,
        descriptor ?: (touchscreenDescriptor + WirelessCastControls.keyboard(false)),
    )
    @Volatile private var profile: BluetoothHidDevice? = null
    @Volatile private var host: BluetoothDevice? = null
    @Volatile private var closed = false
    private var lastContacts = mapOf<Int, Contact>()

    @Volatile var isRegistered = false
        private set
    val isConnected: Boolean
        get() = host != null
    @Volatile var reportsSent = 0
        private set
    @Volatile var reportsRejected = 0
        private set

    private val callback = object : BluetoothHidDevice.Callback() {
        override fun onAppStatusChanged(pluggedDevice: BluetoothDevice?, registered: Boolean) {
            isRegistered = registered
            if (!registered) return
            val remote = pluggedDevice ?: target?.let { adapter?.getRemoteDevice(it) } ?: return
            profile?.connect(remote)
        }

        override fun onConnectionStateChanged(device: BluetoothDevice, state: Int) {
            if (state == BluetoothProfile.STATE_CONNECTED &&
                (target == null || device.address.equals(target, ignoreCase = true))
            ) {
                host = device
                main.post(reset)
            } else if (state == BluetoothProfile.STATE_DISCONNECTED && host == device) {
                host = null
                main.post(reset)
            }
        }
    }

    private val listener = object : BluetoothProfile.ServiceListener {
        override fun onServiceConnected(type: Int, proxy: BluetoothProfile) {
            val hid = proxy as BluetoothHidDevice
            if (closed) {
                adapter?.closeProfileProxy(BluetoothProfile.HID_DEVICE, hid)
                return
            }
            profile = hid
            hid.registerApp(settings, null, null, callbacks, callback)
        }

        override fun onServiceDisconnected(type: Int) {
            profile = null
            host = null
            isRegistered = false
        }
    }

    init {
        adapter?.getProfileProxy(context.applicationContext, listener, BluetoothProfile.HID_DEVICE)
    }

    /** Sends one input report; false when no host is connected or Android refused it. */
    fun send(reportId: Int, data: ByteArray): Boolean {
        val hid = profile ?: return false
        val remote = host ?: return false
        val sent = hid.sendReport(remote, reportId, data)
        if (sent) reportsSent++ else reportsRejected++
        return sent
    }

    /**
     * Reports the contacts down now (at most three); contacts of the last report that are gone
     * are sent once more with the tip switch off.
     */
    fun update(contacts: Map<Int, Contact>) {
        if (!touch) return
        val lifted = lastContacts.filterKeys { it !in contacts }
        val slots = (contacts.map { Triple(it.key, it.value, true) } +
            lifted.map { Triple(it.key, it.value, false) }).take(MAX_CONTACTS)
        val report = ByteArray(MAX_CONTACTS * 6 + 1)
        slots.forEachIndexed { index, (id, contact, down) ->
            val offset = index * 6
            val x = (contact.x.coerceIn(0f, 1f) * AXIS_MAX).toInt()
            val y = (contact.y.coerceIn(0f, 1f) * AXIS_MAX).toInt()
            report[offset] = if (down) 1 else 0
            report[offset + 1] = (id and 0x7f).toByte()
            report[offset + 2] = x.toByte()
            report[offset + 3] = (x shr 8).toByte()
            report[offset + 4] = y.toByte()
            report[offset + 5] = (y shr 8).toByte()
        }
        report[MAX_CONTACTS * 6] = slots.size.toByte()
        lastContacts = contacts.toMap()
        send(TOUCH_REPORT, report)
    }

    /** Lifts every touch contact still down. */
    fun release() {
        if (touch && lastContacts.isNotEmpty()) update(emptyMap())
    }

    override fun close() {
        closed = true
        profile?.let {
            it.unregisterApp()
            adapter?.closeProfileProxy(BluetoothProfile.HID_DEVICE, it)
        }
        profile = null
        host = null
        callbacks.shutdown()
    }

    companion object {
        private const val TOUCH_REPORT = 1
        private const val MAX_CONTACTS = 3
        private const val AXIS_MAX = 32767

        private fun finger(): ByteArray = WirelessCastControls.hid(
            0x09, 0x22, 0xa1, 0x02,
            0x09, 0x42, 0x15, 0x00, 0x25, 0x01, 0x75, 0x01, 0x95, 0x01, 0x81, 0x02,
            0x95, 0x07, 0x81, 0x03,
            0x09, 0x51, 0x25, 0x7f, 0x75, 0x08, 0x95, 0x01, 0x81, 0x02,
            0x05, 0x01, 0x26, 0xff, 0x7f, 0x75, 0x10, 0x95, 0x01, 0x09, 0x30, 0x81, 0x02, 0x09, 0x31, 0x81, 0x02,
            0x05, 0x0d, 0xc0,
        )

        /** Touch screen, report 1: three contacts (tip, id, 16-bit X and Y), then the contact count. */
        val touchscreenDescriptor: ByteArray =
            WirelessCastControls.hid(0x05, 0x0d, 0x09, 0x04, 0xa1, 0x01, 0x85, TOUCH_REPORT) +
                finger() + finger() + finger() +
                WirelessCastControls.hid(0x09, 0x54, 0x15, 0x00, 0x25, 0x7f, 0x75, 0x08, 0x95, 0x01, 0x81, 0x02, 0xc0)

        private fun setting(context: Context) = File(context.filesDir, "wireless-cast-bluetooth")

        /** Cast input goes over Bluetooth HID when this marker file exists. */
        fun enabled(context: Context): Boolean = setting(context).isFile

        /** The address of the host to connect to, kept in the marker file; null when none is set. */
        fun target(context: Context): String? =
            setting(context).takeIf { it.isFile }?.readText()?.trim()?.ifEmpty { null }

        fun hasPermission(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S || listOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
            ).all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

        fun adapter(context: Context): BluetoothAdapter? =
            context.getSystemService(BluetoothManager::class.java)?.adapter
    }
}
