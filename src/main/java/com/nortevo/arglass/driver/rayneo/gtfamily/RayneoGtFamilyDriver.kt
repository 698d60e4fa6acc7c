// This package holds no USB ids, session or protocol for RayNeo GT glasses, so this driver identifies no
// device and keeps the GlassesDriver defaults.
package com.nortevo.arglass.driver.rayneo.gtfamily

import com.nortevo.arglass.driver.GlassesDriver

internal object RayneoGtFamilyDriver : GlassesDriver {
    override val id = "rayneo_gt"
}
