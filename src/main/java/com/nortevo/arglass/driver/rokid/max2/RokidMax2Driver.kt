// This package holds no USB ids, session or protocol for Rokid Max 2 glasses, so this driver identifies no
// device and keeps the GlassesDriver defaults.
package com.nortevo.arglass.driver.rokid.max2

import com.nortevo.arglass.driver.GlassesDriver

internal object RokidMax2Driver : GlassesDriver {
    override val id = "rokid_max2"
}
