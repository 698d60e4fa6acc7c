/*
 * Contract for a display driver reached over USB: start it with change and failure callbacks, list
 * its outputs, open sessions on them and close it as a resource.
 */
package com.nortevo.usbdisplay

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

interface UsbDisplayBackend : AutoCloseable {
  val id: String

  fun supports(device: UsbDevice): Boolean = false

  /**
   * Host-mode support is opt-in: this default throws IllegalStateException naming the backend,
   * matching supports returning false.
   */
  fun attach(device: UsbDevice, connection: UsbDeviceConnection): Unit =
    error("USB Host is unsupported by $id")

  fun detach(deviceName: String)

  fun start(changed: () -> Unit, failed: (String) -> Unit)

  fun outputs(): List<DisplayOutput>

  fun open(outputId: String, mode: DisplayMode): DisplaySession
}
