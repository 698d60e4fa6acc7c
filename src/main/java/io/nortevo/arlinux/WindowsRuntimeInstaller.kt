/*
 * Launches a guest Python process through the app profile's guest command and waits for it to
 * finish. The process sets up the runtime and the webview for the instance prefix, and its
 * combined stdout and stderr go to launcher-install.log in the shared store. The id is then parsed
 * from a marker line in that log. It is accepted only if it is 64 lowercase hex characters and its
 * directory holds an executable aarch64 wine binary.
 */
package io.nortevo.arlinux

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.json.JSONException

/**
 * Prepares the shared Wine runtime inside the guest and returns its id.
 */
object WindowsRuntimeInstaller {
    /** Blocks until the guest has prepared the runtime, for at most 30 minutes. */
    @JvmStatic
    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    fun ensure(context: Context): String {
        val files = context.filesDir.canonicalFile
        val shared = File(files, "arlinux-shared/windows-bionic")
        if (!shared.isDirectory && !shared.mkdirs()) {
            throw IOException("Cannot create the shared Wine store")
        }
        val log = File(shared, "launcher-install.log")
        val command = AppProfile.load(context).guestCommand(
            context,
            "${File(files, "rootfs/usr/bin/python3").path}",
            "-u",
            "-c",
            // Prints the runtime id as ARLINUX_RUNTIME=<id> once prepared.
            "import sys; sys.path.insert(0, '/usr/lib/arlinux'); " +
                "import windows, windows_webview; root = windows.ensure_runtime(); " +
                "windows_webview.prepare(root, windows.instance_prefix(), {}); " +
                "print('ARLINUX_RUNTIME=' + root.name, flush=True)",
        )
        // redirectOutput(File) truncates the log, so a marker from an earlier run cannot be read
        // back.
        val process = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start()
        // On timeout the process is killed and no marker is read.
        if (!process.waitFor(30, TimeUnit.MINUTES)) {
            process.destroyForcibly()
            throw IOException(
                "Windows component preparation timed out. See " +
                    "/arlinux-shared/windows-bionic/launcher-install.log",
            )
        }
        if (process.exitValue() != 0) {
            throw IOException(
                "Wine installation failed (${process.exitValue()}). See " +
                    "/arlinux-shared/windows-bionic/launcher-install.log",
            )
        }
        val runtimeMarker = "ARLINUX_RUNTIME="
        // The log is read only after the process has exited, so it is complete. The first marker
        // line that passes both checks wins; for example, an id with uppercase hex, or one whose
        // wine binary is missing, is skipped.
        return String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
            .lineSequence()
            .filter { line -> line.startsWith(runtimeMarker) }
            .map { line -> line.removePrefix(runtimeMarker) }
            .firstOrNull {
                it.matches(Regex("[0-9a-f]{64}")) &&
                    File(shared, "$it/files/lib/wine/aarch64-unix/wine").canExecute()
            }
            ?: throw IOException("Wine installation did not produce a usable runtime")
    }
}
