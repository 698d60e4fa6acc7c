/*
 * Runs one AirPlay screen-mirroring session at a time as a process-wide singleton, handing a
 * capture Surface and the negotiated video profile back through a main-thread callback.
 * startSurfaceInput first stops any earlier session, then does all connection work on a fresh
 * single-thread executor, retrying while receiver errors look like a pending approval, and
 * publishes the mirror and audio forwarders under `lock`. The identity of `executor` acts as a
 * session token: background steps and callbacks compare it before touching shared state, so a
 * stop() or a newer start makes older work quit. stop() swaps every field to null under the lock
 * and closes the captured resources on the old executor before shutting it down. Pairing
 * credentials are stored per receiver host and port in private SharedPreferences and fed into the
 * next connection's config.
 */
package com.nortevo.arctrl.airplay

import android.content.Context
import android.media.MediaCodecInfo
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.nortevo.airplay.AirPlayScreenMirror
import com.nortevo.airplay.AirPlayScreenMirror.PairingCredentials
import com.nortevo.airplay.AirPlayScreenMirror.PairingPinProvider
import com.nortevo.arctrl.airplay.AirPlayReceiverDiscovery.Receiver
import com.nortevo.arctrl.wireless.WirelessNetworkLock
import com.nortevo.arctrl.wireless.WirelessPlaybackAudioForwarder
import com.nortevo.arctrl.wireless.WirelessSandboxAudioForwarder
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AirPlayMirrorSession {
    private const val TAG = "ArctrlAirPlay"
    private const val RECEIVER_APPROVAL_RETRY_DELAY_MS = 1_500L
    private const val RECEIVER_APPROVAL_WAIT_TIMEOUT_MS = 30_000L
    private const val PAIRING_PREFS = "airplay_pairing_credentials"
    /**
     * Guards all six mutable fields below; every read and write of them happens inside
     * synchronized(lock).
     */
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Compared by identity (===) as the current session's token; null means no session is starting
     * or running.
     */
    private var executor: ExecutorService? = null
    private var mirror: AirPlayScreenMirror? = null
    private var diagnosticsContext: Context? = null
    private var networkLock: WirelessNetworkLock? = null
    private var sandboxAudioForwarder: WirelessSandboxAudioForwarder? = null
    private var playbackAudioForwarder: WirelessPlaybackAudioForwarder? = null

    /**
     * onResult runs on the main thread: once with a Surface and profile on success, or with an
     * error message on failure, and possibly again with an error after a later fatal disconnect. A
     * start that is superseded before publishing gets no callback.
     */
    fun startSurfaceInput(
        context: Context,
        receiver: Receiver,
        pairingPinProvider: PairingPinProvider?,
        sandboxAudio: Boolean = true,
        onResult: (Surface?, AirPlayVideoProfile?, String?) -> Unit,
    ) {
        // Stopping first nulls the old executor, so any connect loop still running for an earlier
        // call sees a mismatch and exits.
        stop()
        val appContext = context.applicationContext
        val nextExecutor =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "ArctrlAirPlaySurfaceInput")
            }
        // The executor is published before the task is queued so the task's own currency checks
        // see it as current.
        synchronized(lock) {
            executor = nextExecutor
            diagnosticsContext = appContext
        }
        nextExecutor.execute {
            try {
                synchronized(lock) {
                    // A stop() or another start between publishing and running makes this task
                    // exit before taking the network lock.
                    if (executor !== nextExecutor) return@execute
                    networkLock = WirelessNetworkLock(appContext)
                }
                // The profile is chosen once and reused for every retry attempt.
                val receiverProfile = AirPlayReceiverInfoProbe.selectVideoProfile(receiver)
                // Uses elapsedRealtime, so wall-clock changes cannot stretch or shorten the 30,000
                // ms approval window.
                val deadlineRealtime = SystemClock.elapsedRealtime() + RECEIVER_APPROVAL_WAIT_TIMEOUT_MS
                var attempt = 1
                // Retries while the receiver appears to be waiting for the user to approve the connection.
                while (true) {
                    if (!isCurrentExecutor(nextExecutor)) return@execute
                    // A new mirror is built for every attempt, because a failed attempt's mirror
                    // is stopped in the catch below.
                    val nextMirror =
                        AirPlayScreenMirror(
                            configFor(
                                appContext,
                                receiver,
                                pairingPinProvider,
                                receiverProfile,
                                "surface-input",
                            ).setErrorListener { detail ->
                                AirPlayDiagnostics.appendEvent(
                                    appContext,
                                    "fatal surface-input disconnect receiver=${receiver.title()} detail=${detail.orEmpty()}",
                                )
                                // The error listener may fire on any thread; the post plus the
                                // executor check keeps a late error from an old session from
                                // stopping a newer one.
                                mainHandler.post {
                                    if (!isCurrentExecutor(nextExecutor)) return@post
                                    val message = fatalErrorMessage(detail)
                                    Log.w(TAG, "AirPlay surface input disconnected ${receiver.title()} ${receiver.host}:${receiver.port}: $message")
                                    // stop() runs before onResult, so isRunning() already reports
                                    // false while the callback handles the disconnect.
                                    stop()
                                    onResult(null, null, message)
                                }
                            },
                        )
                    var nextSandboxAudioForwarder: WirelessSandboxAudioForwarder? = null
                    try {
                        val surface = nextMirror.startSurfaceInput(true)
                        val activeFormat = nextMirror.activeVideoFormat
                        val activeProfile =
                            AirPlayVideoProfile(
                                activeFormat.width,
                                activeFormat.height,
                                activeFormat.fps,
                                activeFormat.bitRate,
                            )
                        // The sandbox forwarder starts before the session is published; if the
                        // session turns out stale it is closed at the stale branch below.
                        nextSandboxAudioForwarder =
                            if (sandboxAudio) {
                                // The second argument is 44_100 / 125, which integer division
                                // makes 352.
                                WirelessSandboxAudioForwarder(
                                    44_100,
                                    44_100 / 125,
                                ) { pcm, bytes, captureTimeUs ->
                                    nextMirror.sendPcmAudio(pcm, 0, bytes, captureTimeUs)
                                }.also { it.start() }
                            } else {
                                null
                            }
                        // The mirror becomes visible to isRunning, sendPcmAudio and
                        // startPlaybackAudio only here. Playback audio is reset because any
                        // forwarder must be started against this new mirror.
                        val stillCurrent =
                            synchronized(lock) {
                                if (executor !== nextExecutor) {
                                    false
                                } else {
                                    mirror = nextMirror
                                    sandboxAudioForwarder = nextSandboxAudioForwarder
                                    playbackAudioForwarder = null
                                    true
                                }
                            }
                        // Superseded while connecting: undo this attempt's resources and return
                        // without any callback.
                        if (!stillCurrent) {
                            nextSandboxAudioForwarder?.let { runCatching { it.close() } }
                            runCatching { nextMirror.stop() }
                            return@execute
                        }

                        val profile = "${activeProfile.width}x${activeProfile.height}@${activeProfile.fps}"
                        Log.i(TAG, "AirPlay surface input started ${receiver.title()} ${receiver.host}:${receiver.port} $profile")
                        AirPlayDiagnostics.appendEvent(appContext, "surface input started receiver=${receiver.title()} $profile")
                        postSurfaceResult(onResult, surface, activeProfile, null)
                        return@execute
                    } catch (exception: RuntimeException) {
                        // Each failed attempt releases its forwarder and mirror before the retry
                        // decision, so no attempt leaks resources.
                        nextSandboxAudioForwarder?.let { runCatching { it.close() } }
                        runCatching { nextMirror.stop() }
                        val now = SystemClock.elapsedRealtime()
                        // Retries only when the message matches an approval-wait pattern and the
                        // deadline has not passed; anything else falls through to a rethrow.
                        if (
                            looksLikeReceiverApprovalWait(exception.message) &&
                            now < deadlineRealtime
                        ) {
                            Log.w(
                                TAG,
                                "AirPlay surface input waiting for receiver approval " +
                                    "attempt=$attempt receiver=${receiver.title()} error=${exception.message}",
                            )
                            AirPlayDiagnostics.appendEvent(
                                appContext,
                                "surface input waiting for receiver approval " +
                                    "attempt=$attempt error=${exception.message.orEmpty()}",
                            )
                            // Caps the wait at the time left, e.g. with 900 ms remaining it waits
                            // 900 ms instead of 1,500, so the wait never runs past the deadline.
                            val delay = RECEIVER_APPROVAL_RETRY_DELAY_MS.coerceAtMost(deadlineRealtime - now)
                            // Returns quietly if the session was stopped or replaced during the
                            // wait.
                            if (!sleepIfCurrent(nextExecutor, delay)) return@execute
                            attempt += 1
                            continue
                        }
                        // A superseded session exits without reporting the failure.
                        if (!isCurrentExecutor(nextExecutor)) return@execute
                        // Rethrowing reaches the outer catch, which reports the failure to
                        // onResult.
                        throw exception
                    }
                }
            } catch (exception: RuntimeException) {
                // Releases the network lock only while this session is still current and nothing
                // was published; otherwise stop() owns the lock that it captured.
                synchronized(lock) {
                    if (executor === nextExecutor && mirror == null) {
                        networkLock?.close()
                        networkLock = null
                    }
                }
                AirPlayDiagnostics.appendFailure(appContext, "surface input start failed", exception)
                Log.e(TAG, "AirPlay surface input failed", exception)
                // Falls back to the exception's simple class name when it carries no message.
                postSurfaceResult(onResult, null, null, exception.message ?: exception.javaClass.simpleName)
            }
        }
    }

    /**
     * Calling it again finds only nulls: with no executor captured, no cleanup task runs and no
     * event is logged.
     */
    fun stop() {
        val state =
            synchronized(lock) {
                // Snapshot of every resource taken under the lock so closing can happen off the
                // lock and off the caller's thread.
                val state =
                    StopState(
                        mirror,
                        sandboxAudioForwarder,
                        playbackAudioForwarder,
                        executor,
                        diagnosticsContext,
                        networkLock,
                    )
                mirror = null
                sandboxAudioForwarder = null
                playbackAudioForwarder = null
                executor = null
                diagnosticsContext = null
                networkLock = null
                state
            }
        // Cleanup is queued on the old single-thread executor, so it runs after any in-flight
        // connect task for that session has returned.
        state.executor?.execute {
            state.diagnosticsContext?.let { context ->
                AirPlayDiagnostics.appendEvent(context, "stop requested")
            }
            // Forwarders close before the mirror because they feed PCM into it; the Wi-Fi lock
            // goes last. Each step has its own runCatching so one failure does not skip the rest.
            runCatching { state.sandboxAudioForwarder?.close() }
                .onFailure { Log.w(TAG, "AirPlay sandbox audio stop failed: ${it.message}") }
            runCatching { state.playbackAudioForwarder?.close() }
                .onFailure { Log.w(TAG, "AirPlay playback audio stop failed: ${it.message}") }
            runCatching { state.mirror?.stop() }
                .onFailure { Log.w(TAG, "AirPlay mirror stop failed: ${it.message}") }
            runCatching { state.networkLock?.close() }
                .onFailure { Log.w(TAG, "AirPlay Wi-Fi lock release failed", it) }
            // shutdown() lets this running task finish and stops the thread from accepting more
            // work.
            state.executor?.shutdown()
        }
    }

    fun isRunning(): Boolean {
        // True only after a start has been published, not while connecting or retrying.
        return synchronized(lock) { mirror != null }
    }

    fun sendPcmAudio(
        pcm: ByteBuffer,
        bytes: Int,
        captureTimeUs: Long,
    ) {
        // The mirror is read under the lock but used outside it; the call does nothing when no
        // session is running.
        synchronized(lock) { mirror }?.sendPcmAudio(pcm, 0, bytes, captureTimeUs)
    }

    /**
     * Returns null on success, otherwise an error message; the new forwarder captures this exact
     * mirror.
     */
    fun startPlaybackAudio(mediaProjection: MediaProjection): String? {
        val targetMirror =
            synchronized(lock) { mirror }
                ?: return "AirPlay session is not running"
        val forwarder =
            WirelessPlaybackAudioForwarder(
                mediaProjection,
                44_100,
                44_100 / 125,
            ) { pcm, bytes, captureTimeUs ->
                targetMirror.sendPcmAudio(pcm, 0, bytes, captureTimeUs)
            }
        // start() reports failure as a non-null message, in which case the forwarder is closed and
        // nothing is published.
        val error = forwarder.start()
        if (error != null) {
            forwarder.close()
            return error
        }
        // Checked again after start() because the session may have stopped or been replaced while
        // the forwarder was starting.
        var stale = false
        val previous =
            synchronized(lock) {
                if (mirror !== targetMirror) {
                    stale = true
                    null
                } else {
                    val old = playbackAudioForwarder
                    playbackAudioForwarder = forwarder
                    old
                }
            }
        if (stale) {
            forwarder.close()
            return "AirPlay session is not running"
        }
        // Any earlier playback forwarder is closed outside the lock, after the new one has taken
        // its place.
        previous?.close()
        return null
    }

    fun stopPlaybackAudio() {
        val previous =
            synchronized(lock) {
                // Swap-then-close keeps the close call outside the lock; a second call finds null
                // and does nothing.
                val old = playbackAudioForwarder
                playbackAudioForwarder = null
                old
            }
        previous?.close()
    }

    private fun postSurfaceResult(
        callback: (Surface?, AirPlayVideoProfile?, String?) -> Unit,
        surface: Surface?,
        profile: AirPlayVideoProfile?,
        error: String?,
    ) {
        mainHandler.post {
            callback(surface, profile, error)
        }
    }

    private fun fatalErrorMessage(detail: String?): String {
        val safeDetail = detail?.takeIf { it.isNotBlank() } ?: "receiver disconnected"
        // Prefixes the detail with a fixed localized text; a null or blank detail becomes
        // "receiver disconnected".
        return "AirPlay 连接已断开：$safeDetail"
    }

    private fun isCurrentExecutor(expected: ExecutorService): Boolean {
        synchronized(lock) {
            return executor === expected
        }
    }

    /**
     * Returns true only if the full delay passed and the session is still current.
     */
    private fun sleepIfCurrent(
        expected: ExecutorService,
        delayMs: Long,
    ): Boolean {
        var remaining = delayMs
        while (remaining > 0L) {
            if (!isCurrentExecutor(expected)) return false
            // Sleeps in chunks of at most 250 ms and rechecks between them, e.g. 1,500 ms becomes
            // six chunks, so a stop is noticed within about 250 ms.
            val chunk = remaining.coerceAtMost(250L)
            try {
                Thread.sleep(chunk)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag and reports the wait as abandoned.
                Thread.currentThread().interrupt()
                return false
            }
            remaining -= chunk
        }
        return isCurrentExecutor(expected)
    }

    private fun looksLikeReceiverApprovalWait(detail: String?): Boolean {
        // Lowercasing makes matching case-insensitive; a null detail becomes empty and matches
        // nothing, so it is not retried.
        val value = detail.orEmpty().lowercase()
        // This phrase wins over the patterns below: a message containing it is never treated as an
        // approval wait.
        if (value.contains("all receiver profiles failed")) return false
        return value.contains("connection reset by peer") ||
            value.contains("socket closed") ||
            value.contains("rtsp 466") ||
            value.contains("key management error")
    }

    /**
     * Builds the connection config for one attempt, connecting to the resolved RTSP port rather
     * than the discovered one.
     */
    private fun configFor(
        context: Context,
        receiver: Receiver,
        pairingPinProvider: PairingPinProvider?,
        profile: AirPlayVideoProfile,
        entrypoint: String,
    ): AirPlayScreenMirror.Config {
        val resolvedRtspPort = AirPlayReceiverInfoProbe.resolvedRtspPort(receiver)
        // connectReceiver is passed only to the diagnostics trace; the Config receives host and
        // resolved port directly.
        val connectReceiver = receiver.withSelectedPort(resolvedRtspPort)
        // A failure to start the trace is logged and the attempt goes ahead without a handshake
        // trace path.
        val diagnostics =
            runCatching {
                AirPlayDiagnostics.startAttempt(
                    context,
                    connectReceiver,
                    profile,
                    entrypoint,
                )
            }.onFailure { exception ->
                Log.w(TAG, "AirPlay diagnostics trace disabled: ${exception.message}", exception)
            }.getOrNull()
        val receiverProfile = AirPlayReceiverInfoProbe.forcedReceiverProfile(receiver)
        // Saved credentials are looked up by receiver.port, the same key savePairing writes, not
        // by the resolved port.
        return AirPlayScreenMirror.Config(receiver.host, resolvedRtspPort)
            .setReceiverDiscoveryMetadata(
                receiver.name,
                receiver.model,
                receiver.receiverModel,
                receiver.raopModel,
                receiver.sourceVersion,
                receiver.featuresText,
                receiver.raopFeaturesText,
                resolvedRtspPort,
                receiver.raopPort,
                receiver.mirrorPort,
            )
            .setVideoSize(profile.width, profile.height)
            .setDensityDpi(context.resources.displayMetrics.densityDpi)
            .setBitRate(profile.bitRate)
            .setFps(profile.fps)
            .setIFrameIntervalSeconds(DEFAULT_I_FRAME_INTERVAL_SECONDS)
            .setBitRateMode(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
            .setStatsIntervalFrames(DEFAULT_STATS_INTERVAL_FRAMES)
            .setReceiverProfile(receiverProfile)
            .setSavedPairingCredentialsHex(
                savedPairing(context, receiver, "pairingId"),
                savedPairing(context, receiver, "ed25519PublicHex"),
                savedPairing(context, receiver, "ed25519SeedHex"),
            )
            .setPairingPinProvider { host, port ->
                if (pairingPinProvider == null) {
                    // With no provider, an empty string is returned without prompting anyone.
                    Log.w(TAG, "AirPlay receiver requested PIN host=$host port=$port; no UI provider")
                    ""
                } else {
                    Log.i(TAG, "AirPlay receiver requested PIN host=$host port=$port")
                    pairingPinProvider.onPairingPinRequested(host, port)
                }
            }
            .setPairingCredentialsListener { credentials ->
                savePairing(context, receiver, credentials)
                // The event records the pairing id and public key but not the seed.
                AirPlayDiagnostics.appendEvent(
                    context,
                    "saved pairing credentials pairingId=${credentials.pairingId} publicKey=${credentials.ed25519PublicHex}",
                )
            }
            .setStatsListener { stats ->
                AirPlayDiagnostics.appendStats(context, stats)
                Log.i(
                    TAG,
                    "AirPlay stats fps=${stats.intervalFps} " +
                        "mbps=${stats.payloadMbps} sendAvgMs=${stats.averageSendMs} " +
                        "captureToSendAvgMs=${stats.averageCaptureToSendMs}",
                )
            }
            .apply {
                // The handshake trace path is set only when the diagnostics trace started.
                diagnostics?.let { setHandshakeTracePath(it.absolutePath) }
            }
    }

    private const val DEFAULT_I_FRAME_INTERVAL_SECONDS = 2f
    private const val DEFAULT_STATS_INTERVAL_FRAMES = 120

    private fun savedPairing(
        context: Context,
        receiver: Receiver,
        key: String,
    ): String {
        // Keys follow "<host>:<port>.<key>", so credentials are kept separately per receiver
        // address.
        return context
            .getSharedPreferences(PAIRING_PREFS, Context.MODE_PRIVATE)
            .getString("${receiver.host}:${receiver.port}.$key", "")
            .orEmpty()
    }

    /**
     * Holds what stop() took out of the fields so it can be closed off the lock.
     */
    private data class StopState(
        val mirror: AirPlayScreenMirror?,
        val sandboxAudioForwarder: WirelessSandboxAudioForwarder?,
        val playbackAudioForwarder: WirelessPlaybackAudioForwarder?,
        val executor: ExecutorService?,
        val diagnosticsContext: Context?,
        val networkLock: WirelessNetworkLock?,
    )

    private fun savePairing(
        context: Context,
        receiver: Receiver,
        credentials: PairingCredentials,
    ) {
        /**
         * All three values go in one edit; apply() writes them asynchronously.
         */
        context
            .getSharedPreferences(PAIRING_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("${receiver.host}:${receiver.port}.pairingId", credentials.pairingId)
            .putString("${receiver.host}:${receiver.port}.ed25519PublicHex", credentials.ed25519PublicHex)
            .putString("${receiver.host}:${receiver.port}.ed25519SeedHex", credentials.ed25519SeedHex)
            .apply()
    }
}
