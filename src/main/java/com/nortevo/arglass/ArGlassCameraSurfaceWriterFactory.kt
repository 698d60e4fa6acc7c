/*
 * A factory that opens a camera-frame writer bound to an Android Surface; being a fun interface, a
 * lambda can implement it.
 */
package com.nortevo.arglass

import android.view.Surface

fun interface ArGlassCameraSurfaceWriterFactory {
    fun open(surface: Surface): ArGlassCameraSurfaceWriter
}
