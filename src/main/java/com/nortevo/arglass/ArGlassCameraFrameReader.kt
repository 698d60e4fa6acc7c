package com.nortevo.arglass

import java.io.Closeable
import java.io.IOException

/**
 * Frame source boundary for the in-app camera surface.
 */
public interface ArGlassCameraFrameReader : Closeable {
    /**
     * The source label; being Closeable, a reader should be closed when done.
     */
    public val name: String

    /**
     * Reads the next frame from the source.
     */
    @Throws(IOException::class)
    public fun readFrame(): ArGlassCameraFrame?
}
