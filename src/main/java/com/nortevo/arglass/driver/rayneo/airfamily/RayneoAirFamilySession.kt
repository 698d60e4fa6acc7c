/*
 * Declares clock metadata for Rayneo HID IMU samples: device-counter time paired with monotonic
 * host time at transport arrival.
 */
package com.nortevo.arglass.driver.rayneo.airfamily

import com.nortevo.arglass.ImuClockMetadata
import com.nortevo.arglass.ImuDeviceTimeSource
import com.nortevo.arglass.ImuHostTimeSource

internal val RAYNEO_HID_CLOCK = ImuClockMetadata(
    ImuDeviceTimeSource.DEVICE_COUNTER,
    ImuHostTimeSource.TRANSPORT_ARRIVAL_MONOTONIC,
    "rayneo.hid-device-tick",
)
