package com.nortevo.arglass

/**
 * The feature components a [GlassesSession] may expose.
 */
enum class SessionFeature {
    /**
     * Declaration order fixes each constant's ordinal.
     */
    IMU, DISPLAY_MODE, ALL, VENDOR_RAW_CAPTURE, SINGLE_BUFFER_TRACKING
}
