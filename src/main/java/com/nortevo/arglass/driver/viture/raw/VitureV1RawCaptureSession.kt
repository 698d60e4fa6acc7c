/*
 * Wraps a VitureV1Connection so each sample it delivers, together with its packet, is forwarded to
 * the listener as a VendorRawImuSample, and a connection error is reported as a stop status. The
 * constructor reads calibration, reports it, then starts raw streaming. If any of those steps
 * throws, the connection is closed and the error rethrown. Display profile queries and changes
 * pass straight through to the connection.
 */
package com.nortevo.arglass.driver.viture.raw

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.ImuCalibrationData
import com.nortevo.arglass.VendorRawImuSample
import com.nortevo.arglass.driver.DriverSession

public class VitureV1RawCaptureSession(
    usbManager: UsbManager,
    device: UsbDevice,
    listener: ArGlassesListener,
) : DriverSession {
    private val connection = VitureV1Connection(
        usbManager,
        device,
        { sample, packet ->
            listener.onVendorRawImuSample(
                VendorRawImuSample(
                    format = "viture.v1.raw",
                    messageId = packet.messageId,
                    payload = packet.payload,
                    counterMicroseconds = packet.counterMicroseconds,
                    baseMilliseconds = packet.baseMilliseconds,
                    crcMatches = packet.crcMatches,
                    hostTimestampNanos = System.nanoTime(),
                    deviceTimestampNanos = sample.deviceTimestampNanos,
                    vsyncTimestampNanos = sample.vsyncTimestampNanos,
                    gyroscopeVendorUnits = sample.gyroscopeVendorUnits,
                    accelerationVendorUnits = sample.accelerationVendorUnits,
                    magneticVendorUnits = sample.magneticVendorUnits,
                    temperatureCelsius = sample.temperatureCelsius,
                ),
            )
        },
        { error ->
            listener.onStatus("VITURE V1 RAW capture stopped: ${error.message}")
        },
    )

    init {
        try {
            val calibration = connection.readCalibration()
            // A null calibration is reported as unavailable rather than skipped, so the listener
            // receives a calibration event either way.
            listener.onImuCalibration(calibration?.publicData() ?: ImuCalibrationData.unavailable())
            listener.onStatus(
                "VITURE V1 diagnostic RAW: units/frame unqualified; factory bytes=${calibration?.bytes?.size ?: 0}",
            )
            // Streaming starts only after calibration has been read and reported.
            connection.startRaw(2)
        } catch (error: Throwable) {
            // Closing before rethrowing releases the connection, because the caller gets no
            // session object to close when construction fails.
            connection.close()
            throw error
        }
    }

    public override fun queryDisplayProfile(): GlassesDisplayProfile? = connection.queryDisplayProfile()
    public override fun setDisplayProfile(profile: GlassesDisplayProfile): Boolean = connection.setDisplayProfile(profile)

    public override fun close() {
        connection.close()
    }
}
