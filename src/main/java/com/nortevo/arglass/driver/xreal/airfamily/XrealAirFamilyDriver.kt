// This package holds XREAL Air IMU/MCU helpers but no USB ids for the Air family, so this
// driver identifies no device and keeps the GlassesDriver defaults.
package com.nortevo.arglass.driver.xreal.airfamily

import com.nortevo.arglass.driver.GlassesDriver

internal object XrealAirFamilyDriver : GlassesDriver {
    override val id = "xreal_air"
}
