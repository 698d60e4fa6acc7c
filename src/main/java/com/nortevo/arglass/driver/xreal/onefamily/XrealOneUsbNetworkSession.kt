/*
 * Runs a network stack over an Android USB device: the constructor opens the device and starts a
 * native session on its file descriptor, and connect hands out port-based Connection streams whose
 * reads and writes go to UsbNetNative with the session handle and a per-connection id. Every
 * connect and stream call holds the read side of a fair session lock, while close takes the write
 * side, so stopping waits for in-flight calls before it tears down connections, the native session
 * and the USB connection. The stopping flag is set first, so new calls fail fast. Each Connection
 * has its own lock so that closing it waits for its pending reads and writes.
 */
package com.nortevo.arglass.driver.xreal.onefamily

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager

import com.nortevo.arglass.ArGlassesDiagnostics

import expo.modules.xrdisplay.UsbNetNative

import java.io.Closeable
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock

internal class XrealOneUsbNetworkSession(
    manager: UsbManager,
    device: UsbDevice,
) : Closeable {
    private val stopping = AtomicBoolean(false)
    private val lifetime = ReentrantReadWriteLock(true)
    private val usb: UsbDeviceConnection
    private val handle: Long
    /**
     * Insertion-ordered set of open streams, guarded by synchronizing on the set itself; session
     * close empties it and closes each entry in the order it was opened.
     */
    private val connections = linkedSetOf<Connection>()

    init {
        require(XrealOneFamilyDriver.matchesApplicationUsb(device.vendorId, device.productId))
        if (!manager.hasPermission(device)) error("One USB network requires Android USB permission")
        usb = manager.openDevice(device) ?: throw IllegalArgumentException("Cannot open One USB network device")
        // A non-positive start result raises an IllegalStateException inside this try, so it takes
        // the same path as a native throw: the opened USB connection is closed before rethrowing,
        // and the half-built object is never returned.
        try {
            handle = UsbNetNative.start(usb.fileDescriptor).also { result ->
                if (result <= 0L) error("One USB network start failed")
            }
        } catch (error: Throwable) {
            usb.close()
            ArGlassesDiagnostics.recordEvent("One USB network start failed: ${error.javaClass.simpleName}: ${error.message}")
            throw error
        }
        ArGlassesDiagnostics.recordEvent("One USB network session started vid=${device.vendorId} pid=${device.productId}")
    }

    @Throws(IOException::class)
    fun connect(port: Int, timeoutMs: Int): Connection {
        require(port in 1..65535)
        require(timeoutMs in 1..2_000)
        val lock = lifetime.readLock()
        lock.lock()
        try {
            // This is checked while holding the read lock, and close sets the flag before taking
            // the write lock. A connect that passes this check therefore adds its Connection
            // before close can take its snapshot, and close still closes it.
            check(!stopping.get()) { "One USB network session is closing" }
            val id = UsbNetNative.open(handle, port, timeoutMs)
            if (id <= 0L) {
                ArGlassesDiagnostics.recordEvent("One USB network connect failed port=$port result=$id")
                // Native result mapping: 0 means timeout, -1 means refused, and any other
                // non-positive value is a generic IOException (for example, -5 gives "unavailable:
                // port=… result=-5").
                when (id) {
                    0L -> throw SocketTimeoutException("One USB network connect timeout: $port")
                    -1L -> throw ConnectException("One USB network connection refused: $port")
                    else -> throw IOException("One USB network unavailable: port=$port result=$id")
                }
            }
            val connection = Connection(id, port)
            synchronized(connections) { connections.add(connection) }
            ArGlassesDiagnostics.recordEvent("One USB network connected port=$port")
            return connection
        } finally {
            lock.unlock()
        }
    }

    override fun close() {
        // Only the first caller tears down. Later or concurrent calls return at once, even while
        // the first is still waiting for the write lock.
        if (!stopping.compareAndSet(false, true)) return
        // Drop any read holds of this thread so the write lock can be taken, and restore them afterwards.
        val lock = lifetime.readLock()
        var released = 0
        // ReentrantReadWriteLock cannot upgrade a read hold to a write hold, so a thread that
        // still held read holds would deadlock on its own write request. If it already owns the
        // write lock, reentry works and nothing is released.
        while (lifetime.writeHoldCount == 0 && lifetime.readHoldCount > 0) {
            lock.unlock()
            released += 1
        }
        val write = lifetime.writeLock()
        write.lock()
        try {
            val active = synchronized(connections) {
                val snapshot = connections.toList()
                connections.clear()
                snapshot
            }
            // The first error becomes the thrown one and later ones are attached as suppressed, so
            // every connection and the native stop are still attempted.
            var failure: Throwable? = null
            for (connection in active) {
                runCatching { connection.closeFromSession() }
                    .onFailure { error -> failure = failure?.also { it.addSuppressed(error) } ?: error }
            }
            runCatching { UsbNetNative.stop(handle) }
                .onFailure { error -> failure = failure?.also { it.addSuppressed(error) } ?: error }
            usb.close()
            ArGlassesDiagnostics.recordEvent("One USB network session stopped")
            failure?.let { throw it }
        } finally {
            // Read holds are taken again while the write lock is still held, which this lock
            // allows as a downgrade, and only then is the write lock released.
            repeat(released) { lock.lock() }
            write.unlock()
        }
    }

    inner class Connection internal constructor(
        private val id: Long,
        private val port: Int,
    ) : Closeable {
        private val closed = AtomicBoolean(false)
        private val operations = ReentrantReadWriteLock(true)

        @Throws(IOException::class)
        fun read(buffer: ByteArray, offset: Int, length: Int, minimum: Int = 1, timeoutMs: Int = 250): Int {
            checkRange(buffer, offset, length)
            if (length == 0) return 0
            require(minimum in 1..length)
            require(timeoutMs in 1..500)
            val lifetimeLock = lifetime.readLock()
            lifetimeLock.lock()
            try {
                val operationLock = operations.readLock()
                operationLock.lock()
                try {
                    if (this@XrealOneUsbNetworkSession.stopping.get() || closed.get()) throw IOException("One USB network stream closed")
                    val amount = UsbNetNative.read(this@XrealOneUsbNetworkSession.handle, id, buffer, offset, length, minimum, timeoutMs)
                    // A negative count is passed back to the caller after logging as the stream's
                    // end signal. Only counts above the requested length are rejected.
                    if (amount > length) throw IOException("One USB network invalid read count: $amount")
                    if (amount < 0) ArGlassesDiagnostics.recordEvent("One USB network read ended port=$port result=$amount")
                    return amount
                } finally {
                    operationLock.unlock()
                }
            } finally {
                lifetimeLock.unlock()
            }
        }

        @Throws(IOException::class)
        fun write(buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int = 250): Int {
            checkRange(buffer, offset, length)
            if (length == 0) return 0
            require(timeoutMs in 1..500)
            val lifetimeLock = lifetime.readLock()
            lifetimeLock.lock()
            try {
                val operationLock = operations.readLock()
                operationLock.lock()
                try {
                    if (this@XrealOneUsbNetworkSession.stopping.get() || closed.get()) throw IOException("One USB network stream closed")
                    val amount = UsbNetNative.write(this@XrealOneUsbNetworkSession.handle, id, buffer, offset, length, timeoutMs)
                    if (amount > length) throw IOException("One USB network invalid write count: $amount")
                    return amount
                } finally {
                    operationLock.unlock()
                }
            } finally {
                lifetimeLock.unlock()
            }
        }

        override fun close() {
            val lifetimeLock = lifetime.readLock()
            lifetimeLock.lock()
            try {
                // During session shutdown the session's close already closes this stream from its
                // snapshot, so returning here avoids touching the set it has cleared.
                if (this@XrealOneUsbNetworkSession.stopping.get()) return
                closeNative()
                synchronized(this@XrealOneUsbNetworkSession.connections) { this@XrealOneUsbNetworkSession.connections.remove(this) }
            } finally {
                lifetimeLock.unlock()
            }
        }

        /**
         * Called only under the session write lock, after the set was cleared, so there is nothing
         * to remove from it.
         */
        internal fun closeFromSession() {
            closeNative()
        }

        private fun closeNative() {
            // Wait for in-flight reads and writes by taking the write lock, releasing this thread's read holds first.
            var released = 0
            while (operations.writeHoldCount == 0 && operations.readHoldCount > 0) {
                operations.readLock().unlock()
                released += 1
            }
            operations.writeLock().lock()
            try {
                // The flag makes the native close happen once, even if both the user's close and
                // the session's close reach this point.
                if (closed.compareAndSet(false, true)) UsbNetNative.close(handle, id)
            } finally {
                repeat(released) { operations.readLock().lock() }
                operations.writeLock().unlock()
            }
        }

        private fun checkRange(buffer: ByteArray, offset: Int, length: Int) {
            require(offset >= 0)
            require(length >= 0)
            // Written as a subtraction to avoid Int overflow: with offset 10 and length
            // Int.MAX_VALUE, offset + length would wrap negative and pass the check.
            require(offset <= buffer.size && length <= buffer.size - offset)
        }
    }
}
