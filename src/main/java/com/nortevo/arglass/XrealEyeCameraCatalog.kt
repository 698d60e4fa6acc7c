package com.nortevo.arglass

import android.hardware.usb.UsbDevice
import com.nortevo.arglass.driver.xreal.onefamily.XrealOneFamilyDriver

object XrealEyeCameraCatalog {
    /** The Eye camera attaches through a One-family main device; Aura is not an eye host. */
    @JvmStatic
    fun identifyOneFamilyMain(device: UsbDevice): Boolean =
        XrealOneFamilyDriver.matchesEyeHostUsb(device.vendorId, device.productId)
}
