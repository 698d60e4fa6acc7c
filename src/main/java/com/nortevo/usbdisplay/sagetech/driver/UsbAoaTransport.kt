/*
 * Moves bytes between an Android accessory file descriptor and a native handle: open duplicates
 * the descriptor for a Java input stream and passes the original to NativeUsb.createSage, write
 * sends through that handle, and startReadLoop reads the stream on its own thread, cutting it into
 * length-prefixed frames for a Listener. The atomic handle doubles as the run flag: the reader
 * loops while it is nonzero, and close zeroes it before closing the stream, so the reader's failed
 * read ends without an error callback. Calls go open, then startReadLoop, then close.
 */
package com.nortevo.usbdisplay.sagetech.driver

import android.hardware.usb.UsbAccessory
import android.os.ParcelFileDescriptor
import com.nortevo.usbdisplay.nativeio.NativeUsb
import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.concurrent.atomic.AtomicLong

/** Exclusive Android Accessory transport for the Sagetech native driver. */
class UsbAoaTransport : AutoCloseable {
    /**
     * All callbacks run on the reader thread, and each data array is a fresh copy of its frame.
     */
    interface Listener {
        /** A framed packet of at least 16 bytes, including its 4-byte length field. */
        fun onBytes(data: ByteArray)
        /** The device's 4-byte length=0 keepalive pulse. */
        fun onHeartbeat(data: ByteArray)
        fun onTransportError(error: Throwable)
    }

    /**
     * Zero means not opened or closed; getAndSet in close lets NativeUsb.close run at most once
     * per handle.
     */
    private val handle = AtomicLong()
    private var input: ParcelFileDescriptor.AutoCloseInputStream? = null
    private var reader: Thread? = null

    val nativeHandle: Long get() = handle.get()

    fun open(connection: ParcelFileDescriptor) {
        try {
            // The dup gives the stream its own descriptor, so closing input leaves the caller's
            // connection descriptor open.
            input = ParcelFileDescriptor.AutoCloseInputStream(
                ParcelFileDescriptor.dup(connection.fileDescriptor),
            )
            handle.set(NativeUsb.createSage(connection.fd))
        } catch (error: Throwable) {
            // Releases whatever opened before the failure, then rethrows.
            close()
            throw error
        }
    }

    /** Frames the device stream into packets by its 4-byte length prefix:
     *  length 0 is a keepalive pulse, any other length (16 bytes up to the
     *  receive buffer size) is the size of one packet. Frames are dispatched
     *  straight to the listener. */
    fun startReadLoop(listener: Listener) {
        reader = Thread({
            val raw = ByteArray(128 * 1024)
            val buffer = ByteArray(256 * 1024)
            val parser = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
            // Runs on the new thread outside the try, so starting before a successful open throws
            // there with no error callback.
            val channel = requireNotNull(input).channel
            val incoming = ByteBuffer.wrap(raw)
            var size = 0
            try {
                while (nativeHandle != 0L) {
                    incoming.clear()
                    val read = channel.read(incoming)
                    if (read <= 0) throw EOFException("Sagetech accessory disconnected")
                    // A failed check throws IllegalStateException, which the catch below reports
                    // as a transport error.
                    check(size + read <= buffer.size) { "AOA receive buffer exceeded" }
                    raw.copyInto(buffer, size, 0, read)
                    size += read

                    var offset = 0
                    while (size - offset >= HEADER_SIZE) {
                        val declared = parser.getInt(offset)
                        // The declared length includes the 4-byte header: bytes 00 00 00 00 yield
                        // a 4-byte heartbeat, while a declared 20 with only 12 bytes buffered
                        // breaks to wait for 8 more.
                        val total = if (declared == 0) HEADER_SIZE else declared
                        // Declared sizes from 1 to 15, negative values, or values above 256 KiB
                        // end the loop through the catch.
                        require(declared == 0 || total in 16..buffer.size) {
                            "Invalid Sagetech packet size $declared"
                        }
                        if (size - offset < total) break
                        val packet = buffer.copyOfRange(offset, offset + total)
                        if (declared == 0) listener.onHeartbeat(packet) else listener.onBytes(packet)
                        offset += total
                    }
                    // Moves the unparsed tail to the front: with size 30 and offset 24, six bytes
                    // move to index 0 and size becomes 6.
                    buffer.copyInto(buffer, 0, offset, size)
                    size -= offset
                }
            } catch (error: Exception) {
                // After close the handle is 0, so the exception from the closed channel is
                // dropped.
                if (nativeHandle != 0L) listener.onTransportError(error)
            }
        }, "Sagetech-Control").also { it.start() }
    }

    fun write(data: ByteArray) {
        NativeUsb.sendControl(nativeHandle, data)
    }

    override fun close() {
        val native = handle.getAndSet(0L)
        if (native != 0L) NativeUsb.close(native)
        input?.channel?.close()
        input?.close()
        input = null
        // Skips the join when close is called from a listener on the reader thread, because a
        // thread joining itself would never return.
        reader?.takeIf { it !== Thread.currentThread() }?.join()
    }

    companion object {
        private const val HEADER_SIZE = 4

        fun isSagetechAccessory(accessory: UsbAccessory?): Boolean =
            accessory?.manufacturer == "onebit" &&
                accessory.model == "sagetech.onebit.onlymirror"
    }
}
