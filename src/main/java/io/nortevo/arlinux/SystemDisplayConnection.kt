/*
 * Starts and reaches a display service that runs as the shell user and hands its binder back to
 * this app. Settings and binder lookups are calls by method name to the app's own content
 * provider. connectShell starts the broker foreground service and gets a challenge, then launches
 * the shell process through Shizuku or the bundled ADB client and polls until the service
 * registers. A single-thread worker runs launches and input-method changes in submission order,
 * and one shared pending future lets concurrent callers join the same attempt. A lease in shared
 * preferences records which keyboard to restore.
 */
package io.nortevo.arlinux

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object SystemDisplayConnection {
    /**
     * Single thread, so connection attempts, input-method updates and native ADB shutdown never
     * overlap and run in the order they were posted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * The attempt in flight, guarded by the object's monitor and cleared by the worker once that
     * attempt ends, whether it succeeded or failed.
     */
    private var pending: CompletableFuture<ISystemDisplayService>? = null

    fun enabled(context: Context): Boolean =
        broker(context, "settings").getBoolean("enabled")

    fun setEnabled(context: Context, enabled: Boolean) {
        // The provider commits the flag synchronously before replying, so the stop steps below run
        // only after the setting is saved.
        broker(context, "set-enabled", Bundle().apply { putBoolean("enabled", enabled) })
        if (!enabled) {
            val app = context.applicationContext
            app.stopService(Intent(app, SystemDisplayBroker::class.java))
            // Stopping native ADB is posted to the worker instead of running on the caller's
            // thread, and its failures are only logged.
            worker.execute {
                try {
                    NativeAdb.stop(app)
                } catch (e: Exception) {
                    Log.w("ArlinuxSystemDisplay", "Unable to stop native ADB", e)
                }
            }
        }
    }

    /**
     * A null reply from the provider throws IllegalArgumentException instead of yielding an empty
     * bundle.
     */
    private fun broker(context: Context, method: String, extras: Bundle? = null): Bundle =
        requireNotNull(
            context.contentResolver.call(
                Uri.parse("content://${context.packageName}.system_display"), method, null, extras
            )
        )

    /**
     * Returns null both when nothing is registered and when the registered process has died, so
     * callers treat a stale binder like none.
     */
    private fun existing(context: Context): ISystemDisplayService? =
        broker(context, "get").getBinder("service")
            ?.takeIf(IBinder::isBinderAlive)
            ?.let(ISystemDisplayService.Stub::asInterface)

    /**
     * A RemoteException from a dying service reads as not owning focus.
     */
    fun ownsKeyboardFocus(context: Context): Boolean = try {
        existing(context)?.ownsKeyboardFocus() == true
    } catch (e: RemoteException) { false }

    /**
     * Queued behind any running connection attempt, so the binder calls and preference commits
     * happen in order off the caller's thread.
     */
    fun setInputMethodActive(context: Context, active: Boolean) {
        val app = context.applicationContext
        worker.execute {
            try {
                existing(app)?.let { configureInputMethod(app, it, active) }
            } catch (e: Exception) {
                Log.e("ArlinuxSystemIme", "Cannot update desktop input method", e)
            }
        }
    }

    /**
     * While active, the lease holds the keyboard that was selected before ours and its enabled
     * flag. Deactivating, or activating while another keyboard has replaced ours, first restores
     * the saved one and clears the lease. Activating with no lease then saves the current
     * selection and calls the service with true.
     */
    private fun configureInputMethod(
        context: Context,
        service: ISystemDisplayService,
        active: Boolean
    ) {
        val lease = context.getSharedPreferences("system_ime_lease", Context.MODE_PRIVATE)
        val owner = SystemInputMethodService.component(context.packageName)
        var previous = lease.getString("previous", null)
        // Nothing was taken over, so deactivating has nothing to restore.
        if (!active && previous == null) return
        var state = service.inputMethodState()
        // Also restores when the lease is stale because another keyboard was selected after ours.
        if (previous != null && (!active || state.getString("selected") != owner)) {
            service.configureInputMethod(
                previous, lease.getBoolean("enabled", false), false
            )
            // The lease is cleared only after the restore call returns, so a failed restore keeps
            // it for a later attempt.
            check(lease.edit().clear().commit()) { "Cannot clear system input method ownership" }
            previous = null
            // Re-read so the activation step below records the restored selection, not ours.
            state = service.inputMethodState()
        }
        // A surviving lease here means ours is still selected, so activating again does nothing.
        if (!active || previous != null) return
        val selected = requireNotNull(state.getString("selected"))
        // Refuses to record an empty id or our own keyboard as the one to give back.
        require(selected.isNotEmpty() && selected != owner) { "Cannot identify previous system input method" }
        val enabled = state.getBoolean("enabled")
        // Saved before switching, so the previous keyboard is on record even if the switch fails.
        check(lease.edit().putString("previous", selected).putBoolean("enabled", enabled).commit()) {
            "Cannot save system input method ownership"
        }
        service.configureInputMethod(selected, enabled, true)
    }

    fun connect(context: Context): CompletableFuture<ISystemDisplayService> {
        // When the setting is off, this throws IllegalStateException right away instead of
        // returning a failed future.
        check(enabled(context)) { "System Android app access is disabled on the home screen" }
        return connectShell(context)
    }

    fun connectForOutput(context: Context): CompletableFuture<ISystemDisplayService>? {
        // Returns null when neither a Shizuku grant nor the setting allows a launch.
        if (!ShizukuAccess.granted() && !enabled(context)) return null
        return connectShell(context)
    }

    @Synchronized private fun connectShell(context: Context): CompletableFuture<ISystemDisplayService> {
        // A caller arriving during an attempt gets the same future, so only one launch runs.
        pending?.let { return it }
        val future = CompletableFuture<ISystemDisplayService>()
        pending = future
        worker.execute {
            try {
                // startShell completes the future itself on success and returns the error
                // otherwise.
                startShell(context, future)?.let {
                    // A missing ADB client turns the feature off. Any other error stops the broker
                    // service unless a live service registered anyway.
                    if (NativeAdb.isMissingClient(it)) setEnabled(context, false)
                    else if (runCatching { existing(context) }.getOrNull() == null) {
                        context.stopService(Intent(context, SystemDisplayBroker::class.java))
                    }
                    future.completeExceptionally(it)
                }
            } finally {
                // The identity check stops an older attempt from clearing a newer attempt's
                // future.
                synchronized(SystemDisplayConnection) { if (pending === future) pending = null }
            }
        }
        return future
    }

    private fun startShell(
        context: Context,
        future: CompletableFuture<ISystemDisplayService>
    ): Exception? {
        try {
            // Returned rather than thrown, so connectShell fails the future with it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return IllegalStateException("System Android app windows require Android 11 or newer")
            }
            context.startForegroundService(Intent(context, SystemDisplayBroker::class.java))
            // A live service that is already registered skips the launch.
            existing(context)?.let {
                future.complete(it)
                return null
            }
        } catch (error: Exception) {
            return error
        }
        try {
            // The shell side must present this challenge when it registers, and it expires after
            // 30 seconds.
            val challenge = requireNotNull(broker(context, "prepare").getString("nonce"))
            if (ShizukuAccess.granted()) ShizukuAccess.startDisplay(context, challenge)
            else startAdbService(context, challenge)
            // Wait up to ten seconds for the shell-side service to register itself
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            var service = existing(context)
            while (service == null) {
                check(System.nanoTime() < deadline) {
                    "Shell display service did not register; inspect ArlinuxSystemDisplay/AndroidRuntime logs"
                }
                // Polls every 100 ms, so roughly 100 lookups happen before the deadline check
                // throws.
                Thread.sleep(100)
                service = existing(context)
            }
            // Restores any keyboard left by an earlier lease before the new service is handed out.
            configureInputMethod(context, service, false)
            future.complete(service)
            return null
        } catch (error: Exception) {
            return error
        }
    }

    private fun startAdbService(context: Context, challenge: String) {
        NativeAdb.connectLocal(context)
        // Devices in "device" state, with the local TCP connection tried first
        val devices = NativeAdb.run(context, "devices").lineSequence()
            .drop(1)
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it.size >= 2 && it[1] == "device" }
            .map { it[0] }
            .sortedBy { it != "127.0.0.1:5555" }
        val service = "content://${context.packageName}.system_display"
        // Uses the first device whose shell probe, carrying the current challenge, gets
        // accepted=true from this provider. A device whose probe throws is skipped.
        val target = devices.firstNotNullOfOrNull { device ->
            runCatching {
                NativeAdb.shell(context, device, "content call --uri $service --method probe --arg $challenge")
                    .contains("accepted=true")
            }.getOrDefault(false).takeIf { it }?.let { device }
        } ?: error(
            "No authorized ADB connection to this device. Use Shizuku or ask your AI assistant " +
                "to set up wireless debugging."
        )
        val source = context.applicationInfo.sourceDir
        // Launches the server from this app's APK path as shell on the chosen device.
        val command = SystemDisplayServer.launchCommand(source, context.packageName, challenge)
        NativeAdb.shell(context, target, command)
    }
}
