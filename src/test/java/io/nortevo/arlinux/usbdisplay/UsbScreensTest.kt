package io.nortevo.arlinux.usbdisplay

import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import com.nortevo.usbDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The setup screen's USB screen list: UsbScreens bound to UsbScreenService, adapters from the USB host. */
@RunWith(RobolectricTestRunner::class)
class UsbScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun anAttachedDisplayLinkAdapterIsListedAndItsPermissionAsked() {
        val intent = Intent(app, UsbScreenService::class.java)
        val service = Robolectric.buildService(UsbScreenService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, UsbScreenService::class.java), service.get().onBind(intent),
        )
        val errors = mutableListOf<String>()
        var changes = 0
        val screens = UsbScreens(app, false, { changes++ }, { errors += it })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(changes > 0)
        assertEquals(emptyList<UsbScreens.Permission>(), screens.permissions)
        assertEquals(emptySet<Int>(), screens.displayIds)

        // A DisplayLink dock: vendor 0x17e9 with a vendor-specific interface, not yet permitted.
        val dock = usbDevice(0x17e9, 0x4301, "Dock", 255)
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(dock, false)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dock))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(UsbScreens.Permission(dock.deviceName, "Dock (17e9:4301)")), screens.permissions)

        screens.requestPermission(dock.deviceName)
        val request = Intent(app.packageName + ".USB_DISPLAY_PERMISSION").setPackage(app.packageName)
        assertNotNull(PendingIntent.getBroadcast(app, dock.deviceId, request, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE))
        // A device that is gone is reported, not asked for.
        screens.requestPermission("/dev/bus/usb/009/009")
        assertEquals(listOf("USB device disconnected"), errors)
        screens.close()
        service.destroy()
    }

    @Test
    fun anAdapterWhoseNameHoldsAPercentSignIsListed() {
        val intent = Intent(app, UsbScreenService::class.java)
        val service = Robolectric.buildService(UsbScreenService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, UsbScreenService::class.java), service.get().onBind(intent),
        )
        val screens = UsbScreens(app, false, {}, {})
        val dock = usbDevice(0x17e9, 0x4301, "100% Dock", 255)
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(dock, false)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dock))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(UsbScreens.Permission(dock.deviceName, "100% Dock (17e9:4301)")), screens.permissions)
        screens.close()
        service.destroy()
    }
}
