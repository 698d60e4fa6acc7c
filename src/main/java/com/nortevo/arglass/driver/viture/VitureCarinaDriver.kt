/*
 * Recognises VITURE Carina-family USB devices and opens sessions for them. identify returns a
 * model only when vitureProduct matches the CARINA family. open always builds a
 * VitureCarinaSession, whatever feature is requested.
 */
package com.nortevo.arglass.driver.viture

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.SessionFeature
import com.nortevo.arglass.driver.DriverSession
import com.nortevo.arglass.driver.GlassesDriver
import com.nortevo.arglass.driver.viture.raw.VitureCarinaSession
import java.util.concurrent.Executor

/**
 * VITURE Carina glasses. Every feature is served by a [VitureCarinaSession].
 */
object VitureCarinaDriver : GlassesDriver {
    override val id: String = "viture_carina"

    override fun identify(device: UsbDevice): GlassesModel? {
        // A device outside the Carina family yields null here, meaning this driver does not
        // recognise it.
        val product = vitureProduct(device, VitureProtocolFamily.CARINA) ?: return null
        return vitureModel(device, id, product)
    }

    /**
     * The requested feature is handed to the one session class rather than used to pick a class,
     * and the executor is not passed on.
     */
    override fun open(
        usbManager: UsbManager,
        device: UsbDevice,
        model: GlassesModel,
        feature: SessionFeature,
        executor: Executor,
        listener: ArGlassesListener,
    ): DriverSession = VitureCarinaSession(usbManager, device, model, feature, listener)
}
