package com.nortevo.usbdisplay

import android.content.IntentFilter
import android.hardware.usb.UsbManager

/** The broadcasts UsbDisplayManager refreshes on: its permission answer and USB attach/detach. */
internal object UsbDisplayEvents {
    fun filter(permissionAction: String) = IntentFilter().apply {
        addAction(permissionAction)
        addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
        addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
    }
}
