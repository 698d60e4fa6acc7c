package io.nortevo.arlinux

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

object NativeAdb {
    class MissingClient : IllegalStateException("Native adb is not installed")
    /**
     * Walks the cause chain, so a MissingClient wrapped inside another exception still counts.
     */
    fun isMissingClient(error: Throwable) = generateSequence(error) { it.cause }.any { it is MissingClient }

    const val LOCAL_SERIAL = "127.0.0.1:5555"

    /**
     * Set only when this object started the server; a server found already listening is not
     * tracked here.
     */
    private var server: Process? = null

    private fun listening() = try {
        // A 200 ms connect timeout; any IOException means no server is listening.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 5037), 200) }
        true
    } catch (_: IOException) { false }

    @Synchronized fun stop(context: Context) {
        try {
            // The finally block destroys the tracked process even if kill-server fails.
            if (listening()) run(context, listOf("/usr/bin/adb", "kill-server"))
        } finally {
            server?.destroy()
            server = null
        }
    }

    @Synchronized fun ensureServer(context: Context) {
        check(SystemDisplayConnection.enabled(context)) { "System Android app access is disabled on the home screen" }
        if (listening()) return
        if (!File(context.filesDir, "rootfs/usr/bin/adb").isFile) throw MissingClient()
        val command = command(context, listOf("/usr/bin/adb", "-L", "tcp:5037", "nodaemon", "server"))
        val log = File(context.filesDir, "runtime/adb-server.log")
        server = ProcessBuilder(command)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
            .start()
        // Polls every 100 ms for up to 5 seconds, and fails early if the process exits before it
        // starts listening.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (!listening()) {
            check(server!!.isAlive) { "Native adb server failed; inspect runtime/adb-server.log" }
            if (System.nanoTime() >= deadline) {
                server?.destroy()
                server = null
                throw IllegalStateException("Native adb server did not become ready")
            }
            Thread.sleep(100)
        }
    }

    @Synchronized fun run(context: Context, vararg args: String): String {
        ensureServer(context)
        return run(context, listOf("/usr/bin/adb", *args))
    }

    fun connectLocal(context: Context, port: Int = 5555) = try {
        val serial = "127.0.0.1:$port"
        run(context, "connect", serial)
        // Any failure, including a missing client or a non-zero exit, yields false; the result is
        // true only when the shell reports UID 0 or 2000.
        run(context, "-s", serial, "shell", "id", "-u").trim() in setOf("0", "2000")
    } catch (_: Throwable) { false }

    fun shell(context: Context, serial: String, command: String): String {
        val uid = run(context, "-s", serial, "shell", "id", "-u").trim()
        val wrapped = when (uid) {
            "2000" -> command
            "0" -> "su 2000 -c '${command.replace("'", "'\\''")}'"
            else -> throw IllegalStateException("ADB transport has unexpected UID $uid")
        }
        return run(context, "-s", serial, "shell", wrapped)
    }

    private fun command(context: Context, args: List<String>) =
        AppProfile.load(context).guestCommand(
            context,
            arrayOf(File(context.filesDir, "rootfs/${args.first().removePrefix("/")}").path) +
                args.drop(1).toTypedArray()
        )

    private fun run(context: Context, args: List<String>): String {
        val log = File(context.filesDir, "runtime/adb-command.log")
        // The log is overwritten on each call and doubles as the captured output, whose last 4096
        // characters are returned or used as the failure message.
        val process = ProcessBuilder(command(context, args))
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start()
        try {
            // stdin is closed so adb never waits for input; the finally block kills the process if
            // the 12 second wait times out.
            process.outputStream.close()
            check(process.waitFor(12, TimeUnit.SECONDS)) { "Native ADB command timed out" }
            val output = log.readText().takeLast(4096)
            check(process.exitValue() == 0) { output }
            return output
        } finally {
            if (process.isAlive) process.destroyForcibly()
        }
    }
}
