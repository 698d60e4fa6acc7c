/*
 * Lists two options for the clock that gives an IMU sample its host time.
 */
package com.nortevo.arglass

public enum class ImuHostTimeSource {
    TRANSPORT_ARRIVAL_MONOTONIC,
    SYNCHRONIZED_DEVICE_MONOTONIC
}
