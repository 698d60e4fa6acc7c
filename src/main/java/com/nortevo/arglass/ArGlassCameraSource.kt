package com.nortevo.arglass

/** User-selectable camera sources. */
public enum class ArGlassCameraSource {
    /**
     * ordinal follows declaration order, so reordering these changes each entry's ordinal.
     */
    BEST,

    XREAL_ONE_EYE,

    BEAST,
}
