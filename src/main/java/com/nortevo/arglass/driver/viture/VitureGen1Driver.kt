/*
 * Recognises VITURE gen1/V1 devices and chooses a session class from the requested feature.
 * DISPLAY_MODE gets a display session, VENDOR_RAW_CAPTURE gets a raw capture session, and every
 * other feature falls to VitureV1TrackingSession.
 */
package com.nortevo.arglass.driver.viture

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.SessionFeature
import com.nortevo.arglass.driver.DriverSession
import com.nortevo.arglass.driver.GlassesDriver
import com.nortevo.arglass.driver.viture.raw.VitureV1DisplaySession
import com.nortevo.arglass.driver.viture.raw.VitureV1RawCaptureSession
import java.util.concurrent.Executor

/** VITURE gen1/V1 glasses. */
object VitureGen1Driver : GlassesDriver {
    override val id: String = "viture_gen1"

    /**
     * A non-gen1 product short-circuits the let chain to null.
     */
    override fun identify(device: UsbDevice): GlassesModel? =
        vitureProduct(device, VitureProtocolFamily.GEN1_V1)?.let { vitureModel(device, id, it) }

    override fun open(
        usbManager: UsbManager,
        device: UsbDevice,
        model: GlassesModel,
        feature: SessionFeature,
        executor: Executor,
        listener: ArGlassesListener,
    ): DriverSession = when (feature) {
        // The display session is the only one of the three that receives the executor.
        SessionFeature.DISPLAY_MODE ->
            VitureV1DisplaySession(usbManager, device, executor, listener)
        SessionFeature.VENDOR_RAW_CAPTURE ->
            VitureV1RawCaptureSession(usbManager, device, listener)
        else -> VitureV1TrackingSession(usbManager, device, model, listener)
    }
}
