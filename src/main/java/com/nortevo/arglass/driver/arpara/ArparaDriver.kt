/*
 * Matches devices by USB vendor and product ID and describes a matching device as a GlassesModel
 * with one 2D and one 3D display profile. It then opens a session for a requested feature.
 * identify() returns null for any other device. open() builds an IVR display session for
 * DISPLAY_MODE, and for every other feature it builds an IVR IMU session that is given the optical
 * projection.
 */
package com.nortevo.arglass.driver.arpara

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.GlassesCapability
import com.nortevo.arglass.GlassesDisplayLayout
import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.GlassesOpticalProjection
import com.nortevo.arglass.GlassesProjectionSource
import com.nortevo.arglass.GlassesTangentFov
import com.nortevo.arglass.ImuCalibrationState
import com.nortevo.arglass.ImuInputContract
import com.nortevo.arglass.ImuTrackingSupport
import com.nortevo.arglass.SessionFeature
import com.nortevo.arglass.driver.DriverSession
import com.nortevo.arglass.driver.GlassesDriver
import com.nortevo.arglass.driver.ivr.IvrDisplaySession
import com.nortevo.arglass.driver.ivr.IvrImuSession

import java.util.concurrent.Executor

internal object ArparaDriver : GlassesDriver {
    override val id = "arpara_5k"

    override fun identify(device: UsbDevice): GlassesModel? {
        // Both checks must pass. Vendor 0x2C30 with product 0x1051 matches, while vendor 0x2C30
        // with product 0x1052, or any other vendor, returns null.
        if (device.vendorId != 0x2C30 || device.productId !in SUPPORTED_PRODUCTS) {
            return null
        }
        // Both product IDs get the same description, with only usbProductId differing. mono is the
        // preferred 2D profile and stereo the preferred 3D one.
        return GlassesModel(
            id = id,
            manufacturer = "arpara",
            displayName = "5K",
            usbVendorId = device.vendorId,
            usbProductId = device.productId,
            capabilities = setOf(GlassesCapability.IMU, GlassesCapability.DISPLAY_MODE),
            driverId = id,
            supportedDisplayProfiles = listOf(mono, stereo),
            preferred2dDisplayProfile = mono,
            preferred3dDisplayProfile = stereo,
            imuTrackingSupport = ImuTrackingSupport(6, ImuCalibrationState()),
            trackingInputContract = ImuInputContract(
                experimentalAssumptions = "XYZ 按 SteamVR 驱动口径，逐台 IMU 安装角未知，尚未真机验证"
            ),
            vendorRawCaptureFormat = "arpara.hid.imu.v1",
        )
    }

    @Throws(InterruptedException::class)
    override fun open(
        usbManager: UsbManager,
        device: UsbDevice,
        model: GlassesModel,
        feature: SessionFeature,
        executor: Executor,
        listener: ArGlassesListener
    ): DriverSession =
        if (feature == SessionFeature.DISPLAY_MODE) {
            IvrDisplaySession(usbManager, device, model, arpara = true)
        } else {
            IvrImuSession(usbManager, device, executor, listener, model, feature, projection)
        }

    /**
     * Equal tangent magnitudes on all four sides give a symmetric frustum with matching horizontal
     * and vertical extent. This property and the profiles sit below identify() and open() but are
     * read only inside them, so the object has already initialized them in declaration order by
     * the time either one runs.
     */
    private val projection = GlassesOpticalProjection(
        tangents = GlassesTangentFov(
            left = -0.6412284f,
            right = 0.6412284f,
            top = 0.6412284f,
            bottom = -0.6412284f
        ),
        source = GlassesProjectionSource.VENDOR_RENDERING_PROFILE,
        sourceId = VERIFIED_PROFILE_REFERENCE,
    )

    private val mono = GlassesDisplayProfile(
        id = "arpara_2d_nominal",
        width = 2560,
        height = 1440,
        refreshRateHz = 60,
        layout = GlassesDisplayLayout.MONO_2D,
        requiresDeviceModeReadback = false
    )

    /**
     * Both profiles run at 60 Hz, so switching between them changes resolution and layout but not
     * refresh rate.
     */
    private val stereo = GlassesDisplayProfile(
        id = "arpara_full_sbs_nominal",
        width = 3840,
        height = 1920,
        refreshRateHz = 60,
        layout = GlassesDisplayLayout.FULL_SBS_3D,
        requiresDeviceModeReadback = false
    )

    /**
     * The two literals are joined at compile time, which const val allows, and the result becomes
     * the projection's sourceId.
     */
    private const val VERIFIED_PROFILE_REFERENCE = "arpara.ivrview." + "vrg9080-5k"
    /**
     * identify() checks membership in this set, so adding an ID here makes identify() accept that
     * product with the same model description.
     */
    private val SUPPORTED_PRODUCTS = setOf(0x1050, 0x1051)
}
