package com.nortevo.arglass

/** Runtime options for the camera surface. */
public class ArGlassCameraSurfaceOptions @JvmOverloads constructor(
    /** Maximum number of consecutive empty reads. */
    public val maxEmptyReads: Int = 3,

    /** Interval between status updates, in milliseconds. */
    public val statusIntervalMs: Long = 500,
)
