/*
 * Callback surface for glasses events: device list changes, permission results, status text, IMU
 * samples and calibration, pose, raw vendor IMU data and display vsync.
 */
package com.nortevo.arglass

/**
 * Every method has an empty default body, so implementers override only the events they care
 * about.
 */
interface ArGlassesListener {
    fun onDevicesChanged(devices: List<ConnectedGlasses>) {}
    fun onPermissionResult(device: ConnectedGlasses, granted: Boolean) {}
    fun onStatus(message: String) {}
    fun onImuSample(sample: ImuSample) {}
    fun onImuCalibration(calibration: ImuCalibrationData) {}
    fun onImuHostCalibrationProgress(progress: ImuHostCalibrationProgress) {}
    fun onDevicePose(sample: DevicePoseSample) {}
    fun onVendorRawImuSample(sample: VendorRawImuSample) {}
    fun onDisplayVsync(sample: DisplayVsyncSample) {}
}
