/*
 * Names where IMU calibration came from: device factory, host estimate, a mix, or none.
 */
package com.nortevo.arglass

enum class ImuCalibrationSource { DEVICE_FACTORY, HOST_ESTIMATE, MIXED, UNAVAILABLE }
