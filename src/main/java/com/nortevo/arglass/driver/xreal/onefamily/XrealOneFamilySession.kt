package com.nortevo.arglass.driver.xreal.onefamily

import com.nortevo.arglass.ImuClockMetadata
import com.nortevo.arglass.ImuDeviceTimeSource
import com.nortevo.arglass.ImuHostTimeSource

// Samples are stamped on arrival from the native transport.
private val ONE_ARRIVAL_CLOCK = ImuClockMetadata(
    deviceTimeSource = ImuDeviceTimeSource.DEVICE_COUNTER,
    hostTimeSource = ImuHostTimeSource.TRANSPORT_ARRIVAL_MONOTONIC,
    timestampEpoch = "xreal-one.native-tcp-read"
)
