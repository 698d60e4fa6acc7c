/*
 * Describes a detected VITURE USB device to the runtime as a GlassesModel and finds the catalogue
 * product that matches a device and protocol family. vitureProduct checks the vendor ID, looks up
 * the product ID in VitureProducts and keeps the entry only when its family matches. vitureModel
 * then derives capabilities, display profiles, the tracking input contract and the raw capture
 * format from that entry's family. CARINA products get no display modes and an IMU input contract,
 * while the other two families get a pose input contract.
 */
package com.nortevo.arglass.driver.viture

import android.hardware.usb.UsbDevice
import com.nortevo.arglass.GlassesCapability
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.ImuCalibrationState
import com.nortevo.arglass.ImuInputContract
import com.nortevo.arglass.ImuTrackingSupport
import com.nortevo.arglass.PoseInputContract

fun vitureModel(device: UsbDevice, driverId: String, product: VitureProduct): GlassesModel {
    // CARINA is the only family without display modes, and this one flag gates the capability, the
    // profile list, both preferred profiles and runtime switching together.
    val supportsDisplayModes = product.family != VitureProtocolFamily.CARINA
    // The id uses the product ID in lowercase hex without padding, so 0x1301 gives "viture_1301".
    return GlassesModel(
        id = "viture_${device.productId.toString(16)}",
        manufacturer = "VITURE",
        displayName = product.name,
        usbVendorId = device.vendorId,
        usbProductId = device.productId,
        capabilities = buildSet {
            // In the shown catalogue every non-CARINA product has rawAxes 6 or 9, and Ultra is
            // CARINA, so every listed product gets both capabilities.
            if (product.rawAxes != null || product.family == VitureProtocolFamily.CARINA) {
                add(GlassesCapability.IMU); add(GlassesCapability.DISPLAY_RESOLUTION)
            }
            if (supportsDisplayModes) add(GlassesCapability.DISPLAY_MODE)
        },
        driverId = driverId,
        supportedDisplayProfiles = if (supportsDisplayModes) VitureDisplayModes.standardProfiles else emptyList(),
        preferred2dDisplayProfile = if (supportsDisplayModes) VitureDisplayModes.default2d else null,
        preferred3dDisplayProfile = if (supportsDisplayModes) VitureDisplayModes.default3d else null,
        supportsRuntimeModeSwitch = supportsDisplayModes,
        imuTrackingSupport = ImuTrackingSupport(6, ImuCalibrationState()),
        trackingInputContract = if (product.family == VitureProtocolFamily.CARINA) {
            // CARINA supplies IMU samples rather than poses, so it gets an IMU contract; GEN1_V1
            // and GEN2_V2 get a pose contract whose assumption text depends on the family.
            ImuInputContract(
                experimentalAssumptions = "SDK-corrected SI counts; T_gl_imu direction inferred; physical " +
                        "mounting/mono optics await validation",
            )
        } else PoseInputContract(
            experimentalAssumptions = if (product.family == VitureProtocolFamily.GEN1_V1)
                "Gen1 SDK Euler camera convention; vendor package axes validated " +
                        "(backward,left,up) on VITURE Pro 2026-11-11 via RAW accel/gyro; " +
                        "per-model wearer validation pending; double buffer only"
                else "Gen2 OpenGL pose confirmed with SDK; mono optics await hardware validation",
        ),
        vendorRawCaptureFormat = when (product.family) {
            // The when has no else branch, so a new enum family stops compilation until it is
            // given a capture format here.
            VitureProtocolFamily.GEN1_V1 -> "viture.v1.raw"
            VitureProtocolFamily.GEN2_V2 -> "viture.v2.raw"
            VitureProtocolFamily.CARINA -> "viture.carina.counts"
        },
        displayGeometrySideBySide = product.family == VitureProtocolFamily.GEN2_V2,
    )
}

/**
 * Returns null when the vendor differs, the product ID is not catalogued, or the catalogued family
 * is not the one asked for, so a caller never gets a product from another family.
 */
internal fun vitureProduct(device: UsbDevice, family: VitureProtocolFamily): VitureProduct? {
    if (device.vendorId != VitureProducts.VENDOR_ID) return null
    val product = VitureProducts.byProductId[device.productId] ?: return null
    return product.takeIf { it.family == family }
}
