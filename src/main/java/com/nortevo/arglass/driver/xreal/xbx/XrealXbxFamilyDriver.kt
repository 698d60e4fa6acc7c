/*
 * Recognizes USB glasses by vendor and product id, describes them as a GlassesModel, and opens
 * sessions for them. identify returns that model, which open then receives together with the
 * device. Each session is built with the shared XrealXbxDisplayModeProtocol object, whose profile
 * list also fills the model.
 */
package com.nortevo.arglass.driver.xreal.xbx

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.GlassesCapability
import com.nortevo.arglass.GlassesDisplayLayout
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.ImuInputContract
import com.nortevo.arglass.ImuTrackingSupport
import com.nortevo.arglass.SessionFeature
import com.nortevo.arglass.XrealImuReportContract
import com.nortevo.arglass.driver.DriverSession
import com.nortevo.arglass.driver.GlassesDriver
import java.util.concurrent.Executor

object XrealXbxFamilyDriver : GlassesDriver {
    /**
     * Both product ids report this same driver id through driverId, while their model ids differ.
     */
    override val id: String = "xreal_xbx_a01"
    private const val VID = 0x3318
    /**
     * Product ids not listed here make identify return null, even when the vendor id matches.
     */
    private val devices =
        mapOf(
            0x0440 to DeviceIdentity("xreal_xbx_a01", "XBX A01", 6),
            0x0442 to DeviceIdentity("xreal_xbx_a01_plus", "XBX A01 Plus", 7),
        )

    override fun identify(device: UsbDevice): GlassesModel? {
        if (device.vendorId != VID) return null
        val identity = devices[device.productId] ?: return null
        return GlassesModel(
            id = identity.modelId,
            manufacturer = "XREAL",
            displayName = identity.name,
            usbVendorId = VID,
            usbProductId = device.productId,
            capabilities = setOf(
                GlassesCapability.IMU,
                GlassesCapability.DISPLAY_MODE,
                GlassesCapability.DISPLAY_RESOLUTION,
                GlassesCapability.CALIBRATED_TIMEWARP_MESH,
            ),
            driverId = id,
            supportedDisplayProfiles = XrealXbxDisplayModeProtocol.profiles,
            preferred2dDisplayProfile = XrealXbxDisplayModeProtocol.profiles.firstOrNull {
                // firstOrNull takes the first match in the protocol's profile order, and gives
                // null when no 60 Hz mono profile exists.
                it.layout == GlassesDisplayLayout.MONO_2D && it.refreshRateHz == 60
            },
            preferred3dDisplayProfile = XrealXbxDisplayModeProtocol.profiles.firstOrNull {
                it.layout == GlassesDisplayLayout.FULL_SBS_3D && it.refreshRateHz == 60
            },
            imuTrackingSupport = ImuTrackingSupport(9, XrealXbxCalibration.FACTORY_CALIBRATION),
            trackingInputContract = ImuInputContract(XrealImuReportContract(identity.hardwareKind)),
        )
    }

    /**
     * The model and device are passed to the session as they are, with no new vendor or product
     * check.
     */
    override fun open(
        usbManager: UsbManager,
        device: UsbDevice,
        model: GlassesModel,
        feature: SessionFeature,
        executor: Executor,
        listener: ArGlassesListener,
    ): DriverSession = XrealXbxSession(
        usbManager, device, model, feature, executor, listener, XrealXbxDisplayModeProtocol,
    )

    /**
     * hardwareKind, 6 or 7 in the table above, selects the IMU report contract built in identify.
     */
    private data class DeviceIdentity(val modelId: String, val name: String, val hardwareKind: Int)
}
