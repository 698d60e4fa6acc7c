/*
 * Runs desktop panel requests one at a time on a single worker thread and hands each result or
 * error message back on the main thread. The "debian-mirror" and "shortcuts" operations are
 * handled inside the app, while every other operation is sent as one JSON line to a long-lived
 * guest Python process, which answers with one JSON line. That process is started on first use,
 * and started again whenever it is no longer alive. A 25-second timer destroys it if a reply is
 * late. close() stops new work, kills the process and drops any callbacks still pending.
 */
package io.nortevo.arlinux

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class DesktopPanelBackend(private val context: Context) : AutoCloseable {
    private val worker = Executors.newSingleThreadExecutor()
    private val timers = Executors.newSingleThreadScheduledExecutor()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var closed = false
    @Volatile private var process: Process? = null
    /**
     * input and output are read and written only on the worker thread, so requests never
     * interleave on the pipe.
     */
    private var input: BufferedWriter? = null
    private var output: BufferedReader? = null

    fun request(operation: String, fields: JSONObject = JSONObject(), complete: (JSONObject?, String?) -> Unit) {
        if (closed) return
        worker.execute {
            if (closed) return@execute
            var response: JSONObject? = null; var failure: String? = null
            try {
                response = when (operation) {
                    "debian-mirror" -> DebianMirrors(context).apply(if (fields.has("mirror")) fields.getString("mirror") else null)
                    "shortcuts" -> DesktopShortcuts(context).apply(fields)
                    else -> {
                        // A process killed by the timeout or by a crash is not alive, so the next
                        // request starts a fresh one.
                        if (process?.isAlive != true) {
                            val files = context.filesDir
                            val profile = AppProfile.load(context)
                            val python = File(files, "rootfs/usr/bin/python3").path
                            val command = profile.guestCommand(context, python, "-u", "/usr/lib/arlinux/guest/desktop-panel-backend.py")
                            process = ProcessBuilder(command).redirectError(
                                ProcessBuilder.Redirect.appendTo(File(files, "runtime/desktop-panel.log"))
                            ).start()
                            // close() may run while the process is starting and before this field
                            // is set, so the new process is destroyed here instead of leaking.
                            if (closed) { process!!.destroy(); return@execute }
                            input = process!!.outputStream.bufferedWriter()
                            output = process!!.inputStream.bufferedReader()
                        }
                        val running = requireNotNull(process)
                        // Kill the guest process if it doesn't answer in time.
                        val delayed = timers.schedule(Runnable { running.destroy() }, 25, TimeUnit.SECONDS)
                        try {
                            val writer = input!!
                            // The operation name is put into the caller's fields object itself,
                            // and the message ends with a newline because the guest reads one line
                            // per request.
                            writer.write(fields.put("operation", operation).toString()); writer.newLine(); writer.flush()
                            val reader = output!!
                            // A null line means the guest closed its output, for example after the
                            // timeout destroyed it.
                            val line = reader.readLine() ?: throw IOException("Desktop service disconnected")
                            val result = JSONObject(line)
                            // A reply holding "error" becomes the failure message; otherwise only
                            // its "result" object is returned.
                            if (result.has("error")) throw IOException(result.getString("error"))
                            result.getJSONObject("result")
                        } finally {
                            // Cancelling without interrupting keeps a finished request from
                            // killing a process that the next request will reuse.
                            delayed.cancel(false)
                        }
                    }
                }
            } catch (exception: Exception) {
                failure = exception.message ?: exception.toString()
            }
            main.post {
                // Results that arrive after close() are dropped, so callers never see a callback
                // once the backend is closed.
                if (!closed) complete(response, failure)
            }
        }
    }

    override fun close() {
        closed = true
        process?.destroy()
        worker.shutdownNow()
        timers.shutdownNow()
    }
}
