package com.nortevo.arglass

/** Ordered weakest-to-strongest. */
enum class ImuCalibrationLevel { NONE, HOST_ESTIMATED, FACTORY }
