/*
 * Captures desktop audio through PulseMonitorCapture and, before each captured packet is sent,
 * adds in audio queued from a wireless sandbox forwarder and from a hosted system service's
 * playback pipe. configure, clear and close run on the main looper and rebuild the whole capture
 * chain, and capture starts only after ready() has been called. systemAppsChanged restarts only
 * the system feed. Each extra source fills its own AndroidPcmQueue, which mix drains sample by
 * sample into the captured packet. SystemFeed opens its pipe on a shared single-thread worker and
 * reads 10 ms packets on a thread of its own.
 */
package io.nortevo.arlinux

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import com.nortevo.arctrl.wireless.WirelessSandboxAudioForwarder
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DesktopWirelessPlayback(private val context: Context) : AutoCloseable {
    private var capture: AutoCloseable? = null
    private var sandbox: WirelessSandboxAudioForwarder? = null
    private var output: Output? = null
    /**
     * Unlike configure and clear, ready and systemAppsChanged change state directly on the calling
     * thread.
     */
    private var ready = false
    private var closed = false
    private val main = Handler(Looper.getMainLooper())
    private var systemService: ISystemDisplayService? = null
    private var systemPackages: Set<String> = emptySet()
    private var systemFeed: SystemFeed? = null
    private var systemQueue: AndroidPcmQueue? = null

    fun configure(rate: Int, frames: Int, send: (ByteBuffer, Int, Long) -> Unit) {
        onMain {
            if (closed) return@onMain
            output = Output(rate, frames, send)
            updateCapture()
        }
    }

    fun clear() {
        onMain {
            output = null
            updateCapture()
        }
    }

    fun ready() {
        if (ready) return
        ready = true
        updateCapture()
    }

    fun systemAppsChanged(service: ISystemDisplayService?, packages: Set<String>) {
        // Returns early when neither the service nor the package set changed, so an identical
        // update does not tear down and restart the pipe.
        if (service == systemService && packages == systemPackages) return
        systemService = service
        systemPackages = packages
        updateSystemCapture()
    }

    /**
     * Any existing feed is closed first. A new feed starts only when a service, a host queue and
     * an output all exist and the package set is non-empty. Clearing the queue drops stale samples
     * and resets the preroll state.
     */
    private fun updateSystemCapture() {
        systemFeed?.close()
        systemFeed = null
        val service = systemService ?: return
        val queue = systemQueue ?: return
        val output = output ?: return
        queue.clear()
        if (!closed && systemPackages.isNotEmpty()) {
            systemFeed = SystemFeed(service, systemPackages, output.rate, queue)
        }
    }

    /**
     * Every source is torn down (feed, then sandbox, then capture) before anything is rebuilt.
     * Nothing restarts when there is no output, before ready, or after close.
     */
    private fun updateCapture() {
        systemQueue = null
        systemFeed?.close()
        systemFeed = null
        sandbox?.close()
        sandbox = null
        capture?.close()
        capture = null
        val output = output ?: return
        if (!ready || closed) return
        // Each rebuild makes a fresh pair of queues that the new capture callback captures. The
        // sandbox forwarder fills sandboxQueue, and the system feed fills hostQueue through
        // systemQueue.
        val sandboxQueue = AndroidPcmQueue(output.rate)
        val hostQueue = AndroidPcmQueue(output.rate)
        try {
            capture = PulseMonitorCapture.forward(
                context,
                output.rate,
                output.frames
            ) { pcm, bytes, flags ->
                mix(pcm, bytes, sandboxQueue, hostQueue)
                // mix writes into pcm in place, so the packet that is sent already carries the
                // mixed audio.
                output.send(pcm, bytes, flags)
            }
            sandbox = WirelessSandboxAudioForwarder(
                output.rate,
                output.frames
            ) { pcm, bytes, _ -> sandboxQueue.offer(pcm, bytes) }.apply { start() }
            // Set before updateSystemCapture, which returns without starting a feed when no queue
            // exists.
            systemQueue = hostQueue
            updateSystemCapture()
        } catch (error: IOException) {
            Log.w(TAG, "Cannot start desktop audio capture", error)
        }
    }

    // Adds queued sandbox and hosted system audio onto the captured packet, clamped to 16-bit range.
    private fun mix(pcm: ByteBuffer, bytes: Int, sandboxQueue: AndroidPcmQueue, hostQueue: AndroidPcmQueue) {
        if (sandboxQueue.isEmpty() && hostQueue.isEmpty()) return
        // The duplicate keeps the caller's position and limit untouched, but it shares the
        // contents, so writes land in pcm.
        val buffer = pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        buffer.position(0)
        buffer.limit(bytes)
        val samples = buffer.asShortBuffer()
        // offer is synchronized but beginPacket and take are not. Holding both locks stops
        // producers from writing in the middle of a drain.
        synchronized(sandboxQueue) {
            synchronized(hostQueue) {
                // Each queue decides on its own whether it can play. A queue that is not ready
                // adds zero for the whole packet. For example, a sum of 30000 + 10000 clamps to
                // 32767.
                val sandboxReady = sandboxQueue.beginPacket(samples.remaining())
                val hostReady = hostQueue.beginPacket(samples.remaining())
                for (index in 0 until samples.remaining()) {
                    val next = samples.get(index) + (if (sandboxReady) sandboxQueue.take() else 0) +
                        (if (hostReady) hostQueue.take() else 0)
                    samples.put(index, next.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
                }
            }
        }
    }

    /**
     * When called off the main thread, the action runs later, so configure can return before the
     * output is set.
     */
    private fun onMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            main.post { action() }
        }
    }

    /**
     * closed is set before clear, so a configure that is still posted exits without effect.
     */
    override fun close() {
        closed = true
        clear()
    }

    private class Output(
        val rate: Int,
        val frames: Int,
        val send: (ByteBuffer, Int, Long) -> Unit
    )

    private class SystemFeed(
        private val service: ISystemDisplayService,
        packages: Set<String>,
        sampleRateHz: Int,
        queue: AndroidPcmQueue
    ) : AutoCloseable {
        /**
         * Volatile because the worker, the reader thread and the closing thread all read these
         * fields.
         */
        @Volatile private var closed = false
        @Volatile private var reader: ParcelFileDescriptor? = null

        init {
            systemWorker.execute {
                if (closed) return@execute
                try {
                    val pipe = ParcelFileDescriptor.createPipe()
                    val input = pipe[0]
                    reader = input
                    pipe[1].use { writer -> service.startPlaybackAudio(packages.toTypedArray(), sampleRateHz, writer) }
                    // Checked again because close may have run during the service call.
                    if (closed) return@execute
                    Thread({
                        // 10 ms of 16-bit stereo PCM per read
                        val packetBytes = sampleRateHz / 100 * 4
                        val bytes = ByteArray(packetBytes)
                        val samples = ByteBuffer.wrap(bytes)
                        try {
                            ParcelFileDescriptor.AutoCloseInputStream(input).use { stream ->
                                while (!closed) {
                                    var read = 0
                                    // Fills a whole packet before offering it. A negative count
                                    // means end of stream and ends the thread.
                                    while (read < packetBytes) {
                                        val count = stream.read(bytes, read, packetBytes - read)
                                        if (count < 0) return@Thread
                                        read += count
                                    }
                                    if (!closed) queue.offer(samples, packetBytes)
                                }
                            }
                        } catch (error: IOException) {
                            if (!closed) Log.w(TAG, "Hosted system audio pipe ended", error)
                        }
                    }, "Desktop system audio").start()
                } catch (error: Exception) {
                    runCatching { reader?.close() }
                    if (!closed) Log.w(TAG, "Cannot capture hosted system playback", error)
                }
            }
        }

        /**
         * The flag is set first so that the reader loop and any pending setup stop. Teardown runs
         * on the same single worker, so it executes after any setup that is already queued.
         */
        override fun close() {
            closed = true
            systemWorker.execute {
                runCatching { service.stopPlaybackAudio() }
                runCatching { reader?.close() }
            }
        }
    }

    // Ring buffer of 120 ms of samples; playback starts once 48 ms are buffered.
    private class AndroidPcmQueue(sampleRateHz: Int) {
        /**
         * At 48000 Hz this holds 5760 shorts, with a preroll of 2304.
         */
        private val samples = ShortArray(sampleRateHz * 120 / 1000)
        private val preroll = sampleRateHz * 48 / 1000
        private var read = 0
        private var size = 0
        private var playing = false

        @Synchronized fun isEmpty(): Boolean = size == 0

        @Synchronized fun clear() {
            read = 0
            size = 0
            playing = false
        }

        @Synchronized fun offer(pcm: ByteBuffer, bytes: Int) {
            val buffer = pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            buffer.position(0)
            buffer.limit(bytes)
            val shorts = buffer.asShortBuffer()
            while (shorts.hasRemaining()) {
                // When the buffer is full, the oldest sample is dropped to make room, so producers
                // never block.
                if (size == samples.size) take()
                samples[(read + size) % samples.size] = shorts.get()
                size++
            }
        }

        fun beginPacket(frames: Int): Boolean {
            // While stopped, playback needs max(preroll, frames) samples to start; once playing,
            // it needs only frames. For example, with a preroll of 2304 and packets of 1920, it
            // starts at 2304, keeps going while at least 1920 samples are queued, and after an
            // underrun waits for 2304 again.
            playing = size >= (if (playing) frames else maxOf(preroll, frames))
            return playing
        }

        fun take(): Int {
            // An empty queue yields 0, so an underrun inserts silence.
            if (size == 0) return 0
            val value = samples[read].toInt()
            read = (read + 1) % samples.size
            size--
            return value
        }
    }

    private companion object {
        const val TAG = "DesktopWirelessAudio"
        /**
         * One worker is shared by every SystemFeed, so setup and teardown of successive feeds run
         * in the order they were submitted.
         */
        val systemWorker: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
