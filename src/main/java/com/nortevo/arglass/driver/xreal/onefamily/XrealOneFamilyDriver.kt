/*
 * Recognises the supported glasses by USB vendor and product id and describes each one as a
 * GlassesModel. It also opens sessions that use XrealOneDisplayModeProtocol. identify must succeed
 * before open is called, because open takes the model it returns. The two USB match helpers share
 * the same product table, so adding a product id there makes it recognised everywhere.
 */
package com.nortevo.arglass.driver.xreal.onefamily

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager

import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.CooperativeInputContract
import com.nortevo.arglass.DeviceCooperationProtocol
import com.nortevo.arglass.GlassesCapability
import com.nortevo.arglass.GlassesDisplayLayout
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.ImuTrackingSupport
import com.nortevo.arglass.SessionFeature
import com.nortevo.arglass.driver.DriverSession
import com.nortevo.arglass.driver.GlassesDriver

import java.util.concurrent.Executor

internal object XrealOneFamilyDriver : GlassesDriver {
    /**
     * Used as the driverId of every model, and also as the model id for every product except
     * AURA_APPLICATION_PID.
     */
    override val id = "xreal_one"

    /**
     * Every product is matched only under this vendor id.
     */
    private const val VID = 0x3318
    /**
     * This product id gets a different model id, has no camera capability, and is excluded from
     * eye-host matching.
     */
    private const val AURA_APPLICATION_PID = 0x043A

    /**
     * Keys are the recognised product ids and values are the display names shown in the model.
     */
    private val applicationProducts = mapOf(
        0x0436 to "One Pro",
        0x0438 to "One",
        AURA_APPLICATION_PID to "Aura",
        0x043E to "1S",
        0x0444 to "1 Pro+"
    )

    /**
     * Both ids must match: the right product id under another vendor id returns false.
     */
    internal fun matchesApplicationUsb(vendorId: Int, productId: Int): Boolean =
        vendorId == VID && productId in applicationProducts

    /**
     * Accepts every application product except AURA_APPLICATION_PID.
     */
    internal fun matchesEyeHostUsb(vendorId: Int, productId: Int): Boolean =
        matchesApplicationUsb(vendorId, productId) && productId != AURA_APPLICATION_PID

    /**
     * Returns null for unrecognised devices, so other drivers can be tried.
     */
    override fun identify(device: UsbDevice): GlassesModel? {
        // This check guarantees the product id is a key of applicationProducts, so getValue below
        // finds it.
        if (!matchesApplicationUsb(device.vendorId, device.productId)) return null
        // Decides both the model id and whether CAMERA is added to the capability set.
        val isAura = device.productId == AURA_APPLICATION_PID
        // The preferred 2D and 3D profiles are the first profiles with MONO_2D and FULL_SBS_3D
        // layout, and either one is null if no profile has that layout.
        return GlassesModel(
            id = if (isAura) "xreal_aura" else id,
            manufacturer = "XREAL",
            displayName = applicationProducts.getValue(device.productId),
            usbVendorId = VID,
            usbProductId = device.productId,
            capabilities = setOf(
                GlassesCapability.IMU,
                GlassesCapability.DISPLAY_MODE,
                GlassesCapability.DISPLAY_RESOLUTION,
                GlassesCapability.DEVICE_COOPERATIVE_TRACKING
            ) + if (isAura) emptySet() else setOf(GlassesCapability.CAMERA),
            driverId = id,
            supportedDisplayProfiles = XrealOneDisplayModeProtocol.profiles,
            preferred2dDisplayProfile = XrealOneDisplayModeProtocol.profiles
                .firstOrNull { it.layout == GlassesDisplayLayout.MONO_2D },
            preferred3dDisplayProfile = XrealOneDisplayModeProtocol.profiles
                .firstOrNull { it.layout == GlassesDisplayLayout.FULL_SBS_3D },
            imuTrackingSupport = ImuTrackingSupport(
                axisCount = 9,
                calibrationState = XrealOneFactoryCalibration.STATE
            ),
            trackingInputContract = CooperativeInputContract(DeviceCooperationProtocol.XREAL_X1)
        )
    }

    /**
     * Same as the overload below, but passes a null ConnectivityManager.
     */
    override fun open(
        usbManager: UsbManager,
        device: UsbDevice,
        model: GlassesModel,
        feature: SessionFeature,
        executor: Executor,
        listener: ArGlassesListener
    ): DriverSession =
        XrealOneFamilySession(
            connectivityManager = null,
            usbManager = usbManager,
            device = device,
            model = model,
            feature = feature,
            executor = executor,
            listener = listener,
            displayModeProtocol = XrealOneDisplayModeProtocol
        )

    /**
     * Forwards every argument unchanged and always uses XrealOneDisplayModeProtocol for display
     * modes.
     */
    override fun open(
        connectivityManager: ConnectivityManager?,
        usbManager: UsbManager,
        device: UsbDevice,
        model: GlassesModel,
        feature: SessionFeature,
        executor: Executor,
        listener: ArGlassesListener
    ): DriverSession =
        XrealOneFamilySession(
            connectivityManager = connectivityManager,
            usbManager = usbManager,
            device = device,
            model = model,
            feature = feature,
            executor = executor,
            listener = listener,
            displayModeProtocol = XrealOneDisplayModeProtocol
        )
}
