/*
 * Wraps a VITURE V1 connection as a driver session that only reads and sets the display profile.
 * Raw input is discarded, read failures reach the listener as status text through the executor,
 * and closing the session closes the connection.
 */
package com.nortevo.arglass.driver.viture.raw

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.driver.DriverSession

import java.util.concurrent.Executor

internal class VitureV1DisplaySession(
    usbManager: UsbManager,
    device: UsbDevice,
    executor: Executor,
    listener: ArGlassesListener,
) : DriverSession {
    /**
     * The connection is built with the session, and its raw-data callback ignores every report.
     */
    private val connection = VitureV1Connection(
        usbManager = usbManager,
        device = device,
        onRaw = { _, _ -> },
        onReadFailure = { error ->
            executor.execute {
                // Posted through the executor, so the listener runs there rather than inside the
                // connection's failure callback.
                listener.onStatus("VITURE V1 display connection failed: ${error.message}")
            }
        },
    )

    override fun queryDisplayProfile(): GlassesDisplayProfile? =
        connection.queryDisplayProfile()

    override fun setDisplayProfile(profile: GlassesDisplayProfile): Boolean =
        connection.setDisplayProfile(profile)

    override fun close() {
        connection.close()
    }
}
