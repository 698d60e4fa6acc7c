// This package holds Goovis optics and an IMU clock but no USB ids and no session, so this
// driver identifies no device and keeps the GlassesDriver defaults.
package com.nortevo.arglass.driver.goovis.g3family

import com.nortevo.arglass.driver.GlassesDriver

internal object GoovisG3FamilyDriver : GlassesDriver {
    override val id = "goovis_g3"
}
