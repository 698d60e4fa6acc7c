/*
 * Drives one mirroring attempt to a MiracastReceiver. If the receiver has a p2p address, it opens
 * a Wi-Fi Direct connection and waits for the host; otherwise it uses receiver.host. It then takes
 * a WirelessNetworkLock and creates a MiracastScreenMirror. The cancelled flag only ever goes from
 * false to true, and start checks it between blocking steps so that a cancel from another thread
 * stops the attempt early.
 */
package com.nortevo.arctrl.miracast

import android.content.Context
import android.view.Surface
import com.nortevo.arctrl.wireless.WirelessNetworkLock
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

class MiracastSurfaceSender(
    private val context: Context,
    private val receiver: MiracastReceiver,
    private val onError: (String) -> Unit,
    private val onInput: (IntArray) -> Unit = {},
) : AutoCloseable {
    private val cancelled = AtomicBoolean(false)
    // Stays null when the receiver has no p2p address; a disconnect is reported through onError.
    private val p2p = receiver.p2pAddress?.let { MiracastWifiDirect.Connection(context, it) { onError("Wi-Fi Direct disconnected") } }
    private var network: WirelessNetworkLock? = null
    @Volatile private var mirror: MiracastScreenMirror? = null
    // Throws until start has assigned the mirror.
    val width get() = checkNotNull(mirror).width
    val height get() = checkNotNull(mirror).height
    val fps get() = checkNotNull(mirror).fps

    @Throws(InterruptedException::class)
    fun start(): Surface {
        check(!cancelled.get()) { "Miracast start cancelled" }
        // awaitHost can block, which is why start declares InterruptedException.
        val host = p2p?.awaitHost() ?: receiver.host
        check(!cancelled.get()) { "Miracast start cancelled" }
        network = WirelessNetworkLock(context)
        val created = MiracastScreenMirror(host, receiver.port, p2p != null, onError, onInput)
        // The flag is read and the mirror is published in one synchronized block, so close, which
        // reads mirror under the same monitor, sees either no mirror or this one.
        val stale = synchronized(this) { cancelled.get().also { if (!it) mirror = created } }
        // If cancel() ran before mirror was assigned, it could not cancel this instance, so it is
        // cancelled and closed here.
        check(!stale) { created.cancel(); created.close(); "Miracast start cancelled" }
        // A cancel that arrives after assignment only cancels the mirror here; closing it is left
        // to close.
        check(!cancelled.get()) { created.cancel(); "Miracast start cancelled" }
        return created.startSurfaceInput()
    }

    fun sendPcmAudio(buffer: ByteBuffer, bytes: Int, timestamp: Long) { mirror?.sendPcmAudio(buffer, bytes, timestamp) }
    // compareAndSet makes only the first call close p2p and cancel the mirror.
    fun cancel() { if (cancelled.compareAndSet(false, true)) { p2p?.close(); mirror?.cancel() } }
    override fun close() {
        cancel()
        // The finally block still releases the network lock and waits for p2p to close even if
        // mirror.close throws.
        try { synchronized(this) { mirror }?.close() } finally { mirror = null; network?.close(); network = null; p2p?.awaitClosed() }
    }
}
