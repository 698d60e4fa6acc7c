/*
 * Runs a capture thread that records stereo PCM16 from other apps' playback through a
 * MediaProjection-backed AudioRecord, then hands each packet of up to framesPerPacket frames to
 * sendPcm with a presentation time in microseconds. start launches the thread. The thread creates,
 * owns and releases the AudioRecord, and publishes it in audioRecord only so that close can stop
 * it from another thread. close clears running, stops the record and waits for the thread to end.
 * Any runtime failure in the thread ends capture and is only logged.
 */
package com.nortevo.arctrl.wireless

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Process
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Captures guest playback audio through Android AudioPlaybackCapture and
 * forwards the AudioRecord PCM16 stereo packets together with a presentation
 * time derived from the capture timestamp (zero when none is available).
 */
class WirelessPlaybackAudioForwarder(
    private val mediaProjection: MediaProjection,
    private val sampleRate: Int,
    private val framesPerPacket: Int,
    private val sendPcm: (ByteBuffer, Int, Long) -> Unit,
) : AutoCloseable {
    companion object {
        private const val TAG = "WirelessPlaybackAudio"
        private const val CHANNEL_COUNT = 2
        private const val BYTES_PER_SAMPLE = 2
        private const val BYTES_PER_FRAME = CHANNEL_COUNT * BYTES_PER_SAMPLE
    }

    /**
     * Four bytes per stereo 16-bit frame, so 480 frames give 1920 bytes.
     */
    private val packetBytes = framesPerPacket * BYTES_PER_FRAME
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null
    /**
     * Volatile because the capture thread writes it and close reads it on the caller's thread.
     */
    @Volatile private var audioRecord: AudioRecord? = null

    /**
     * Returns a message only below Android 10; a call while already running returns null and
     * starts no second thread.
     */
    fun start(): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return "Wireless playback audio capture requires Android 10+"
        }
        if (!running.compareAndSet(false, true)) return null
        thread = Thread(::loop, TAG).also { it.start() }
        return null
    }

    private fun loop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        var activeRecord: AudioRecord? = null
        try {
            val record = createAudioRecord()
            activeRecord = record
            audioRecord = record
            record.startRecording()
            val packet = ByteBuffer.allocateDirect(packetBytes)
            val timestamp = AudioTimestamp()
            var totalFrames = 0L
            var loggedAt = 0L
            var packetCount = 0L
            while (running.get()) {
                packet.clear()
                val bytes = record.read(packet, packetBytes, AudioRecord.READ_BLOCKING)
                // close may have stopped the record during the read, so the data is dropped
                // unsent.
                if (!running.get()) break
                // Only these three error codes end capture; zero and other negative results are
                // retried.
                if (bytes <= 0) {
                    if (bytes == AudioRecord.ERROR_INVALID_OPERATION ||
                        bytes == AudioRecord.ERROR_BAD_VALUE ||
                        bytes == AudioRecord.ERROR_DEAD_OBJECT
                    ) {
                        throw IllegalStateException("AudioRecord read failed: $bytes")
                    }
                    continue
                }
                val frames = bytes / BYTES_PER_FRAME
                val wallNs = System.nanoTime()
                val timestampStatus =
                    record.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC)
                val captureNs = if (
                    timestampStatus == AudioRecord.SUCCESS && timestamp.nanoTime > 0L
                ) {
                    // totalFrames has not yet counted this packet, so this extrapolates to its
                    // first frame: at 48000 Hz, totalFrames 4800 and framePosition 4320 add 480
                    // frames, that is 10 ms.
                    timestamp.nanoTime +
                        (totalFrames - timestamp.framePosition) * 1_000_000_000L / sampleRate
                } else {
                    0L
                }
                totalFrames += frames
                // loggedAt starts at zero, so the first packet logs, and after that logging
                // happens at most every five seconds; ageMs is -1 when there is no capture time.
                if (wallNs >= loggedAt) {
                    loggedAt = wallNs + 5_000_000_000L
                    val ageMs = if (captureNs > 0L) (wallNs - captureNs) / 1_000_000.0 else -1.0
                    Log.i(
                        TAG,
                        "Wireless playback timing timestampStatus=$timestampStatus " +
                            "captureAgeMs=$ageMs framesRead=$totalFrames timestampFrame=${timestamp.framePosition} " +
                            "bufferFrames=${record.bufferSizeInFrames}",
                    )
                }
                // Presentation time from the capture clock, in microseconds.
                val presentationUs = captureNs / 1_000L
                if (packetCount == 0L) {
                    Log.i(TAG, "Wireless first playback PCM packet bytes=${packetBytes}")
                }
                // The buffer is cleared and refilled on the next pass, so sendPcm has to finish
                // with it before returning.
                sendPcm(packet, frames * BYTES_PER_FRAME, presentationUs)
                packetCount += 1
            }
        } catch (exc: RuntimeException) {
            Log.w(TAG, "Wireless playback audio forwarding stopped", exc)
        } finally {
            // Runs on every exit, so the record is released on the capture thread and start can
            // run again afterwards.
            running.set(false)
            audioRecord = null
            activeRecord?.let(::releaseRecord)
            Log.i(TAG, "Wireless playback audio forwarder stopped")
        }
    }

    @SuppressLint("MissingPermission")
    private fun createAudioRecord(): AudioRecord {
        val channelMask = AudioFormat.CHANNEL_IN_STEREO
        val minimumBuffer = AudioRecord.getMinBufferSize(
            sampleRate,
            channelMask,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minimumBuffer <= 0) {
            throw IllegalStateException("Invalid Wireless playback audio buffer size: $minimumBuffer")
        }
        val format = AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setChannelMask(channelMask)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build()
        val captureConfig = AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .addMatchingUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .build()
        val record = AudioRecord.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(maxOf(minimumBuffer * 2, sampleRate * BYTES_PER_FRAME / 5))
            .setAudioPlaybackCaptureConfig(captureConfig)
            .build()
        // The caller never receives a record that failed to initialise, so it is released here.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("Wireless playback AudioRecord state=${record.state}")
        }
        return record
    }

    override fun close() {
        running.set(false)
        // Stopping ends the blocking read in loop; runCatching ignores any failure from stop.
        audioRecord?.let { runCatching { it.stop() } }
        thread?.let { capture ->
            if (capture != Thread.currentThread()) {
                try {
                    capture.join()
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag, and the capture thread may still be running
                    // when close returns.
                    Thread.currentThread().interrupt()
                }
            }
        }
        thread = null
    }

    private fun releaseRecord(record: AudioRecord) {
        runCatching {
            // stop is called only while recording, and any failure is ignored so release still
            // runs.
            if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) record.stop()
        }
        record.release()
    }
}
