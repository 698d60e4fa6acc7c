/*
 * Runs a bound and started service that launches native guest processes and an audio host from
 * intent extras, then reports progress to a single Messenger client. onStartCommand checks the
 * extras, stores them as the active Launch, clears the stale session-bus file, starts audio, sends
 * AUDIO_READY, starts the guests natively and waits on the profile pid from a background thread.
 * notifyFailure performs teardown once and replays the exit status. onDestroy tears down and sets
 * stopping so a late exit is not reported. Service state is only read and written on the main
 * looper.
 */
package io.nortevo.arlinux

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.file.Files

class GuestRuntimeService : Service() {
    companion object {
        const val SUBSCRIBE = 1
        const val EXTRA_RUNTIME = "runtimeDir"
        const val EXTRA_NATIVE_LIB = "nativeLibDir"
        const val EXTRA_WIDTH = "width"
        const val EXTRA_HEIGHT = "height"
        const val EXTRA_PROFILE_CWD = "profileCwd"
        const val EXTRA_PROFILE_ARGV = "profileArgv"
        const val EXTRA_PROFILE_ENV = "profileEnv"
        const val PROFILE_EXITED = 2
        const val AUDIO_READY = 3
        private const val TAG = "Arlinux"

        init {
            System.loadLibrary("arlinux")
        }

        @JvmStatic
        private external fun nativeStartGuests(
            runtime: String,
            nativeLib: String,
            width: Int,
            height: Int,
            profileCwd: String,
            profileArgv: Array<String>,
            profileEnv: Array<String>,
        ): Int

        @JvmStatic private external fun nativeWaitForProfile(pid: Int): Int
        @JvmStatic private external fun nativeStopGuests()

        // Unlike File.delete, Files.deleteIfExists reports failures instead of
        // converting them to false.
        internal fun clearSessionAddress(runtime: File) {
            try {
                Files.deleteIfExists(File(runtime, "desktop-session-bus").toPath())
            } catch (exception: IOException) {
                Log.w(TAG, "Cannot clear desktop readiness metadata", exception)
            }
        }
    }

    private val audio = PulseAudioHost()
    private var active: Launch? = null
    /**
     * First exit status. A non-null value means teardown has already run, and the status is
     * replayed to any client that subscribes later.
     */
    private var failure: Int? = null
    private var audioReady = false
    private var client: Messenger? = null
    /**
     * Set in onDestroy so that an exit posted by the waiter thread after a requested stop is not
     * reported as a guest exit.
     */
    private var stopping = false

    private val main = Handler(Looper.getMainLooper())
    private val messenger =
        Messenger(
            Handler(Looper.getMainLooper()) { message ->
                if (message.what == SUBSCRIBE) {
                    client = message.replyTo
                    if (audioReady) notifyAudioReady()
                    failure?.let(::notifyFailure)
                }
                true
            },
        )

    override fun onBind(intent: Intent): IBinder = messenger.binder

