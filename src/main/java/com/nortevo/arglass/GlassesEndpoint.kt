/*
 * Models how glasses are reached, over USB devices or by a software attachment, each yielding a
 * prefixed connection id.
 */
package com.nortevo.arglass

import android.hardware.usb.UsbDevice

public sealed interface GlassesEndpoint {
    public val connectionId: String

    public data class Usb(
        val primary: UsbDevice,
        val components: List<UsbDevice> = listOf(primary),
    ) : GlassesEndpoint {
        init {
            // The default components list holds only the primary, so it passes this check.
            require(components.isNotEmpty() && components.contains(primary))
            // Each component must have a distinct USB device id
            require(components.distinctBy { it.deviceId }.size == components.size)
        }
        /**
         * Depends only on the primary's device name, not on the other components.
         */
        override val connectionId: String
            get() = "usb:${primary.deviceName}"
    }

    public data class Software(val attachmentId: String) : GlassesEndpoint {
        init { require(attachmentId.isNotBlank()) }
        override val connectionId: String
            get() = "software:$attachmentId"
    }
}
