package com.nortevo.arglass

/** The XREAL IMU report variant, selected by the device's hardware kind. */
data class XrealImuReportContract(val hardwareKind: Int)
