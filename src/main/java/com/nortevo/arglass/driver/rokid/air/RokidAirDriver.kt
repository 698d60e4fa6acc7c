// This package holds no USB ids, session or protocol for Rokid Air glasses, so this driver identifies no
// device and keeps the GlassesDriver defaults.
package com.nortevo.arglass.driver.rokid.air

import com.nortevo.arglass.driver.GlassesDriver

internal object RokidAirDriver : GlassesDriver {
    override val id = "rokid_air"
}
