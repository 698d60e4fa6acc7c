package com.nortevo.arglass.driver.viture.raw

/**
 * The Carina factory configuration as the native protobuf decoder returns it: the 4x4 glasses
 * from IMU transform and the panel resolution (width, height), each null when absent.
 */
class VitureCarinaFactoryConfiguration(
    val glassesImuTransform: FloatArray?,
    val resolution: IntArray?,
)
