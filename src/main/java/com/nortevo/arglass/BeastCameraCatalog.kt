/*
 * Recognises one USB camera only when both the vendor id and the product id match exactly.
 */
package com.nortevo.arglass

import android.hardware.usb.UsbDevice

object BeastCameraCatalog {
    const val VENDOR_ID = 0x0C45
    const val PRODUCT_ID = 0x6368

    fun identify(device: UsbDevice): Boolean =
        device.vendorId == VENDOR_ID &&
            device.productId == PRODUCT_ID
}
