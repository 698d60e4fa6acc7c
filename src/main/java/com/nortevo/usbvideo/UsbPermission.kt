/*
 * Asks Android for USB permission on an accessory or device and blocks the caller until it is
 * granted, denied or about a minute passes. A per-instance broadcast action ties the PendingIntent
 * handed to UsbManager to a receiver registered at construction; the receiver stores the reply in
 * granted while await polls that flag and hasPermission. close must run once afterwards to cancel
 * the intent and unregister the receiver.
 */
package com.nortevo.usbvideo

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import java.io.Closeable
import java.util.concurrent.atomic.AtomicInteger

/**
 * Waiting is bounded separately from Android's permission dialog.
 */
internal class UsbPermission(private val context: Context) : Closeable {
    companion object { private val nextId = AtomicInteger() }
    /**
     * The counter gives each instance a distinct action, so one instance's reply cannot reach
     * another's receiver although every PendingIntent uses request code 0.
     */
    private val action = "${context.packageName}.USB_VIDEO_PERMISSION.${nextId.incrementAndGet()}"
    @Volatile private var granted: Boolean? = null
    private val reply = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == action) granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        }
    }
    /**
     * Mutable from API 31 so UsbManager can add EXTRA_PERMISSION_GRANTED to the broadcast it
     * sends.
     */
    private val pending = PendingIntent.getBroadcast(
        context, 0, Intent(action).setPackage(context.packageName),
        if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0,
    )

    init {
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(reply, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        else @Suppress("DEPRECATION") context.registerReceiver(reply, IntentFilter(action))
    }

    fun await(manager: UsbManager, accessory: UsbAccessory) = await({ manager.hasPermission(accessory) }, { manager.requestPermission(accessory, pending) })
    fun await(manager: UsbManager, device: UsbDevice) = await({ manager.hasPermission(device) }, { manager.requestPermission(device, pending) })

    private fun await(checkPermission: () -> Boolean, request: () -> Unit) {
        if (checkPermission()) return
        // Clears an earlier denial so it cannot fail this request.
        granted = null
        request()
        // 240 polls of 250 ms bound the wait to about 60 seconds; a grant is also accepted when
        // hasPermission turns true before any broadcast is seen.
        repeat(240) {
            if (granted == false) error("USB permission denied")
            if (checkPermission()) return
            Thread.sleep(250)
        }
        error("USB permission request timed out")
    }

    override fun close() { pending.cancel(); context.unregisterReceiver(reply) }
}
