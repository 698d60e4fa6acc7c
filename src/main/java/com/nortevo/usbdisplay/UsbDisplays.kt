/*
 * Builds a UsbDisplayManager with the DisplayLink, Sagetech and Actions backends in that order,
 * which decides which backend claims a device that several support.
 */
package com.nortevo.usbdisplay

import android.content.Context
import com.nortevo.usbdisplay.actionsmicro.ActionsBackend
import com.nortevo.usbdisplay.displaylink.DisplayLinkBackend
import com.nortevo.usbdisplay.sagetech.SagetechBackend

object UsbDisplays {
    fun open(context: Context, changed: () -> Unit, failed: (String) -> Unit): UsbDisplayManager = UsbDisplayManager(context, listOf(DisplayLinkBackend(context), SagetechBackend(), ActionsBackend()), changed, failed)
}
