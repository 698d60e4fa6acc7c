/*
 * Starts the guest launcher script on a background thread so callers never block. The public entry
 * points only choose an argument suffix, which the private open appends to the python3 command.
 * The process is not awaited; its merged output goes to runtime/apps.log, and exceptions are
 * logged, not rethrown.
 */
package io.nortevo.arlinux

import android.content.Context
import android.util.Log
import java.io.File

object GuestApps {
    @JvmStatic
    fun open(context: Context) = open(context, settings = false)

    @JvmStatic
    fun open(context: Context, settings: Boolean) = open(
        context,
        if (settings) " --settings" else ""
    )

    @JvmStatic
    fun toggleSystem(context: Context) = open(context, " --tasks --toggle")

    private fun open(context: Context, arguments: String) {
        // Keeps only the application context in the thread.
        val appContext = context.applicationContext
        Thread {
            try {
                val profile = AppProfile.load(appContext)
                val filesDir = appContext.filesDir.canonicalFile
                val guestShell = File(filesDir, "rootfs/bin/sh").path
                // The shell reads the session bus address from a file under XDG_RUNTIME_DIR,
                // exports it, then execs python3 so the launcher inherits it.
                val command = profile.guestCommand(
                    appContext,
                    guestShell,
                    "-c",
                    "IFS= read -r DBUS_SESSION_BUS_ADDRESS < " +
                        "\"\$XDG_RUNTIME_DIR/desktop-session-bus\"; " +
                        "export DBUS_SESSION_BUS_ADDRESS; " +
                        "exec python3 /usr/lib/arlinux/guest/yibu-launcher.py$arguments"
                )
                ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(
                        ProcessBuilder.Redirect.appendTo(
                            File(filesDir, "runtime/apps.log")
                        )
                    )
                    .start()
            } catch (error: Exception) {
                Log.e("ArlinuxApps", "Cannot open Apps", error)
            }
        }.apply {
            name = "open-apps"
            start()
        }
    }
}
