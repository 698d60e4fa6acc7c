/*
 * Identifies a glasses model for a USB device by delegating entirely to the driver registry,
 * passing its nullable result through.
 */
package com.nortevo.arglass

import android.hardware.usb.UsbDevice
import com.nortevo.arglass.driver.GlassesDriverRegistry

object ArGlassesCatalog {
    fun identify(device: UsbDevice): GlassesModel? = GlassesDriverRegistry.identify(device)
}
