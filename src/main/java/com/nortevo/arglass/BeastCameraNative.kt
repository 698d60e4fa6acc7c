/*
 * JNI bindings loaded from ar_glass on first use; start turns a file descriptor into a handle for
 * stop and readFrame.
 */
package com.nortevo.arglass

internal object BeastCameraNative {
    init {
        System.loadLibrary("ar_glass")
    }

    external fun start(javaFd: Int): Long
    external fun stop(handle: Long)
    external fun readFrame(handle: Long): ByteArray
}
