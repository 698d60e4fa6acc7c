/*
 * Runs a local-socket server on its own thread that takes one client at a time, admits only the
 * shell or root user, reads a length-prefixed JSON request and starts a Python interpreter from
 * the app's rootfs through the profile's guest command. The request's script goes to the
 * interpreter's stdin, while two pump threads stream its stdout and stderr back as
 * newline-separated JSON lines with Base64 payloads, and a final line carries the exit code and
 * error. The process and client fields hold the current request so close can stop it, and serve
 * clears them after each request.
 */
package io.nortevo.arlinux

import android.content.Context
import android.net.LocalSocket
import android.util.Base64
import android.util.Log
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class GuestAutomationBridge(context: Context) : AutoCloseable {
    private val context = context.applicationContext
    private val server = HostSockets.listen("${context.packageName}.automation")
    /**
     * These fields are written on the serve thread and read by close on another thread, hence
     * volatile.
     */
    @Volatile private var process: Process? = null
    @Volatile private var client: LocalSocket? = null
    @Volatile private var closed = false

    /**
     * serve runs for the bridge's whole lifetime, so the constructor returns at once.
     */
    init { Thread(::serve, "guest-automation").start() }

    private fun serve() {
        while (!closed) {
            // The next connection is not accepted until handle returns, so requests run one at a
            // time; the closed check covers a close that arrives just as a client connects.
            try { server.accept().use { client = it; if (!closed) handle(it) } }
            catch (e: Exception) { if (!closed) Log.w("ArlinuxAutomation", "request failed", e) }
            finally {
                // Kills any guest left by a failed or finished request, so it does not outlive its
                // request.
                process?.destroyForcibly()
                process = null
                client = null
            }
        }
    }

    private fun handle(socket: LocalSocket) {
        // Only the ADB shell user or root may drive the guest.
        val credentials = socket.peerCredentials
        if (credentials == null ||
            (credentials.uid != android.os.Process.SHELL_UID && credentials.uid != android.os.Process.ROOT_UID)
        ) {
            throw IOException("ADB shell required")
        }
        // The 5 s limit applies only while the request is read; it is lifted once the guest
        // starts.
        socket.soTimeout = REQUEST_TIMEOUT_MILLIS
        val input = DataInputStream(socket.inputStream)
        val output = socket.outputStream
        try {
            // The frame is a 4-byte big-endian length and then that many UTF-8 bytes of JSON, e.g.
            // a 300-byte request starts with 00 00 01 2C.
            val size = input.readInt()
            if (size !in 1..MAX_REQUEST_BYTES) throw IOException("request exceeds 2 MiB")
            val request = ByteArray(size)
            input.readFully(request)
            val envelope = JSONObject(String(request, Charsets.UTF_8))
            val timeout = envelope.getInt("timeout")
            if (timeout !in 1..MAX_TIMEOUT_SECONDS) throw IOException("timeout must be 1..600 seconds")
            // With -c, Python gets name as sys.argv[1] and the args after it; -u unbuffers output
            // so it arrives as produced.
            val arguments = mutableListOf(
                File(context.filesDir, "rootfs/usr/bin/python3").path,
                "-u", "-c", envelope.getString("bootstrap"), envelope.getString("name"))
            val values = envelope.getJSONArray("args")
            for (index in 0 until values.length()) arguments += values.getString(index)
            val guestCommand = AppProfile.load(context).guestCommand(context, *arguments.toTypedArray())
            val guest = ProcessBuilder(guestCommand)
                .start()
            process = guest
            // Checked after process is set, so a close that ran earlier and missed the process
            // still stops it through serve's finally.
            if (closed) throw IOException("automation closed")
            // Pumps start before the script is written, so a guest that fills its output pipes
            // while reading stdin cannot stall; closing stdin gives the script end of input.
            val stdout = pump(guest.inputStream, output, "stdout", guest)
            val stderr = pump(guest.errorStream, output, "stderr", guest)
            guest.outputStream.use { it.write(envelope.getString("script").toByteArray(Charsets.UTF_8)) }
            socket.soTimeout = 0
            // Any further byte or a disconnect from the client stops the guest.
            Thread({
                try {
                    // Returns when the client sends a byte, closes or errors, and each case falls
                    // through to the kill.
                    input.read()
                } catch (_: IOException) {
                }
                guest.destroyForcibly()
            }, "automation-disconnect").apply {
                isDaemon = true
                start()
            }
            // E.g. with timeout 30, a guest still running after 30 s is killed and reported as
            // exit 124, "script timed out".
            val finished = guest.waitFor(timeout.toLong(), TimeUnit.SECONDS)
            if (!finished) {
                guest.destroyForcibly()
                guest.waitFor(2, TimeUnit.SECONDS)
            }
            // Waits up to 2 s per pump so remaining output is sent before the status line.
            stdout.join(2_000)
            stderr.join(2_000)
            guest.inputStream.close()
            guest.errorStream.close()
            send(
                output,
                JSONObject()
                    .put("exit", if (finished) guest.exitValue() else 124)
                    .put("error", if (finished) "" else "script timed out"),
            )
        } catch (e: Exception) {
            // Failures after the caller check, such as a bad frame or a missing JSON key, become
            // exit 1 with the exception text.
            send(output, JSONObject().put("exit", 1).put("error", e.toString()))
        }
    }

    /**
     * Sends each read of up to 8192 bytes as a line like {"stdout":"<base64>"}; a failed write to
     * the client kills the guest.
     */
    private fun pump(
        stream: InputStream,
        output: OutputStream,
        channel: String,
        guest: Process,
    ) = Thread({
        val buffer = ByteArray(8192)
        try {
            while (true) {
                val count = stream.read(buffer)
                if (count == -1) break
                send(
                    output,
                    JSONObject().put(
                        channel,
                        Base64.encodeToString(buffer, 0, count, Base64.NO_WRAP),
                    ),
                )
            }
        } catch (_: Exception) {
            if (guest.isAlive) guest.destroyForcibly()
        }
    }, "automation-$channel").apply {
        isDaemon = true
        start()
    }

    private fun send(output: OutputStream, value: JSONObject) {
        // Locking on the stream keeps lines from both pumps and the status line from interleaving.
        synchronized(output) {
            output.write("$value\n".toByteArray(Charsets.UTF_8))
            output.flush()
        }
    }

    /**
     * Setting closed first stops the serve loop; closing the server ends accept and closing the
     * client ends pending socket I/O.
     */
    override fun close() {
        closed = true
        HostSockets.close(server)
        try { client?.close() } catch (_: IOException) { }
        process?.destroyForcibly()
    }

    private companion object {
        /**
         * 2 shl 20 is 2,097,152 bytes, i.e. 2 MiB.
         */
        const val MAX_REQUEST_BYTES = 2 shl 20
        const val MAX_TIMEOUT_SECONDS = 600
        const val REQUEST_TIMEOUT_MILLIS = 5_000
    }
}
