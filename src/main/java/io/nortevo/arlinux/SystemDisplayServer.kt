/*
 * Runs as a separate shell-uid process started with `app_process` and hands a `DisplayService`
 * binder to the host app. `main` checks the uid and its two arguments (host package, nonce). It
 * then obtains the system context through `ActivityThread` reflection, wraps it in a shell context
 * and builds the service for the host's uid. `register` acquires the host's
 * `<host>.system_display` provider through `ActivityManager` reflection and calls its "register"
 * method with the binder and nonce, then releases the provider. `launchCommand` produces the shell
 * line that starts `main` in the background.
 */
package io.nortevo.arlinux

import android.content.Context
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Process
import kotlin.jvm.JvmStatic

internal class SystemDisplayServer private constructor() {
    companion object {
        @JvmStatic
        fun main(arguments: Array<String>) {
            // Any uid other than shell fails immediately with `IllegalStateException`, before any
            // reflection runs.
            check(Process.myUid() == Process.SHELL_UID) { "Display service must run as shell" }
            require(arguments.size == 2)
            // The main looper is prepared before `systemMain` runs. The final `Looper.loop()`
            // blocks, keeping the process alive after `register` returns.
            Looper.prepareMainLooper()
            val activityThread = Class.forName("android.app.ActivityThread")
            val system = activityThread.getDeclaredMethod("systemMain").invoke(null)
            val systemContext = activityThread.getDeclaredMethod("getSystemContext").invoke(system) as Context
            val context = if (Build.VERSION.SDK_INT >= 31) AttributedShellContext(systemContext) else ShellContext(systemContext)
            // `getApplicationInfo` throws `NameNotFoundException` when the host package is not
            // installed, ending the process.
            val host = systemContext.packageManager.getApplicationInfo(arguments[0], 0).uid
            register(context, arguments[0], arguments[1], DisplayService(context, host, arguments[0]))
            Looper.loop()
        }

        private fun register(context: Context, hostPackage: String, nonce: String, service: IBinder) {
            val activityManager = Class.forName("android.app.ActivityManager")
                .getMethod("getService").invoke(null)
            val client = Binder()
            val authority = "$hostPackage.system_display"
            // Takes whichever overload has 3 or 4 parameters; `first` throws
            // `NoSuchElementException` if none matches.
            val method = activityManager.javaClass.methods
                .first { it.name == "getContentProviderExternal" && it.parameterTypes.size in 3..4 }
            val holder = if (method.parameterTypes.size == 4) {
                method.invoke(activityManager, authority, 0, client, null as String?)
            } else {
                method.invoke(activityManager, authority, 0, client)
            } ?: throw IllegalStateException("Host provider is unavailable")
            try {
                val provider = holder.javaClass.getField("provider").get(holder)
                val extras = Bundle().apply { putBinder("service", service) }
                // Among `call` overloads ending in `Bundle`, the widest is chosen; `maxBy` throws
                // if the list is empty.
                val call = provider.javaClass.methods
                    .filter { it.name == "call" && it.parameterTypes.lastOrNull() == Bundle::class.java }
                    .maxBy { it.parameterTypes.size }
                // The string values differ by signature. On API 31+ they are authority, method and
                // argument. The 6-parameter form takes caller package, null, authority, method and
                // argument.
                val values = if (Build.VERSION.SDK_INT >= 31) {
                    listOf(authority, "register", nonce)
                } else if (call.parameterTypes.size == 6) {
                    listOf("com.android.shell", null, authority, "register", nonce)
                } else {
                    listOf("com.android.shell", authority, "register", nonce)
                }
                // String parameters are filled in order from the values above.
                var index = 0
                // Example: parameters (`AttributionSource`, String, String, String, `Bundle`) on
                // API 31 become attributionSource, authority, "register", nonce, extras. More
                // String parameters than values would throw `IndexOutOfBoundsException`.
                val arguments = call.parameterTypes.map { type ->
                    when {
                        type.name == "android.content.AttributionSource" -> context.attributionSource
                        type == Bundle::class.java -> extras
                        type == String::class.java -> values[index++]
                        else -> error("Unsupported provider call argument: ${type.name}")
                    }
                }.toTypedArray()
                // A null reply fails the cast and throws.
                val result = call.invoke(provider, *arguments) as Bundle
                // A missing "accepted" key reads as false, which counts as a rejection.
                check(result.getBoolean("accepted")) { "Host rejected shell display service" }
            } finally {
                // Runs whether or not registration succeeded, releasing the provider with the same
                // client binder used to acquire it.
                activityManager.javaClass.getMethod(
                    "removeContentProviderExternal",
                    String::class.java,
                    IBinder::class.java,
                ).invoke(activityManager, authority, client)
            }
        }

        /**
         * POSIX single-quoting: each `'` becomes `'\''`, so `a'b` becomes `'a'\''b'`.
         */
        private fun quote(value: String) = "'${value.replace("'", "'\\''")}'"

        internal fun launchCommand(apk: String, hostPackage: String, nonce: String): String {
            val main = "io.nortevo.arlinux.SystemDisplayServer"
            // stdin comes from `/dev/null` and all output goes to the log file. `nohup` and the
            // trailing `&` detach the server from the launching shell.
            return "CLASSPATH=${quote(apk)} nohup app_process /system/bin $main " +
                "${quote(hostPackage)} ${quote(nonce)} </dev/null >/data/local/tmp/arlinux-system-display.log 2>&1 &"
        }
    }
}
