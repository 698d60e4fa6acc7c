package com.nortevo.arglass

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import com.nortevo.arglass.driver.CompositeGlassesDriver
import com.nortevo.arglass.driver.GlassesDriverRegistry
import java.io.Closeable
import java.util.concurrent.Executor

/**
 * Finds attached glasses through [GlassesDriverRegistry], follows USB attach/detach and software
 * attachments, and asks for USB permission. Listener calls run on [callbacks].
 */
class ArGlassesManager(
    context: Context,
    private val callbacks: Executor,
    private val listener: ArGlassesListener,
) : Closeable {
    private val context = context.applicationContext
    private val usbManager = this.context.getSystemService(UsbManager::class.java)
    private val permissionAction = "${this.context.packageName}.ArGlassesManager.USB_PERMISSION"
    @Volatile private var closed = false
    @Volatile private var devices: List<ConnectedGlasses> = emptyList()
    /** Glasses whose USB components are being asked for, one component after another. */
    private var pending: ConnectedGlasses? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED -> scan()
                permissionAction -> onPermission(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
    }
    private val softwareObserver = GlassesDriverRegistry.observeConnections { scan() }

    init {
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(permissionAction)
        }
        ContextCompat.registerReceiver(this.context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** Lists the recognised glasses now attached and reports them to the listener. */
    fun scan(): List<ConnectedGlasses> {
        val attached = usbManager?.deviceList?.values.orEmpty().sortedBy { it.deviceName }
        val found = mutableListOf<ConnectedGlasses>()
        val claimed = mutableSetOf<String>()
        for (device in attached) {
            if (device.deviceName in claimed) continue
            val model = GlassesDriverRegistry.identify(device) ?: continue
            val driver = GlassesDriverRegistry.driver(model)
            val components = listOf(device) + if (driver is CompositeGlassesDriver) {
                driver.companionDevices(attached, device).filter { it != device }
            } else emptyList()
            claimed += components.map { it.deviceName }
            found += ConnectedGlasses(device, model, components)
        }
        found += GlassesDriverRegistry.discover()
        devices = found
        if (!closed) callbacks.execute { if (!closed) listener.onDevicesChanged(found) }
        return found
    }

    /**
     * Asks for USB permission for the glasses whose primary USB device has [deviceId] unless it
     * is already granted. Null when no such glasses were found by the last scan.
     */
    fun toggle(deviceId: Int): ConnectedGlasses? {
        val glasses = devices.firstOrNull { it.usbDevice?.deviceId == deviceId } ?: return null
        if (!hasPermission(glasses)) requestPermission(glasses)
        return glasses
    }

    /**
     * Android grants USB access to devices with camera or audio interfaces only to apps holding
     * the matching runtime permission.
     */
    fun missingRuntimePermissions(glasses: ConnectedGlasses): List<String> {
        val classes = glasses.devices.flatMap { device ->
            (0 until device.interfaceCount).map { device.getInterface(it).interfaceClass }
        }
        return buildList {
            if (UsbConstants.USB_CLASS_VIDEO in classes) add(Manifest.permission.CAMERA)
            if (UsbConstants.USB_CLASS_AUDIO in classes) add(Manifest.permission.RECORD_AUDIO)
        }.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    }

    fun hasPermission(glasses: ConnectedGlasses): Boolean =
        glasses.devices.all { usbManager?.hasPermission(it) == true }

    /** Reports the outcome through [ArGlassesListener.onPermissionResult]. */
    @Synchronized
    fun requestPermission(glasses: ConnectedGlasses) {
        if (closed) return
        pending = glasses
        requestNext()
    }

    @Synchronized
    private fun onPermission(granted: Boolean) {
        val glasses = pending ?: return
        if (granted && requestNext()) return
        pending = null
        if (!closed) callbacks.execute { if (!closed) listener.onPermissionResult(glasses, granted) }
    }

    /** Returns true while a system dialog is outstanding for one of the pending components. */
    private fun requestNext(): Boolean {
        val glasses = pending ?: return false
        val next: UsbDevice = glasses.devices.firstOrNull { usbManager?.hasPermission(it) != true }
            ?: run {
                pending = null
                callbacks.execute { if (!closed) listener.onPermissionResult(glasses, true) }
                return true
            }
        val intent = Intent(permissionAction).setPackage(context.packageName)
        usbManager?.requestPermission(
            next,
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE),
        )
        return true
    }

    override fun close() {
        if (closed) return
        closed = true
        softwareObserver.close()
        runCatching { context.unregisterReceiver(receiver) }
    }
}
