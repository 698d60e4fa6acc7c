/*
 * Gates desktop start-up on Shizuku permission and, through Shizuku, starts a display bootstrap
 * user service that launches the display server for the app. An instance registers its
 * permission-result and binder-death listeners when it is built, and it must be closed to
 * unregister them. beforeDesktop parks at most one pending continuation, and either listener
 * resumes it once through finishRequest. The companion's startDisplay binds the user service on
 * the main looper and blocks its caller for up to 15 seconds waiting for the binder. It then calls
 * startDisplay and posts an unbind, so it must not run on the main thread, where the posted bind
 * could never run.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import rikka.shizuku.Shizuku

class ShizukuAccess(
    private val activity: Activity
) : AutoCloseable {
    /**
     * Holds the proceed callback of the one outstanding permission request. Null means no request
     * is pending, and a beforeDesktop call made while one is pending is dropped rather than
     * queued.
     */
    private var continuation: (() -> Unit)? = null

    private val permission =
        Shizuku.OnRequestPermissionResultListener { requestCode, _ ->
            if (requestCode == REQUEST) {
                // Any result, granted or denied, resumes the desktop, because the grant itself is
                // not checked here.
                finishRequest()
            }
        }

    private val binderDead =
        Shizuku.OnBinderDeadListener {
            // A dead Shizuku binder will never deliver the permission result, so the pending
            // request is resumed on the UI thread instead.
            activity.runOnUiThread { finishRequest() }
        }

    init {
        Shizuku.addRequestPermissionResultListener(permission)
        Shizuku.addBinderDeadListener(binderDead)
    }

    fun beforeDesktop(
        externalOutput: Boolean,
        proceed: () -> Unit
    ) {
        // With neither external output nor the system display connection enabled, Shizuku is not
        // needed, so the desktop starts at once.
        if (!externalOutput && !SystemDisplayConnection.enabled(activity)) {
            proceed()
            return
        }
        // A request is made only when Shizuku answers, is v11 or later, is not yet granted, and
        // reports no rationale case. Any exception from these calls counts as no request.
        val shouldRequest =
            runCatching {
                Shizuku.pingBinder() &&
                    !Shizuku.isPreV11() &&
                    !granted() &&
                    !Shizuku.shouldShowRequestPermissionRationale()
            }.getOrDefault(false)
        if (!shouldRequest) {
            proceed()
            return
        }
        if (continuation == null) {
            continuation = proceed
            try {
                Shizuku.requestPermission(REQUEST)
            } catch (error: RuntimeException) {
                Log.w(TAG, "Shizuku permission unavailable", error)
                // If the request cannot be sent, the stored continuation is released at once so
                // the desktop still starts without Shizuku.
                finishRequest()
            }
        }
    }

    /**
     * Clears the continuation before invoking it, so a second callback (a result after binder
     * death) or a proceed that re-enters beforeDesktop cannot run it twice.
     */
    private fun finishRequest() {
        val continue_ = continuation
        continuation = null
        continue_?.invoke()
    }

    override fun close() {
        // Dropping the continuation first means a callback arriving during or after close never
        // starts the desktop.
        continuation = null
        Shizuku.removeRequestPermissionResultListener(permission)
        Shizuku.removeBinderDeadListener(binderDead)
    }

    companion object {
        private const val REQUEST = 741
        private const val TAG = "ArlinuxShizuku"
        /**
         * startDisplay posts its bind and unbind through this handler and does not make those
         * calls on its own blocking thread.
         */
        private val main = Handler(Looper.getMainLooper())

        fun granted(): Boolean =
            runCatching {
                Shizuku.pingBinder() &&
                    Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
            }.getOrDefault(false)

        /**
         * Connects the system display service early when it is enabled and Shizuku is granted. A
         * failure is only logged, since this setup is optional.
         */
        fun prepare(context: Context) {
            if (!SystemDisplayConnection.enabled(context) || !granted()) {
                return
            }

            SystemDisplayConnection
                .connect(context.applicationContext)
                .whenComplete { _, error ->
                    if (error == null) {
                        Log.i(TAG, "Shizuku shell display service ready")
                    } else {
                        Log.w(TAG, "Optional Shizuku setup failed", error)
                    }
                }
        }

        fun startDisplay(
            context: Context,
            nonce: String
        ) {
            val ready =
                CompletableFuture<IShizukuDisplayBootstrap>()
            // Not a daemon. The version is the app's version code narrowed to Int, so a code above
            // Int.MAX_VALUE wraps.
            val args =
                Shizuku.UserServiceArgs(
                    ComponentName(
                        context,
                        ShizukuDisplayBootstrap::class.java
                    )
                ).daemon(false)
                    .processNameSuffix("display_bootstrap")
                    .tag("arlinux-display-bootstrap")
                    .version(
                        context.packageManager
                            .getPackageInfo(context.packageName, 0)
                            .longVersionCode
                            .toInt()
                    )

            val connection =
                object : ServiceConnection {
                    override fun onServiceConnected(
                        componentName: ComponentName,
                        binder: IBinder
                    ) {
                        ready.complete(
                            IShizukuDisplayBootstrap.Stub
                                .asInterface(binder)
                        )
                    }

                    override fun onServiceDisconnected(
                        componentName: ComponentName
                    ) {
                        // A disconnect before the binder arrives fails the wait. After that it has
                        // no effect, because a CompletableFuture completes only once.
                        ready.completeExceptionally(
                            IllegalStateException(
                                "Shizuku display bootstrap disconnected"
                            )
                        )
                    }
                }

            main.post {
                runCatching {
                    Shizuku.bindUserService(args, connection)
                }.onFailure(ready::completeExceptionally)
            }
            // get throws on timeout, or wraps a bind failure or disconnect in an
            // ExecutionException; in every case the finally still unbinds.
            try {
                ready
                    .get(15, TimeUnit.SECONDS)
                    .startDisplay(context.packageName, nonce)
            } finally {
                main.post {
                    runCatching {
                        // Passing true asks Shizuku to remove the service, not only disconnect.
                        // Failures here are swallowed so they do not mask the call's own result or
                        // exception.
                        Shizuku.unbindUserService(args, connection, true)
                    }
                }
            }
        }
    }
}
