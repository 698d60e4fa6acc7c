/*
 * Runs inside the Shizuku user service process and starts the display server with that process's
 * root or shell rights. startDisplay accepts only a call from the app owning this package that
 * carries a UUID nonce. It then runs the launch command as the shell user and requires a prompt,
 * successful exit. destroy ends the whole service process.
 */
package io.nortevo.arlinux

import android.content.Context
import android.os.Binder
import android.os.Process
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

class ShizukuDisplayBootstrap(
    private val context: Context
) : IShizukuDisplayBootstrap.Stub() {
    override fun startDisplay(
        hostPackage: String,
        nonce: String
    ) {
        check(hostPackage == context.packageName) {
            "Unexpected host package"
        }
        val application =
            context.packageManager.getApplicationInfo(hostPackage, 0)
        // getCallingUid is the remote caller's UID, so other apps binding this service fail here.
        check(Binder.getCallingUid() == application.uid) {
            "Only the owning host may start the display service"
        }
        // Rejects a nonce that is not a well-formed UUID
        UUID.fromString(nonce)

        val command =
            SystemDisplayServer.launchCommand(
                application.sourceDir,
                hostPackage,
                nonce
            )
        val launchArguments =
            when (Process.myUid()) {
                Process.ROOT_UID -> {
                    // As root, su switches to UID 2000, Process.SHELL_UID, so the command gets the
                    // same rights as on the shell path.
                    listOf("su", "2000", "-c", command)
                }

                Process.SHELL_UID -> {
                    listOf("/system/bin/sh", "-c", command)
                }

                else -> error("Shizuku must run as root or shell")
            }
        val process =
            ProcessBuilder(launchArguments)
                .redirectErrorStream(true)
                .start()
        try {
            // The command must exit within 5 seconds with status 0. On failure, up to the last
            // 1024 characters of its merged stdout and stderr go into the error.
            check(process.waitFor(5, TimeUnit.SECONDS)) {
                "Display service launch timed out"
            }
            if (process.exitValue() != 0) {
                val output =
                    process.inputStream
                        .bufferedReader()
                        .readText()
                        .takeLast(1024)
                error("Display service launch failed: $output")
            }
        } finally {
            // A launcher still running after the timeout is killed so it is not left behind.
            if (process.isAlive) {
                process.destroyForcibly()
            }
        }
    }

    override fun destroy() {
        exitProcess(0)
    }
}
