package com.nortevo.arglass

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.nortevo.arglass.driver.GlassesDriverRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Plain JUnit: matching reads only the USB ids, so no Android runtime is needed. */
class GlassesDriverRegistryTest {
    private fun usb(vendorId: Int, productId: Int): UsbDevice =
        UsbDevice.Builder(
            "/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, null, null, "1.0",
            arrayOf<UsbConfiguration>(), null, false, false, false, false, false,
        ).build(object : IUsbSerialReader {
            override fun getSerial(packageName: String?) = ""
            override fun asBinder() = null
        })

    @Test
    fun identifiesEachFamilyByItsUsbIdsAndFindsTheDriverAgain() {
        val one = GlassesDriverRegistry.identify(usb(0x3318, 0x0438))!!
        assertEquals("xreal_one", one.driverId)
        assertEquals("One", one.displayName)
        assertEquals(GlassesDisplayLayout.MONO_2D, one.preferred2dDisplayProfile!!.layout)
        assertEquals(GlassesDisplayLayout.FULL_SBS_3D, one.preferred3dDisplayProfile!!.layout)
        assertEquals(one.driverId, GlassesDriverRegistry.driver(one).id)

        assertEquals("viture_gen1", GlassesDriverRegistry.identify(usb(0x35ca, 0x1019))!!.driverId)
        val beast = GlassesDriverRegistry.identify(usb(0x35ca, 0x1201))!!
        assertEquals("viture_beast", beast.id)
        assertTrue(GlassesCapability.CAMERA in beast.capabilities)

        // Carina glasses cannot switch layout at runtime, so the wearer's layout is kept.
        val ultra = GlassesDriverRegistry.identify(usb(0x35ca, 0x1101))!!
        assertEquals("viture_carina", ultra.driverId)
        assertTrue(ultra.requiresManualDisplayMode)
        assertFalse(beast.requiresManualDisplayMode)
    }

    @Test
    fun unknownDevicesAreLeftAlone() {
        assertNull(GlassesDriverRegistry.identify(usb(0x1234, 0x5678)))
        // Same vendor, unlisted product.
        assertNull(GlassesDriverRegistry.identify(usb(0x3318, 0x0001)))
        assertNull(ArGlassesCatalog.identify(usb(0x35ca, 0x9999)))
    }

    @Test
    fun arparaOpensThroughTheIvrSessionsWhichRefuseADeviceWithoutHidInput() {
        val device = usb(0x2C30, 0x1050)
        val model = GlassesDriverRegistry.identify(device)!!
        val driver = GlassesDriverRegistry.driver(model)
        val open = { feature: SessionFeature ->
            driver.open(UsbManager(null, null), device, model, feature, { it.run() }, object : ArGlassesListener {})
        }
        val tracking = assertThrows(IllegalStateException::class.java) { open(SessionFeature.ALL) }
        assertTrue(tracking.message!!.contains("HID interrupt input"))
        val display = assertThrows(IllegalStateException::class.java) { open(SessionFeature.DISPLAY_MODE) }
        assertTrue(display.message!!.contains("HID interface not found"))
    }
}
