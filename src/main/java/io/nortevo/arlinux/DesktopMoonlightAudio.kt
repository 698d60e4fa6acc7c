/*
 * Buffers stereo PCM that DesktopWirelessPlayback pushes and hands it to a Sunshine audio source
 * as interleaved floats. start sizes the ring and registers offer as the playback callback. read
 * drains the ring, and stop marks the source closed. All ring state is guarded by one lock, which
 * read also waits on.
 */
package io.nortevo.arlinux

import dev.lizardbyte.sunshine.android.SunshineAudioFormat
import dev.lizardbyte.sunshine.android.SunshineAudioSource
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Stereo ring buffer feeding desktop playback PCM to Moonlight's audio source. */
class DesktopMoonlightAudio(private val playback: DesktopWirelessPlayback) : SunshineAudioSource {
    private val lock = Object()
    /**
     * Interleaved float samples. head is the oldest sample and available the number of samples
     * stored, so writes go to (head + available) % size.
     */
    private var ring = FloatArray(0)
    private var head = 0
    private var available = 0
    private var channels = 0

    override fun start(format: SunshineAudioFormat) {
        require(format.channelCount == 2) { "Desktop audio streams use stereo" }
        synchronized(lock) {
            channels = format.channelCount
            // The capacity is eight times format.sampleCount() floats.
            ring = FloatArray(format.sampleCount() * 8)
            head = 0
            available = 0
        }
        playback.configure(format.sampleRate, format.frameSize) { pcm, bytes, _ -> offer(pcm, bytes) }
    }

    /**
     * Converts little-endian 16-bit samples to floats by dividing by 32768. When the ring is full,
     * it drops the oldest frame so the newest audio is kept. Each pass copies only up to the end
     * of the array. For example, with size 8, head 6 and available 4, output is 2 and at most 4
     * samples fit.
     */
    private fun offer(pcm: ByteBuffer, bytes: Int) {
        synchronized(lock) {
            // A callback that arrives after stop, when channels is 0, is ignored.
            if (channels == 0) return
            val source = pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN).apply {
                position(0)
                limit(bytes)
            }.asShortBuffer()
            while (source.hasRemaining()) {
                if (available == ring.size) {
                    head = (head + channels) % ring.size
                    available -= channels
                }
                val count = minOf(
                    source.remaining(),
                    ring.size - available,
                    ring.size - ((head + available) % ring.size),
                )
                val output = (head + available) % ring.size
                repeat(count) { ring[output + it] = source.get() / 32768f }
                available += count
            }
            lock.notifyAll()
        }
    }

    /**
     * Waits at most 15 ms when empty and may then return 0 frames. It returns -1 once stopped and
     * otherwise returns whole frames. With size 8, head 6 and 4 wanted, it copies 2 from 6..8,
     * then 2 from 0..2, and leaves head at 2.
     */
    override fun read(buffer: FloatArray, frameCount: Int): Int = synchronized(lock) {
        if (available == 0 && channels > 0) lock.wait(15)
        if (channels == 0) return -1
        val wanted = minOf(frameCount * channels, available)
        val first = minOf(ring.size - head, wanted)
        ring.copyInto(buffer, 0, head, head + first)
        ring.copyInto(buffer, first, 0, wanted - first)
        head = (head + wanted) % ring.size
        available -= wanted
        wanted / channels
    }

    override fun stop() {
        synchronized(lock) {
            // Setting channels to 0 makes read return -1 and offer ignore input, and notifyAll
            // wakes a reader blocked in wait.
            channels = 0
            available = 0
            lock.notifyAll()
        }
        playback.clear()
    }
}
