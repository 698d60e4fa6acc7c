/*
 * Owns one native vsync decoder handle. Observe passes each HID packet, with its tick and host
 * times, to that decoder and turns any returned pair into a sample tagged with SOURCE. Both
 * methods lock the instance, so close cannot free the handle during a decode.
 */
package com.nortevo.arglass.driver.rayneo.airfamily

import com.nortevo.arglass.DisplayVsyncSample
import com.nortevo.arglass.ImuHostTimeSource
import com.nortevo.arglass.NativeBridge
import java.io.Closeable

/** Decodes RayNeo display vsync samples from HID packets through a native decoder. */
class RayneoDisplayVsync : Closeable {
    private var handle = NativeBridge.createRayneoVsyncDecoder()

    fun observe(packet: ByteArray, tickNanos: Long, hostNanos: Long): DisplayVsyncSample? = synchronized(this) {
        check(handle != 0L)
        NativeBridge.observeRayneoVsync(handle, packet, tickNanos, hostNanos)?.let { values ->
            DisplayVsyncSample(
                deviceTimestampNanos = values[0],
                hostTimestampNanos = values[1],
                sourceId = SOURCE,
                hostTimeSource = ImuHostTimeSource.TRANSPORT_ARRIVAL_MONOTONIC,
            )
        }
    }

    @Synchronized override fun close() {
        // Zeroing the handle makes a repeated close do nothing and makes any later observe fail
        // its check.
        if (handle != 0L) {
            NativeBridge.closeRayneoVsyncDecoder(handle)
            handle = 0L
        }
    }

    companion object {
        const val SOURCE: String = "rayneo.hid-display-vsync"
    }
}
