package com.nortevo.arglass

/** Each setting with the range of values it accepts. */
enum class VitureBeastSetting(val values: IntRange) {
    TRANSPORT(0..1),
    NATIVE_DOF(0..2),
    SIDE_MODE(0..1),
    /**
     * DISTANCE alone starts at 1, so 0 is out of range.
     */
    DISTANCE(1..10),
    SIZE(0..4)
}
