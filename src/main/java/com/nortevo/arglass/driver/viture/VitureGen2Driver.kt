/*
 * Recognises gen2/V2 devices. Products flagged nativeDof get a hand-built Beast GlassesModel with
 * display profiles from VitureBeastProtocol, while other products get the shared vitureModel. open
 * re-checks the product family and then always builds a VitureV2Session, passing the feature
 * through.
 */
package com.nortevo.arglass.driver.viture

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.GlassesCapability
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.ImuCalibrationState
import com.nortevo.arglass.ImuTrackingSupport
import com.nortevo.arglass.PoseInputContract
import com.nortevo.arglass.SessionFeature
import com.nortevo.arglass.driver.DriverSession
import com.nortevo.arglass.driver.GlassesDriver
import com.nortevo.arglass.driver.viture.beast.VitureBeastProtocol
import java.util.concurrent.Executor

/** VITURE gen2/V2 glasses. Products with native DOF are exposed as the Beast model. */
object VitureGen2Driver : GlassesDriver {
    override val id: String = "viture_gen2"

    /**
     * A single buffer selects SINGLE_BUFFER_TRACKING; otherwise the whole feature set, ALL, is
     * requested.
     */
    override fun phoneAtwFeature(singleBuffer: Boolean): SessionFeature =
        if (singleBuffer) SessionFeature.SINGLE_BUFFER_TRACKING else SessionFeature.ALL

    override fun identify(device: UsbDevice): GlassesModel? {
        val product = vitureProduct(device, VitureProtocolFamily.GEN2_V2) ?: return null
        // A product without native DOF uses the common model, built with this driver's id.
        if (!product.nativeDof) return vitureModel(device, id, product)
        // The model id "viture_beast" differs from driverId "viture_gen2", so the model names a
        // separate model while still pointing back to this driver. Its capabilities are fixed to
        // four entries.
        return GlassesModel(
            id = "viture_beast",
            manufacturer = "VITURE",
            displayName = product.name,
            usbVendorId = VitureProducts.VENDOR_ID,
            usbProductId = device.productId,
            capabilities = setOf(
                GlassesCapability.IMU,
                GlassesCapability.DISPLAY_MODE,
                GlassesCapability.DISPLAY_RESOLUTION,
                GlassesCapability.CAMERA,
            ),
            driverId = id,
            supportedDisplayProfiles = VitureBeastProtocol.displayProfiles,
            preferred2dDisplayProfile = VitureBeastProtocol.twoDimensionalProfile,
            preferred3dDisplayProfile = VitureBeastProtocol.fullSbs3dProfile,
            imuTrackingSupport = ImuTrackingSupport(9, ImuCalibrationState()),
            trackingInputContract = PoseInputContract(),
            vendorRawCaptureFormat = "viture.v2.raw",
        )
    }

    /**
     * requireNotNull throws IllegalArgumentException if the device is not a gen2 product. The
     * product found is then discarded by let, so it only serves as a guard.
     */
    override fun open(
        usbManager: UsbManager,
        device: UsbDevice,
        model: GlassesModel,
        feature: SessionFeature,
        executor: Executor,
        listener: ArGlassesListener,
    ): DriverSession =
        requireNotNull(vitureProduct(device, VitureProtocolFamily.GEN2_V2))
            .let { VitureV2Session(usbManager, device, model, feature, executor, listener) }
}
