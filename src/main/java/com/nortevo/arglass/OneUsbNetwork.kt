/*
 * Brokers byte streams between local-socket clients running under this app's uid and channels
 * opened over a USB session to the glasses. open() creates a single instance that listens on a
 * randomly named local socket. Its acceptor thread hands each same-uid client to a worker. The
 * worker reads a port, opens that channel over USB, replies with a magic and a status, then copies
 * client bytes to USB while a second worker copies USB bytes back. connect() is the client half of
 * that handshake, and close() stops every thread, closes the session and frees the slot for the
 * next open().
 */
package com.nortevo.arglass

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Process
import android.system.Os
import android.system.OsConstants
import com.nortevo.arglass.driver.xreal.onefamily.XrealOneUsbNetworkSession
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

/**
 * The constructor is private, so instances come only from open(), which allows one live broker at
 * a time.
 */
class OneUsbNetwork @Throws(IOException::class) private constructor(
    context: Context,
    device: UsbDevice,
) : Closeable {
    /**
     * The random suffix gives each instance its own socket name, so a new broker's bind does not
     * depend on an earlier name having been released.
     */
    private val address = "arglass-one-" + UUID.randomUUID()
    private val session = XrealOneUsbNetworkSession(
        context.getSystemService(UsbManager::class.java),
        device,
    )
    private val running = AtomicBoolean(true)
    private val peers = ConcurrentHashMap.newKeySet<LocalSocket>()
    private val workers = ConcurrentHashMap.newKeySet<Thread>()
    /**
     * The session is created first, so if binding fails it is closed here before rethrowing;
     * close() can never run on an object whose constructor threw.
     */
    private val server = try {
        LocalServerSocket(address)
    } catch (exception: Throwable) {
        session.close()
        throw exception
    }
    /**
     * The loop ends on any accept IOException; close() relies on this by shutting the server
     * descriptor to wake a blocked accept().
     */
    private val acceptor = Thread({
        while (running.get()) {
            try {
                val peer = server.accept()
                // A connection that arrives while close() is running is dropped instead of being
                // served.
                if (!running.get()) {
                    peer.close()
                    return@Thread
                }
                // Only connections from this app's own uid are served.
                if (peer.peerCredentials.uid != Process.myUid()) {
                    peer.close()
                    continue
                }
                // The peer is registered before its worker starts, so close() can always find it
                // and close it.
                peers.add(peer)
                worker("one-usb-open") {
                    serve(peer)
                }
            } catch (exception: IOException) {
                // After close() an accept failure is expected, so it is only logged while still
                // running.
                if (running.get()) {
                    ArGlassesDiagnostics.recordEvent("One USB broker accept failed: ${exception.message}")
                }
                return@Thread
            }
        }
    }, "one-usb-accept")

    init {
        acceptor.start()
    }

    fun getAddress(): String = address

    /**
     * Each thread is in workers before it starts and removes itself in finally, so close() can
     * wait until the set drains.
     */
    private fun worker(name: String, task: () -> Unit) {
        val thread = Thread({
            try {
                task()
            } finally {
                workers.remove(Thread.currentThread())
            }
        }, name)
        workers.add(thread)
        thread.start()
    }

    // Reads the requested port, answers with the magic and a status code, then pumps peer data to USB.
    private fun serve(peer: LocalSocket) {
        var connection: XrealOneUsbNetworkSession.Connection? = null
        try {
            // The 3-second limit covers only the port read; it is reset to 0 after the handshake
            // because the pump may wait indefinitely for client data.
            peer.soTimeout = 3000
            val input = DataInputStream(peer.getInputStream())
            val output = DataOutputStream(peer.getOutputStream())
            val port = input.readInt()
            // A rejected port throws into the outer catch, so the peer is closed with no handshake
            // reply and the client's readFully hits end of stream.
            require(port in ALLOWED_PORTS) { "Unsupported One channel $port" }
            // Each outcome maps to one status: ConnectException gives 1, a timeout gives 2 and any
            // other failure gives 3. For example, a refused port makes the client read "USB1" then
            // 1, which connect() turns into ConnectException.
            var status = HANDSHAKE_REMOTE_TIMEOUT
            try {
                connection = session.connect(port, CONNECT_TIMEOUT_MS)
                status = HANDSHAKE_OK
            } catch (_: ConnectException) {
                status = HANDSHAKE_REFUSED
            } catch (_: SocketTimeoutException) {
                status = HANDSHAKE_REMOTE_TIMEOUT
            } catch (exception: Exception) {
                ArGlassesDiagnostics.recordEvent(
                    "One USB broker open failed port=$port: ${exception.message}",
                )
                status = HANDSHAKE_FAILED
            }
            output.writeBytes(HANDSHAKE_MAGIC)
            output.writeInt(status)
            output.flush()
            if (connection == null) return
            peer.soTimeout = 0
            ArGlassesDiagnostics.recordEvent("One USB remote TCP confirmed port=$port")
            // This copies the connection into a non-null val that the receive lambda can capture.
            val activeConnection = connection
            worker("one-usb-rx-$port") {
                receive(peer, activeConnection, port)
            }
            val buffer = ByteArray(BUFFER_BYTES)
            var sent = 0L
            // The inner loop handles partial writes. If a 32768-byte read is accepted 16384 bytes
            // at a time, the second write starts at offset 16384. A count of zero means no
            // progress within IO_TIMEOUT_MS and ends the channel.
            while (running.get()) {
                val length = input.read(buffer)
                if (length < 0) break
                var offset = 0
                while (offset < length && running.get()) {
                    val count = activeConnection.write(
                        buffer,
                        offset,
                        length - offset,
                        IO_TIMEOUT_MS,
                    )
                    if (count < 0) throw IOException("USB write terminated: $count")
                    if (count == 0) {
                        throw SocketTimeoutException("USB write made no progress")
                    }
                    sent += count
                    offset += count
                }
            }
            ArGlassesDiagnostics.recordEvent("One USB TX closed port=$port bytes=$sent")
        } catch (exception: Exception) {
            if (running.get()) {
                ArGlassesDiagnostics.recordEvent("One USB IPC ended: ${exception.message}")
            }
        } finally {
            // Both this method and receive() close the peer and the connection; every close is
            // wrapped so the second close from the other thread is harmless.
            peers.remove(peer)
            closePeer(peer)
            runCatching { connection?.close() }
        }
    }

    private fun receive(
        peer: LocalSocket,
        source: XrealOneUsbNetworkSession.Connection,
        port: Int,
    ) {
        var received = 0L
        try {
            val output = peer.outputStream
            val buffer = ByteArray(BUFFER_BYTES)
            while (running.get()) {
                // A zero count loops back so running is rechecked after each timeout, while a
                // negative count ends the stream.
                val count = source.read(
                    buffer,
                    0,
                    buffer.size,
                    1,
                    IO_TIMEOUT_MS,
                )
                if (count < 0) break
                if (count == 0) continue
                output.write(buffer, 0, count)
                received += count
            }
        } catch (exception: Exception) {
            if (running.get()) {
                ArGlassesDiagnostics.recordEvent("One USB RX ended port=$port: ${exception.message}")
            }
        } finally {
            closePeer(peer)
            runCatching { source.close() }
            ArGlassesDiagnostics.recordEvent("One USB RX closed port=$port bytes=$received")
        }
    }

    override fun close() {
        // compareAndSet makes teardown run once, even if close() is called concurrently.
        if (!running.compareAndSet(true, false)) return
        runCatching { Os.shutdown(server.fileDescriptor, OsConstants.SHUT_RDWR) }
        runCatching { server.close() }
        // Closing the peers wakes serve and receive threads blocked on socket reads so they can
        // exit and be joined.
        for (peer in peers) {
            closePeer(peer)
        }
        var interrupted = false
        try {
            interrupted = joinThread(acceptor) || interrupted
            // The set is rescanned until empty because a serve worker may start its receive worker
            // while the join is in progress.
            while (workers.isNotEmpty()) {
                for (worker in workers.toList()) {
                    interrupted = joinThread(worker) || interrupted
                }
            }
            // The session is closed only after all threads have finished, so no pump is still
            // using it.
            session.close()
        } finally {
            // The slot is cleared even if a join or session close throws, and only if it still
            // points to this instance.
            synchronized(Companion) {
                if (active === this) {
                    active = null
                }
            }
            // Interrupts swallowed while joining are restored here so the caller still sees them.
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
        }
    }

    /**
     * This joins until the thread is dead, absorbing interrupts, and reports whether any occurred.
     */
    private fun joinThread(thread: Thread): Boolean {
        var interrupted = false
        while (thread.isAlive) {
            try {
                thread.join()
            } catch (_: InterruptedException) {
                interrupted = true
            }
        }
        return interrupted
    }

    companion object {
        const val EXTRA_BROKER_ADDRESS = "one_usb_broker"

        private const val CONNECT_TIMEOUT_MS = 2_000
        private const val IO_TIMEOUT_MS = 100
        private const val BUFFER_BYTES = 32 * 1024
        private const val HANDSHAKE_OK = 0
        private const val HANDSHAKE_REFUSED = 1
        private const val HANDSHAKE_REMOTE_TIMEOUT = 2
        private const val HANDSHAKE_FAILED = 3
        private const val HANDSHAKE_MAGIC = "USB1"

        /**
         * Only these channels are opened; any other requested port is refused before touching USB.
         */
        private val ALLOWED_PORTS = setOf(52999, 52998, 52996, 52995, 52994)

        @Volatile private var active: OneUsbNetwork? = null

        @JvmStatic
        @Synchronized
        @Throws(IOException::class)
        fun open(context: Context, device: UsbDevice): OneUsbNetwork {
            val current = active
            // A second open() throws IllegalStateException until the current broker has been
            // closed.
            check(current == null) { "Another One USB network session is active" }
            // active is set only after the constructor succeeds, so a failed construction leaves
            // the slot empty.
            return OneUsbNetwork(context.applicationContext, device).also {
                active = it
            }
        }

        @JvmStatic
        fun activeAddress(): String? = active?.address

        @JvmStatic
        fun configureProcess(address: String?) {
            NativeBridge.setOneUsbBrokerAddress(address)
        }

        /**
         * Shutting down both directions before close wakes another thread blocked on this socket,
         * and each step is isolated so one failure does not skip the rest.
         */
        private fun closePeer(peer: LocalSocket) {
            runCatching { peer.shutdownInput() }
            runCatching { peer.shutdownOutput() }
            runCatching { peer.close() }
        }

        @Throws(IOException::class)
        internal fun connect(port: Int, timeoutMs: Int): LocalSocket {
            // This is the client side: it writes the port as a 4-byte big-endian int, then expects
            // the 4-byte magic and a status int. timeoutMs bounds these reads and stays set on the
            // returned socket.
            val address = activeAddress() ?: throw IOException("One USB network is not active")
            val socket = LocalSocket()
            try {
                socket.connect(LocalSocketAddress(address))
                socket.soTimeout = timeoutMs
                val output = DataOutputStream(socket.getOutputStream())
                output.writeInt(port)
                output.flush()
                val input = DataInputStream(socket.getInputStream())
                val handshake = ByteArray(4)
                input.readFully(handshake)
                if (!handshake.contentEquals(HANDSHAKE_MAGIC.toByteArray(Charsets.UTF_8))) {
                    throw IOException("One USB IPC invalid handshake")
                }
                when (val status = input.readInt()) {
                    HANDSHAKE_OK -> return socket
                    HANDSHAKE_REFUSED -> throw ConnectException("One USB connection refused: $port")
                    HANDSHAKE_REMOTE_TIMEOUT -> {
                        throw SocketTimeoutException("One USB connect timeout: $port")
                    }
                    else -> throw IOException("One USB session unavailable: $status")
                }
            } catch (exception: Throwable) {
                socket.close()
                throw exception
            }
        }
    }
}
