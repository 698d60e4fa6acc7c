/*
 * Adds USB accessory-mode support to a display backend: test an accessory with supports, then
 * attach it through its file descriptor.
 */
package com.nortevo.usbdisplay

import android.hardware.usb.UsbAccessory
import android.os.ParcelFileDescriptor

interface UsbAccessoryDisplayBackend : UsbDisplayBackend {
  fun supports(accessory: UsbAccessory): Boolean
  fun attach(accessory: UsbAccessory, connection: ParcelFileDescriptor)
}
