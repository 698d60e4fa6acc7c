package com.nortevo.arglass

import com.nortevo.arglass.calibration.HostMagneticCalibrator
import java.nio.ByteBuffer
import java.nio.ByteOrder

class LuciMagneticCalibration {
    private val calibrator = HostMagneticCalibrator()
    private var previous: FloatArray? = null

    /** Runs magnetic calibration only for Luci HID frames; all other IMU sources return null. */
    fun observe(sample: ImuSample): LuciMagneticCalibrationResult? {
        if (sample.clock?.sourceId != "luci.hid.imu.v1") return null
        val report = sample.rawReport?.takeIf {
            // The 45-byte minimum keeps the 12-byte read from byte 28 in bounds.
            it.size >= 45 && it[2] == 0x0a.toByte() && it[3] == 0x2c.toByte()
        } ?: return null
        // Three little-endian floats starting at byte 28 of the report
        val raw = ByteBuffer.wrap(report, 28, 12).order(ByteOrder.LITTLE_ENDIAN)
        val sensor = FloatArray(3) { raw.float }
        // Consecutive identical readings are dropped, so a repeated frame never reaches the
        // calibrator twice.
        if (previous?.contentEquals(sensor) == true) return null
        previous = sensor
        val update = calibrator.update(sensor)
        return LuciMagneticCalibrationResult(
            sensor,
            update.progress,
            update.calibration?.publicData(),
        )
    }

    /**
     * Clearing previous lets the next sample through even if it matches the last one.
     */
    fun reset() {
        previous = null
        calibrator.reset()
    }
}
