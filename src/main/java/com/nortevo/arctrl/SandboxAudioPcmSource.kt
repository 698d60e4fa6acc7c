/*
 * Wraps native PCM capture in an AutoCloseable lifecycle: start() begins native capture, readPcm16
 * fills a caller buffer, and close() stops it. An atomic flag lets only the first start, and the
 * first close after it, reach native code.
 */
package com.nortevo.arctrl

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

internal class SandboxAudioPcmSource : AutoCloseable {
    private val started = AtomicBoolean(false)

    fun start() {
        if (started.compareAndSet(false, true)) {
            nativeStart()
        }
    }

    fun readPcm16(
        buffer: ByteBuffer,
        sampleRate: Int,
        channelCount: Int,
        frameCount: Int,
        timeoutMs: Int,
    ): Int {
        // Reading before start, or after close, throws IllegalStateException.
        check(started.get()) { "sandbox PCM source is not started" }
        return nativeReadPcm16(buffer, sampleRate, channelCount, frameCount, timeoutMs)
    }

    override fun close() {
        if (started.compareAndSet(true, false)) {
            nativeStop()
        }
    }

    private external fun nativeStart()

    private external fun nativeReadPcm16(
        buffer: ByteBuffer,
        sampleRate: Int,
        channelCount: Int,
        frameCount: Int,
        timeoutMs: Int,
    ): Int

    private external fun nativeStop()

    private companion object {
        init {
            System.loadLibrary("arctrl_mirror")
        }
    }
}
