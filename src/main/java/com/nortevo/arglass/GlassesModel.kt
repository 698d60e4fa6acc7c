package com.nortevo.arglass

/**
 * What a driver identified: the glasses' identity, capabilities, display profiles and the input
 * contract of their tracking stream.
 */
data class GlassesModel(
    val id: String,
    val manufacturer: String,
    val displayName: String,
    val usbVendorId: Int?,
    val usbProductId: Int?,
    val capabilities: Set<GlassesCapability>,
    val driverId: String,
    val supportedDisplayProfiles: List<GlassesDisplayProfile> = emptyList(),
    val preferred2dDisplayProfile: GlassesDisplayProfile? = null,
    val preferred3dDisplayProfile: GlassesDisplayProfile? = null,
    val supportsRuntimeModeSwitch: Boolean = supportedDisplayProfiles.isNotEmpty(),
    val imuTrackingSupport: ImuTrackingSupport? = null,
    val trackingInputContract: TrackingInputContract? = null,
    val vendorRawCaptureFormat: String? = null,
    val displayGeometrySideBySide: Boolean = false,
) {
    /**
     * Glasses whose layout cannot be switched at runtime keep the layout the wearer selected on
     * the device.
     */
    val requiresManualDisplayMode: Boolean
        get() = !supportsRuntimeModeSwitch
}
