package com.nortevo.arglass.driver.rayneo.airfamily

import com.nortevo.arglass.ImuMountingCalibration
import com.nortevo.arglass.ImuMountingRotation
import com.nortevo.arglass.ImuMountingSource

/**
 * Static IMU-to-display mounting calibration for the RayNeo Air family,
 * taken from vendor model data.
 */
val rayneoMounting = ImuMountingCalibration(
    sensorFromEye = ImuMountingRotation(
        x = 0.10125102f,
        y = -0.00146859f,
        z = 0.01442838f,
        w = 0.99475520f,
    ),
    source = ImuMountingSource.VENDOR_MODEL,
    sourceId = "rayneo.xr-2.1.1-new-vqf-output",
)

/**
 * Converts one RayNeo package vector to the runtime axis convention,
 * mapping `(x, y, z)` to `(x, -z, y)`.
 */
fun toRuntimeFrame(packageVector: FloatArray): FloatArray =
    floatArrayOf(packageVector[0], -packageVector[2], packageVector[1])
