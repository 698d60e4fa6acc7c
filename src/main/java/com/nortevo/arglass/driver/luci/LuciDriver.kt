// This package holds LUCI display controls and IMU handling (through the IVR sessions) but
// no USB ids, so this driver identifies no device and keeps the GlassesDriver defaults.
package com.nortevo.arglass.driver.luci

import com.nortevo.arglass.driver.GlassesDriver

internal object LuciDriver : GlassesDriver {
    override val id = "luci_display"
}
