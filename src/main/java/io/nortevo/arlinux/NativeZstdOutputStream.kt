/*
 * Compresses bytes written to it into Zstandard data sent on to target through a native encoder
 * handle. write passes its slice to nativeEncode repeatedly, forwarding counts[1] output bytes and
 * advancing by the counts[0] bytes consumed. close calls nativeEncode with finish set until it
 * returns 0, then frees the handle and closes target.
 */
package io.nortevo.arlinux

import java.io.IOException
import java.io.OutputStream

/** Zstandard output stream backed by a native encoder. */
class NativeZstdOutputStream @Throws(IOException::class) constructor(private val target: OutputStream) : OutputStream() {
    private val output = ByteArray(131591)
    private val counts = IntArray(2)
    /**
     * Set to zero after close, which write and close both check.
     */
    private var encoder = nativeCreate()

    init {
        if (encoder == 0L) throw IOException("cannot create Zstandard encoder")
    }

    @Throws(IOException::class)
    override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)

    @Throws(IOException::class)
    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        if (encoder == 0L) throw IOException("encoder closed")
        // Comparing against size minus length avoids the overflow that offset plus length could
        // cause.
        if (offset < 0 || length < 0 || offset > bytes.size - length) {
            throw IndexOutOfBoundsException()
        }
        var position = offset
        var remaining = length
        while (remaining > 0) {
            val status = nativeEncode(
                encoder, bytes, position, remaining, output, counts, false
            )
            if (status < 0) throw IOException("Zstandard encode failed")
            // Output is forwarded on every pass, even when counts[1] is zero.
            target.write(output, 0, counts[1])
            position += counts[0]
            remaining -= counts[0]
        }
    }

    @Throws(IOException::class)
    override fun close() {
        // A second close returns at once.
        if (encoder == 0L) return
        try {
            // Repeats while nativeEncode returns nonzero, which this code treats as more finished
            // output still pending.
            do {
                val status = nativeEncode(
                    encoder, ByteArray(0), 0, 0, output, counts, true
                )
                if (status < 0) throw IOException("Zstandard finish failed")
                target.write(output, 0, counts[1])
            } while (status != 0)
        } finally {
            // Runs even when finishing throws, so the handle is released and target closed exactly
            // once.
            nativeFree(encoder)
            encoder = 0L
            target.close()
        }
    }

    private external fun nativeCreate(): Long
    private external fun nativeFree(encoder: Long)
    private external fun nativeEncode(
        encoder: Long,
        input: ByteArray,
        offset: Int,
        length: Int,
        output: ByteArray,
        counts: IntArray,
        finish: Boolean
    ): Int
}
