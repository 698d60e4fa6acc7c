package com.nortevo.arglass

import java.io.Closeable

/**
 * A native MCU timing endpoint handed to the tracker; [nativeEndpoint] is its handle and stays
 * valid until [close].
 */
class XrealMcuTimingEndpoint(
    val nativeEndpoint: Long,
    private val release: () -> Unit,
) : Closeable {
    private var closed = false

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        release()
    }
}
