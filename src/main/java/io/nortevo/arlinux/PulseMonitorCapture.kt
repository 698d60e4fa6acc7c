/*
 * Runs a bundled native helper that records the PulseAudio sink monitor over a Unix socket and
 * streams raw interleaved PCM on its stdout, then hands that audio on in fixed-size packets. The
 * constructor starts the helper process, readPacket blocks until one whole packet has arrived, and
 * forward runs that loop on its own thread and passes each packet to a callback. The closer that
 * forward returns interrupts the thread and kills the process, which ends the stream and stops the
 * loop.
 */
package io.nortevo.arlinux

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

class PulseMonitorCapture(context: Context, sampleRate: Int, channels: Int, packetFrames: Int) :
    AutoCloseable {
    private val process = ProcessBuilder(
        File(context.applicationInfo.nativeLibraryDir, "libpulse-monitor.so").path,
        "unix:${File(context.filesDir, "runtime/pulse-native").path}",
        "AAudioSink.monitor",
        sampleRate.toString(),
        channels.toString(),
        packetFrames.toString(),
    ).apply {
        // The helper starts without any inherited LD_PRELOAD and finds its shared libraries in the
        // app's native library directory.
        environment().remove("LD_PRELOAD")
        environment()["LD_LIBRARY_PATH"] = context.applicationInfo.nativeLibraryDir
        redirectError(ProcessBuilder.Redirect.INHERIT)
    }.start()
    private val input = process.inputStream

    // Fills the buffer completely; false once the stream has ended.
    fun readPacket(buffer: ByteArray, bytes: Int): Boolean {
        var offset = 0
        while (offset < bytes) {
            // A pipe read can return fewer bytes than asked for, so the loop keeps going until the
            // byte count is reached or the stream ends.
            val read = input.read(buffer, offset, bytes - offset)
            if (read < 0) return false
            offset += read
        }
        return true
    }

    /**
     * The empty let turns the result into Unit.
     */
    override fun close() = process.destroyForcibly().let { }

    companion object {
        const val TAG = "DesktopWirelessAudio"
        const val PCM_BYTES = 2
        const val STEREO = 2

        fun forward(
            context: Context,
            rate: Int,
            frames: Int,
            send: (ByteBuffer, Int, Long) -> Unit,
        ): AutoCloseable {
            val capture = PulseMonitorCapture(context, rate, STEREO, frames)
            val thread =
                Thread(
                    {
                        // Two bytes per sample times two channels, so 480 frames give 1920 bytes.
                        val length = frames * PCM_BYTES * STEREO
                        val packet = ByteArray(length)
                        val payload = ByteBuffer.allocateDirect(length)
                        try {
                            while (!Thread.currentThread().isInterrupted && capture.readPacket(packet, length)) {
                                payload.clear()
                                payload.put(packet).flip()
                                send(payload, length, 0L)
                            }
                        } catch (error: IOException) {
                            // Errors raised after an interrupt come from shutting down, so they
                            // are not logged.
                            if (!Thread.currentThread().isInterrupted) {
                                Log.w(TAG, "Desktop audio capture ended", error)
                            }
                        } catch (error: RuntimeException) {
                            if (!Thread.currentThread().isInterrupted) {
                                Log.w(TAG, "Desktop audio sending ended", error)
                            }
                        } finally {
                            capture.close()
                        }
                    },
                    "Desktop wireless audio",
                )
            thread.start()
            // The interrupt alone does not unblock a read in progress; killing the process ends
            // the stream.
            return AutoCloseable {
                thread.interrupt()
                capture.close()
            }
        }
    }
}
