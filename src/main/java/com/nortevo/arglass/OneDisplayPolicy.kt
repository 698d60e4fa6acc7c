package com.nortevo.arglass

import com.nortevo.arglass.driver.xreal.onefamily.XrealOneDisplayControls
import com.nortevo.arglass.driver.xreal.onefamily.XrealOneFamilyDriver
import java.util.function.BooleanSupplier

/** The display defaults the cooperative runtime applies to XREAL One family glasses. */
object OneDisplayPolicy {
    @JvmStatic
    fun displayControls(): XrealDisplayControls = XrealOneDisplayControls()

    /** Every model the One family driver identified takes the One display policy. */
    @JvmStatic
    fun supports(model: GlassesModel): Boolean = model.driverId == XrealOneFamilyDriver.id

    /** Applies the brightness policy through [controls] and returns the device's report. */
    @JvmStatic
    fun apply(controls: XrealDisplayControls, lowPersistence: Boolean, cancelled: BooleanSupplier): String =
        (controls as XrealOneDisplayControls).applyPolicy(lowPersistence, cancelled)
}
