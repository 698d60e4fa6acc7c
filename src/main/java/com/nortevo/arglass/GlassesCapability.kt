/*
 * Enumerates the features that a glasses connection may offer, such as IMU or camera.
 */
package com.nortevo.arglass

public enum class GlassesCapability {
    IMU,
    DISPLAY_MODE,
    DISPLAY_RESOLUTION,
    CAMERA,
    CALIBRATED_TIMEWARP_MESH,
    DEVICE_COOPERATIVE_TRACKING,
}
