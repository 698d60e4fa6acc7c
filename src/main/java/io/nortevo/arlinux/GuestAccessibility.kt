/*
 * Runs guest-side Python helpers on one background thread to focus or send an assistant's prompt,
 * and reports each outcome back on the main thread. Each request first cancels the previous one
 * and bumps a generation counter. The worker captures that value and delivers its callback only if
 * the counter is unchanged and the object is still open, so superseded or closed requests stay
 * silent. When the focus helper exits with status 3 or 4, launchAssistant issues a separate launch
 * request before the result is decided.
 */
package io.nortevo.arlinux

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class GuestAccessibility(context: Context) : AutoCloseable {
    fun interface Callback { fun complete(success: Boolean, detail: String) }

    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private var pending: Future<*>? = null
    private var generation = 0
    private var closed = false

    /**
     * Incrementing generation makes any result already queued, or about to be posted, go
     * undelivered. cancel(true) interrupts the worker, whose cancelled result is then dropped
     * because the generation no longer matches.
     */
    fun cancel() { generation++; pending?.cancel(true); pending = null }

    fun focusPrompt(assistant: AiAssistant, callback: Callback) = run(assistant, "focus", callback)
    fun sendPrompt(assistant: AiAssistant, callback: Callback) = run(assistant, "send", callback)

    private fun run(assistant: AiAssistant, action: String, callback: Callback) {
        if (closed) { callback.complete(false, "automation is closed"); return }
        cancel()
        val expected = generation
        pending = executor.submit {
            var process: Process? = null
            val result = runCatching {
                val profile = AppProfile.load(context)
                val dataRoot = context.filesDir.canonicalFile
                val rootfs = File(dataRoot, "rootfs")
                val command = profile.guestCommand(context, arrayOf(File(rootfs, "usr/bin/python3").path, "/usr/lib/arlinux/guest/" + assistant.helper, action))
                process = ProcessBuilder(command).redirectErrorStream(true).start()
                val childProcess = process!!
                // Each helper run gets 30 seconds; on timeout the process is killed and the
                // IOException message becomes the failure detail.
                if (!childProcess.waitFor(30, TimeUnit.SECONDS)) {
                    childProcess.destroyForcibly()
                    throw IOException("timed out")
                }
                // On focus, exit status 4 triggers a launch request and reports the INSTALLING
                // detail with success false. Returning from the submit lambda skips the shared
                // cleanup below, hence the explicit stopProcess.
                if (action == "focus" && childProcess.exitValue() == 4) {
                    launchAssistant(assistant, profile, dataRoot, rootfs)
                    main.post { if (!closed && expected == generation) callback.complete(false, INSTALLING) }
                    stopProcess(childProcess)
                    return@submit
                }
                if (action == "focus" && childProcess.exitValue() == 3) {
                    // Start the assistant, then rerun the helper so it waits for the window to appear
                    launchAssistant(assistant, profile, dataRoot, rootfs)
                    command[command.size - 1] = "focus-wait"
                    process = ProcessBuilder(command).redirectErrorStream(true).start()
                    if (!process!!.waitFor(30, TimeUnit.SECONDS)) throw IOException(assistant.label + " startup timed out")
                }
                val output = StringBuilder()
                process!!.inputStream.bufferedReader().use { reader ->
                    var line: String? = reader.readLine()
                    while (line != null) {
                        // Output is kept only while under 4096 characters, but reading continues
                        // to drain the pipe; a line that starts at 4000 characters is still
                        // appended whole.
                        if (output.length < 4096) output.append(line).append('\n')
                        line = reader.readLine()
                    }
                }
                (process!!.exitValue() == 0) to output.toString().trim()
            }.getOrElse {
                // An interruption from cancel() maps to a quiet cancelled result. Other failures
                // are logged, and their message, or the exception's class name, becomes the
                // detail.
                if (it is InterruptedException) false to "cancelled"
                else { Log.e(TAG, "$action failed", it); false to (it.message ?: it.javaClass.simpleName) }
            }.also { process?.let { p -> stopProcess(p) } }
            main.post { if (!closed && expected == generation) callback.complete(result.first, result.second) }
        }
    }

    /**
     * Asks the process to end, allows it one second, then kills it forcibly; an interrupt during
     * the wait also forces the kill.
     */
    private fun stopProcess(process: Process) {
        process.destroy()
        try {
            if (!process.waitFor(1, TimeUnit.SECONDS)) {
                process.destroyForcibly()
            }
        } catch (_: InterruptedException) {
            process.destroyForcibly()
        }
    }

    private fun launchAssistant(assistant: AiAssistant, profile: AppProfile, dataRoot: File, rootfs: File) {
        // check throws IllegalStateException carrying the localized message when the desktop entry
        // is absent, and run reports that message as the failure detail.
        check(File(rootfs, "usr/share/applications/${assistant.desktopId}").isFile) {
            context.getString(R.string.assistant_environment_missing, assistant.label)
        }
        val guestCode = "import sys; sys.path.insert(0, '/usr/lib/arlinux/guest'); import shell_tasks; shell_tasks.task_request('launch', desktop='/usr/share/applications/${assistant.desktopId}', desktopId='${assistant.desktopId}', title='${assistant.label}')"
        val command = profile.guestCommand(context, arrayOf(File(rootfs, "usr/bin/python3").path, "-c", guestCode))
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File(dataRoot, "runtime/assistant.log")))
            .start()
        // The finally block kills the process if it is still alive after a timeout, or after the
        // exit-status check throws.
        try {
            if (!process.waitFor(15, TimeUnit.SECONDS)) throw IOException("${assistant.label} launch request timed out")
            if (process.exitValue() != 0) throw IOException("${assistant.label} launch request failed")
        } finally { if (process.isAlive) process.destroyForcibly() }
    }

    /**
     * closed is set first so any callback already posted to the main thread is suppressed;
     * shutdownNow then interrupts the running task and stops the executor for good.
     */
    override fun close() { closed = true; cancel(); executor.shutdownNow() }

    companion object {
        private const val TAG = "ArlinuxGuestA11y"
        /**
         * Detail sent with success false after a focus run exited with status 4 and a launch was
         * requested.
         */
        const val INSTALLING = "assistant-installing"
    }
}
