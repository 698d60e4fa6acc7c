// This package holds no USB ids, session or protocol for XREAL Light glasses, so this driver identifies no
// device and keeps the GlassesDriver defaults.
package com.nortevo.arglass.driver.xreal.light

import com.nortevo.arglass.driver.GlassesDriver

internal object XrealLightDriver : GlassesDriver {
    override val id = "xreal_light"
}
