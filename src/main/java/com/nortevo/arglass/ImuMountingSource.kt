/*
 * Lists where a mounting calibration comes from: device factory, vendor model or host estimate.
 */
package com.nortevo.arglass

public enum class ImuMountingSource {
    DEVICE_FACTORY,
    VENDOR_MODEL,
    HOST_ESTIMATE
}
