// This package holds no USB ids, session or protocol for Grawoow G530 glasses, so this driver identifies no
// device and keeps the GlassesDriver defaults.
package com.nortevo.arglass.driver.grawoow.g530

import com.nortevo.arglass.driver.GlassesDriver

internal object GrawoowG530Driver : GlassesDriver {
    override val id = "grawoow_g530"
}
