package com.nortevo.usbdisplay.nativeio

/** A display session whose encoded AVC stream can be captured for inspection. */
interface AvcDiagnostics {
    /** Starts keeping the encoded stream from the next sync frame on. */
    fun captureAvc()

    /** The AVC bytes kept since captureAvc(), empty when none. */
    fun capturedAvc(): ByteArray
}
