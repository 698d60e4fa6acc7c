/*
 * Decompresses a Zstandard stream read from src through a native decoder handle, serving callers
 * from a buffer of decoded bytes. read copies out of outBuf and calls fill only once that buffer
 * is drained. fill tops up inBuf from src, passes the unconsumed slice to nativeDecompress and
 * reads the consumed and produced counts back from io. close frees the handle once and then closes
 * src.
 */
package io.nortevo.arlinux

import java.io.IOException
import java.io.InputStream

/** Zstandard input stream backed by a native decoder. */
class NativeZstdInputStream @Throws(IOException::class) constructor(private val src: InputStream) : InputStream() {
    private val inBuf = ByteArray(131072)
    private val outBuf = ByteArray(131072)
    private val io = IntArray(2)
    /**
     * Native decoder handle: zero means creation failed, and close sets it back to zero after
     * freeing it.
     */
    private var ctx = nativeCreate()
    private var inPos = 0
    private var inEnd = 0
    private var outPos = 0
    private var outEnd = 0
    private var srcEof = false
    /**
     * Holds whether the last decode call that moved any bytes returned 0, and is checked at source
     * end to reject a truncated frame.
     */
    private var completeFrame = false
    private var closed = false

    init {
        if (ctx == 0L) throw IOException("zstd decoder init failed")
    }

    @Throws(IOException::class)
    override fun read(): Int {
        val b = ByteArray(1)
        // The mask maps a signed byte to 0..255, so byte -1 becomes 255 and only end of stream
        // yields -1.
        return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xFF
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (closed) throw IOException("closed")
        if (len == 0) return 0
        var n = 0
        while (n < len) {
            // The loop stops early once fill reports no more data, so a partial count is returned.
            if (outPos >= outEnd && !fill()) break
            val take = minOf(len - n, outEnd - outPos)
            outBuf.copyInto(b, off + n, outPos, outPos + take)
            outPos += take
            n += take
        }
        return if (n == 0) -1 else n
    }

    @Throws(IOException::class)
    private fun fill(): Boolean {
        while (true) {
            // src is read only after the current input slice is used up; a read of 0 bytes leaves
            // an empty slice.
            if (inPos >= inEnd && !srcEof) {
                val r = src.read(inBuf)
                if (r < 0) {
                    srcEof = true; inPos = 0; inEnd = 0
                } else {
                    inPos = 0; inEnd = r
                }
            }
            val rc = nativeDecompress(
                ctx, inBuf, inPos, inEnd - inPos, outBuf, 0, outBuf.size, io
            )
            if (rc < 0) throw IOException("zstd decompress rc=$rc")
            val consumed = io[0]
            val produced = io[1]
            // Calls that move no bytes leave the flag unchanged, so an idle call at the end keeps
            // the status of the last real step.
            if (consumed > 0 || produced > 0) completeFrame = rc == 0
            inPos += consumed
            // outBuf can be overwritten from the start because read calls fill only after draining
            // it.
            outPos = 0
            outEnd = produced
            if (produced > 0) return true
            // Frame boundary (rc == 0) or need more input.
            if (consumed == 0 && inPos < inEnd) {
                // decoder is stuck with unconsumed input and no output → corrupt
                if (srcEof) throw IOException("zstd stuck with unconsumed input")
                // shift buffer and read more
                var remaining = inEnd - inPos
                // Moves the unconsumed tail to the front so new data lands after it; with inPos
                // 100 and inEnd 130, 30 bytes move to 0..29 and up to size minus 30 more are read.
                inBuf.copyInto(inBuf, 0, inPos, inEnd)
                val rr = src.read(inBuf, remaining, inBuf.size - remaining)
                inPos = 0
                if (rr < 0) srcEof = true else remaining += rr
                inEnd = remaining
                continue
            }
            // Returns end of stream only after source EOF with all input consumed; in other cases
            // the loop calls the decoder again.
            if (srcEof && inPos >= inEnd) {
                if (!completeFrame) throw IOException("truncated Zstandard frame")
                return false
            }
        }
    }

    @Throws(IOException::class)
    override fun close() {
        if (closed) return
        closed = true
        nativeFree(ctx)
        ctx = 0
        src.close()
    }

    private external fun nativeCreate(): Long
    private external fun nativeFree(ctx: Long)
    private external fun nativeDecompress(
        ctx: Long,
        input: ByteArray, inOff: Int, inLen: Int,
        output: ByteArray, outOff: Int, outLen: Int,
        io: IntArray,
    ): Int
}
