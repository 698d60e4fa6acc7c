/*
 * One USB device as shown to callers, with its backend and permission and attachment flags.
 */
package com.nortevo.usbdisplay

data class UsbDisplayDevice(
  val name: String,
  val label: String,
  val backend: String,
  val permitted: Boolean,
  val attached: Boolean,
)
