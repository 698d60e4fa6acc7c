package com.nortevo.arglass

/**
 * Only onSample and onStatus must be implemented; calling any other input the consumer has not
 * overridden throws.
 */
interface PhoneAtwSink {
    /**
     * Receives IMU samples together with the calibration, if any.
     */
    fun onSample(sample: ImuSample, calibration: ImuCalibrationData?)
    /**
     * Receives fused device pose samples; rejected unless the consumer overrides this.
     */
    fun onDevicePose(sample: DevicePoseSample) {
        throw IllegalStateException("This consumer does not accept fused device pose")
    }
    /**
     * Receives device display VSync samples; rejected unless the consumer overrides this.
     */
    fun onDisplayVsync(sample: DisplayVsyncSample) {
        throw IllegalStateException("This consumer does not accept device display VSync")
    }
    /**
     * Receives vendor raw gyro/accel samples; rejected unless the consumer overrides this.
     */
    fun onVendorRawSample(sample: VendorRawImuSample, calibration: ImuCalibrationData) {
        throw IllegalStateException("This consumer does not accept unqualified vendor RAW")
    }
    fun onStatus(message: String)
}
