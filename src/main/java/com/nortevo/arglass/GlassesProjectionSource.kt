/*
 * Labels where glasses projection parameters come from, from simulated configuration to device
 * calibration or vendor profiles.
 */
package com.nortevo.arglass

enum class GlassesProjectionSource {
    SIMULATED_CONFIGURATION,
    DEVICE_CALIBRATION,
    NOMINAL_SPEC_APPROXIMATION,
    VENDOR_DEMO_APPROXIMATION,
    VENDOR_RENDERING_PROFILE,
}
