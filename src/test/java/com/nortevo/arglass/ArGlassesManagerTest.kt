package com.nortevo.arglass

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Looper
import com.nortevo.usbDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Glasses detection as the desktop runs it: ArGlassesManager over the USB host's device list. */
@RunWith(RobolectricTestRunner::class)
class ArGlassesManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun attachedGlassesAreFoundAndTheirUsbPermissionAsked() {
        val reported = mutableListOf<List<ConnectedGlasses>>()
        val permissions = mutableListOf<Pair<ConnectedGlasses, Boolean>>()
        val manager = ArGlassesManager(app, { it.run() }, object : ArGlassesListener {
            override fun onDevicesChanged(devices: List<ConnectedGlasses>) { reported += devices }
            override fun onPermissionResult(device: ConnectedGlasses, granted: Boolean) { permissions += device to granted }
        })
        assertEquals(emptyList<ConnectedGlasses>(), manager.scan())
        assertEquals(listOf(emptyList<ConnectedGlasses>()), reported)

        // XREAL One glasses with a camera interface beside their HID one.
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        val device = usbDevice(0x3318, 0x0438, "One", UsbConstants.USB_CLASS_HID, UsbConstants.USB_CLASS_VIDEO)
        usb.addOrUpdateUsbDevice(device, false)
        val glasses = manager.scan().single()
        assertEquals("xreal_one", glasses.model.driverId)
        assertEquals(listOf(device), glasses.devices)
        assertEquals(listOf(glasses), reported.last())
        // USB access to a device with a camera interface needs the camera permission.
        assertEquals(listOf(Manifest.permission.CAMERA), manager.missingRuntimePermissions(glasses))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(emptyList<String>(), manager.missingRuntimePermissions(glasses))

        // The system answers the permission request through the manager's pending intent.
        assertFalse(manager.hasPermission(glasses))
        assertEquals(glasses, manager.toggle(device.deviceId))
        val request = PendingIntent.getBroadcast(
            app, 0, Intent("${app.packageName}.ArGlassesManager.USB_PERMISSION").setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        )
        usb.addOrUpdateUsbDevice(device, true)
        request.send(app, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(glasses to true), permissions)
        assertTrue(manager.hasPermission(glasses))
        manager.close()
    }
}
