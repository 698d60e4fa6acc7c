package io.nortevo.arlinux

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.Executors

/**
 * The Steam session of the desktop: openEntry starts the guest's Steam entry
 * (/usr/bin/arlinux-steam, see SteamEntry) through the launch profile, stopSession ends it.
 * One session at a time; output goes to runtime/steam-session.log.
 */
class SteamSessionService(context: Context) {
    private val context = context.applicationContext ?: context
    private val executor = Executors.newSingleThreadExecutor()
    private var process: Process? = null

    fun openEntry() {
        executor.execute {
            if (process?.isAlive == true) return@execute
            try {
                val files = context.filesDir
                val command = AppProfile.load(context).guestCommand(context, "/usr/bin/arlinux-steam")
                val log = File(files, "runtime/steam-session.log")
                log.parentFile?.mkdirs()
                process = ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start()
            } catch (e: Exception) {
                Log.e("ArlinuxSteam", "Cannot open the Steam entry", e)
            }
        }
    }

    fun stopSession() {
        executor.execute {
            process?.destroy()
            process = null
        }
    }
}
