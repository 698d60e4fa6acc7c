/*
 * Declares a closeable camera-frame writer exposing a source name and a step that writes one
 * frame.
 */
package com.nortevo.arglass

import java.io.Closeable
import java.io.IOException

interface ArGlassCameraSurfaceWriter : Closeable {
    val sourceName: String

    @Throws(IOException::class, InterruptedException::class)
    fun writeFrame(): Boolean
}
