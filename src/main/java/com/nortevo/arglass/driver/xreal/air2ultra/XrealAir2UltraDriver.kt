// This package holds no USB ids, session or protocol for XREAL Air 2 Ultra glasses, so this driver identifies no
// device and keeps the GlassesDriver defaults.
package com.nortevo.arglass.driver.xreal.air2ultra

import com.nortevo.arglass.driver.GlassesDriver

internal object XrealAir2UltraDriver : GlassesDriver {
    override val id = "xreal_air2_ultra"
}
