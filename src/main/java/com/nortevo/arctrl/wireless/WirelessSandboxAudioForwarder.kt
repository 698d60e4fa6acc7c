/*
 * Runs a thread that reads stereo PCM16 from a SandboxAudioPcmSource into one reused direct buffer
 * and passes each non-empty read to sendPcm with a presentation time of zero. start starts the
 * source before the thread. The loop ends when stopped, on a negative read or on a runtime
 * exception, and its finally closes the source. close clears running, closes the source and joins
 * the thread.
 */
package com.nortevo.arctrl.wireless

import android.os.Process
import android.util.Log
import com.nortevo.arctrl.SandboxAudioPcmSource
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads guest playback PCM16 stereo from [SandboxAudioPcmSource] and forwards it in
 * packets of up to [framesPerPacket] frames, with a presentation time of zero.
 */
class WirelessSandboxAudioForwarder(
    private val sampleRate: Int,
    private val framesPerPacket: Int,
    private val sendPcm: (ByteBuffer, Int, Long) -> Unit,
) : AutoCloseable {
    companion object {
        private const val TAG = "WirelessSandboxAudio"
        private const val CHANNEL_COUNT = 2
        private const val BYTES_PER_SAMPLE = 2
        private const val READ_TIMEOUT_MS = 50
    }

    /**
     * Sized for a full packet, so 480 frames need 1920 bytes.
     */
    private val packetBytes = framesPerPacket * CHANNEL_COUNT * BYTES_PER_SAMPLE
    private val pcmSource = SandboxAudioPcmSource()
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null

    fun start() {
        // A second start while running does nothing.
        if (!running.compareAndSet(false, true)) return
        pcmSource.start()
        thread = Thread(::loop, TAG).also { it.start() }
    }

    private fun loop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        val packet = ByteBuffer.allocateDirect(packetBytes)
        var packetCount = 0L
        try {
            while (running.get()) {
                // READ_TIMEOUT_MS is passed to every read as its timeout in milliseconds.
                val frames = pcmSource.readPcm16(
                    buffer = packet,
                    sampleRate = sampleRate,
                    channelCount = CHANNEL_COUNT,
                    frameCount = framesPerPacket,
                    timeoutMs = READ_TIMEOUT_MS,
                )
                if (!running.get()) break
                // A negative count ends the loop; zero means nothing was read, and the loop tries
                // again.
                if (frames < 0) {
                    Log.w(TAG, "Wireless sandbox audio read failed")
                    break
                }
                if (frames == 0) continue
                // Counts only the filled bytes, so 240 frames give 960 bytes.
                val bytes = frames * CHANNEL_COUNT * BYTES_PER_SAMPLE
                if (packetCount == 0L) {
                    Log.i(TAG, "Wireless first sandbox PCM packet bytes=$bytes")
                }
                sendPcm(packet, bytes, 0L)
                packetCount += 1
            }
        } catch (exc: RuntimeException) {
            Log.w(TAG, "Wireless sandbox audio forwarding stopped", exc)
        } finally {
            running.set(false)
            pcmSource.close()
            Log.i(TAG, "Wireless sandbox audio forwarder stopped packets=$packetCount")
        }
    }

    override fun close() {
        running.set(false)
        pcmSource.close()
        // Skips the join when close is called from the loop thread itself, such as from sendPcm.
        thread?.let { capture ->
            if (capture != Thread.currentThread()) {
                try {
                    capture.join()
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
        }
        thread = null
    }
}