    override fun onUnbind(intent: Intent): Boolean {
        // The last client is gone; stop the service without reporting a guest exit.
        stopSelf()
        return false
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // With no intent, the service stops itself only when no session is running.
        val launchIntent = intent ?: run {
            if (active == null) stopSelf()
            return START_NOT_STICKY
        }
        val runtime = launchIntent.getStringExtra(EXTRA_RUNTIME)
        val nativeLib = launchIntent.getStringExtra(EXTRA_NATIVE_LIB)
        val width = launchIntent.getIntExtra(EXTRA_WIDTH, 0)
        val height = launchIntent.getIntExtra(EXTRA_HEIGHT, 0)
        // Width and height default to 0, so this check also rejects launches where those extras
        // are absent.
        if (runtime == null || nativeLib == null || width <= 0 || height <= 0) {
            Log.e(TAG, "Guest service missing launch arguments")
            if (active == null) stopSelf()
            return START_NOT_STICKY
        }
        val launch =
            Launch(
                runtime = runtime,
                nativeLib = nativeLib,
                cwd = launchIntent.getStringExtra(EXTRA_PROFILE_CWD) ?: "",
                argv = launchIntent.getStringArrayExtra(EXTRA_PROFILE_ARGV)?.toList().orEmpty(),
                env = launchIntent.getStringArrayExtra(EXTRA_PROFILE_ENV)?.toList().orEmpty(),
            )

        // A second start never replaces the running session. An identical Launch is ignored
        // silently, and a different one is logged before being ignored. Data class equality
        // compares the argv and env lists element by element.
        active?.let {
            if (it != launch) Log.e(TAG, "Rejecting profile replacement while desktop is active")
            return START_NOT_STICKY
        }
        active = launch
        // Removes the previous desktop-session-bus file before new guests start.
        clearSessionAddress()
        record("start")
        try {
            // Audio is started before the guests are launched.
            audio.start(this, runtime, nativeLib)
            audioReady = true
            notifyAudioReady()

            val pid =
                nativeStartGuests(
                    runtime,
                    nativeLib,
                    width,
                    height,
                    launch.cwd,
                    launch.argv.toTypedArray(),
                    launch.env.toTypedArray(),
                )
            // A non-positive pid counts as failure, and that value itself becomes the reported
            // exit status.
            if (pid <= 0) {
                notifyFailure(pid)
                return START_NOT_STICKY
            }
            record("profile pid=$pid")
            // nativeWaitForProfile blocks, so it runs off the main thread. Its result is posted
            // back so that failure and client are only touched on the main looper.
            Thread({
                val status = nativeWaitForProfile(pid)
                main.post {
                    if (!stopping) notifyFailure(status)
                }
            }, "arlinux-session-exit").start()
        } catch (exception: IOException) {
            Log.e(TAG, "Desktop audio startup failed", exception)
            // An audio startup error is reported as status -1 through the same teardown path,
            // which also calls nativeStopGuests.
            notifyFailure(-1)
        }
        return START_NOT_STICKY
    }

    private fun record(event: String) {
        Log.i(TAG, "Desktop session $event")
        val runtime = active?.runtime ?: return
        try {
            File(runtime).run {
                val log = File(this, "session-events.log")
                // A log over 262144 bytes is renamed to the .previous file. If the rename fails,
                // lines keep being appended to the large file. A missing log has length 0 and is
                // simply created.
                if (log.length() > 256 * 1024 &&
                    !log.renameTo(File(this, "session-events.log.previous"))
                ) {
                    Log.w(TAG, "Cannot rotate desktop session log")
                }
                log.appendText(
                    "${System.currentTimeMillis()} " +
                        "service=${Process.myPid()} $event\n",
                )
            }
        } catch (exception: IOException) {
            Log.w(TAG, "Cannot write desktop session log", exception)
        }
    }

    private fun notifyFailure(status: Int) {
        // Only the first call records the exit and tears down guests and audio. Later calls, for
        // example from a resubscribe, just resend the stored status.
        if (failure == null) {
            record("exited status=$status")
            failure = status
            audioReady = false
            nativeStopGuests()
            audio.stop()
            clearSessionAddress()
        }
        try {
            client?.send(Message.obtain(null, PROFILE_EXITED, status, 0))
        } catch (_: RemoteException) {
            client = null
        }
    }

    private fun notifyAudioReady() {
        try {
            client?.send(Message.obtain(null, AUDIO_READY))
        } catch (_: RemoteException) {
            client = null
        }
    }

    private fun clearSessionAddress() {
        // Does nothing when no launch is active.
        clearSessionAddress(File(active?.runtime ?: return))
    }

    override fun onDestroy() {
        record("stop requested")
        // Any exit status the waiter thread posts after this point is ignored.
        stopping = true
        client = null
        nativeStopGuests()
        audio.stop()
        clearSessionAddress()
        active = null
        super.onDestroy()
    }

    private data class Launch(
        val runtime: String,
        val nativeLib: String,
        val cwd: String,
        val argv: List<String>,
        val env: List<String>,
    )
}
