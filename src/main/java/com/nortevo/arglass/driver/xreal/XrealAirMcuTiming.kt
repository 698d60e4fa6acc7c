/*
 * Brings up the MCU timing link on a USB session and keeps a background heartbeat loop running
 * until closed. acquire gets the endpoint, runs the version handshake, sends the same payload on
 * two channels, logs the VSync readback and then starts the heartbeat thread. The endpoint is
 * cached, so later calls return it without repeating any of that. close clears the loop flag,
 * joins the thread and closes the endpoint. Both methods lock the instance, so close cannot
 * interleave with a half-finished acquire, and acquire throws once closed.
 */
package com.nortevo.arglass.driver.xreal

import android.util.Log
import com.nortevo.arglass.XrealMcuTimingEndpoint
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

internal class XrealAirMcuTiming(
    private val usb: XrealNativeUsbSession,
    private val modelId: String,
    private val interfaceId: Int,
) : Closeable {
    /**
     * Set only after every acquire step succeeds, so it stays null after a failed attempt.
     */
    private var endpoint: XrealMcuTimingEndpoint? = null
    private var heartbeat: Thread? = null
    /**
     * Shared with the heartbeat thread; clearing it ends the loop once the current
     * heartbeatIteration returns.
     */
    private val running = AtomicBoolean(false)
    /**
     * Set by close and never reset.
     */
    private var closed = false

    @Synchronized
    fun acquire(): XrealMcuTimingEndpoint {
        check(!closed) { "Air MCU timing closed" }
        endpoint?.let { return it }
        val acquired = usb.acquireMcuTimingEndpoint(interfaceId)
        try {
            val version = "3.1.2".encodeToByteArray()
            // Channel 0x31 carries the SDK version handshake.
            check(usb.mcu(49, version).isNotEmpty()) {
                "$modelId MCU SDK version handshake failed"
            }
            // The integer 1 in little-endian order gives the bytes 01 00 00 00.
            val syncPayload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(1)
                .array()
            // Enable channels 0x12 and 0x02; the reply status sits at byte 22.
            listOf(18, 2).forEach { channel ->
                val response = usb.mcu(channel, syncPayload)
                // getOrNull logs a null status for replies shorter than 23 bytes instead of
                // throwing.
                Log.i(TAG, "$modelId channel=0x${channel.toString(16)} bytes=${response.size} status=${response.getOrNull(22)?.toInt()?.and(0xff)}")
            }
            // Channel 0x01 reads back the VSync state: status at byte 22, value at byte 23.
            val vsyncReadback = usb.mcu(1)
            val status = vsyncReadback.getOrNull(22)?.toInt()?.and(0xff)
            val value = vsyncReadback.getOrNull(23)?.toInt()?.and(0xff)
            Log.i(TAG, "$modelId VSync readback bytes=${vsyncReadback.size} status=$status value=$value interface=$interfaceId; awaiting real HID events")
            // Must be set before start, or the loop would exit on its first check.
            running.set(true)
            val thread = Thread({
                try {
                    while (running.get()) usb.heartbeatIteration()
                } catch (error: RuntimeException) {
                    // The error is logged only while still running, so an exception raised during
                    // a close-triggered shutdown stays silent.
                    if (running.get()) Log.e(TAG, "$modelId MCU heartbeat stopped", error)
                } finally {
                    // A thread that dies on an exception leaves the flag cleared as well.
                    running.set(false)
                }
            }, "$modelId-clock")
            thread.start()
            heartbeat = thread
            endpoint = acquired
            return acquired
        } catch (error: Throwable) {
            running.set(false)
            acquired.close()
            throw error
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        running.set(false)
        // Blocks, while holding the lock, until the in-flight heartbeatIteration returns.
        heartbeat?.join()
        heartbeat = null
        endpoint?.close()
        endpoint = null
    }

    private companion object {
        const val TAG = "ArGlass/XrealVsync"
    }
}
