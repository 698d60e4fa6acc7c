package com.nortevo.arglass

/** How a tracker may use the gyroscope temperature biases of an [ImuCalibrationData]. */
enum class ImuTemperatureBiasUsage {
    REFERENCE_ONLY,
    VENDOR_TRACKER_FRAME,
    CORRECTED_FRAME_DISCRETE,
    CORRECTED_FRAME_VITURE_GRID,
}
