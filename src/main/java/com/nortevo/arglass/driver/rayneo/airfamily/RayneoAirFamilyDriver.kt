// This package holds RayNeo Air display modes, calibration and VSync decoding but no USB ids
// and no IMU session, so this driver identifies no device and keeps the GlassesDriver defaults.
package com.nortevo.arglass.driver.rayneo.airfamily

import com.nortevo.arglass.driver.GlassesDriver

internal object RayneoAirFamilyDriver : GlassesDriver {
    override val id = "rayneo_air"
}
