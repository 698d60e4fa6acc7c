/*
 * Lists two points at which magnetic correction may apply to IMU data.
 */
package com.nortevo.arglass

public enum class ImuMagneticCorrectionStage {
    TRACKING_INPUT,
    BEFORE_VENDOR_TRANSFORM
}
