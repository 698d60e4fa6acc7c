/*
 * Runs a foreground receiver that takes a stream request, connects to the given host with the
 * Moonlight streaming stack, decodes H.264 into the surface a WirelessCastVideo provides, and
 * passes state to WirelessCastOutput and input to WirelessCastNetworkInput. The `stream` field is
 * the single source of truth for which session is current: every asynchronous callback compares
 * its own video with it, so events from a finished session are dropped. startStream creates the
 * video, its surface callback builds the decoder and connection, listener events are posted to the
 * main looper, and finishStream clears all fields before tearing down. The companion keeps the
 * enabled flag, chosen protocol and output resolution as files in filesDir and starts or stops the
 * receiver services to match.
 */
package io.nortevo.arlinux

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.AtomicFile
import android.util.Log
import com.limelight.binding.PlatformBinding
import com.limelight.binding.audio.AndroidAudioRenderer
import com.limelight.binding.video.CrashListener
import com.limelight.binding.video.MediaCodecDecoderRenderer
import com.limelight.binding.video.MediaCodecHelper
import com.limelight.nvstream.NvConnection
import com.limelight.nvstream.NvConnectionListener
import com.limelight.nvstream.StreamConfiguration
import com.limelight.nvstream.http.ComputerDetails
import com.limelight.nvstream.http.NvApp
import com.limelight.nvstream.jni.MoonBridge
import com.limelight.preferences.PreferenceConfiguration
import com.limelight.privatecontrol.MoonlightOutputDisplayController
import com.limelight.privatecontrol.MoonlightPrivateControlService
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlin.math.max
import kotlin.math.min

class WirelessCastReceiver : MoonlightPrivateControlService() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Input from the output side reaches the network only while a connection exists; before that,
     * or after finishStream, the null-safe call drops it.
     */
    private val output = WirelessCastOutput { networkInput?.dispatch(it) }
    private var stream: WirelessCastVideo? = null
    private var connection: NvConnection? = null
    private var networkInput: WirelessCastNetworkInput? = null
    /**
     * Volatile, unlike the other fields, so hasActiveStream sees writes made on another thread.
     */
    @Volatile private var hasStream = false
    /**
     * Becomes true only once connectionStarted reaches the main looper, and is reset by
     * finishStream.
     */
    private var displayingStream = false
    private var mirrorViewport: FloatArray? = null
    /**
     * Lets later start commands skip super.onStartCommand unless they carry APPLY_RESOLUTION.
     */
    private var started = false

    override fun onCreate() {
        // Runs before super.onCreate so the persisted stream size is in place when the base
        // service initialises.
        applyResolution()
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        output.close()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Disabled reception or another protocol stops this service; protocol() itself throws if
        // the stored protocol id is unknown.
        if (!enabled(this) || protocol(this) != CastProtocol.SUNSHINE) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeat start without APPLY_RESOLUTION returns early; with it, the size is re-read and
        // super runs again.
        if (started && intent?.action != APPLY_RESOLUTION) return START_STICKY
        if (intent?.action == APPLY_RESOLUTION) applyResolution()
        started = true
        return super.onStartCommand(intent, flags, startId)
    }

    private fun applyResolution() {
        // Reads the file on every call, so a missing or invalid entry yields 1920x1080.
        configuredResolution(this).let { MoonlightOutputDisplayController.setStreamResolution(this, it.x, it.y) }
    }
    override fun onBind(intent: Intent?): IBinder = output.messenger.binder

    private fun sendState() = output.update(stream, displayingStream, mirrorViewport)
    override fun onMirrorViewport(scales: FloatArray?) { mirrorViewport = scales; sendState() }

    override fun receiverTitle(): String = getString(R.string.receive_wireless_cast)

    override fun hasActiveStream(): Boolean = hasStream

    /**
     * Throws if a stream is already active. Missing Host or ServerCert, or an unparsable
     * certificate, throws here before hasStream is set.
     */
    override fun startStream(request: Intent) {
        check(stream == null)
        val host = requireNotNull(request.getStringExtra("Host"))
        val certificate = requireNotNull(request.getByteArrayExtra("ServerCert"))
        val peerCertificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(certificate)) as X509Certificate
        val frameSize = MoonlightOutputDisplayController.getStreamResolution(this)
        // Set before the video exists, so hasActiveStream reports a stream while the surface is
        // still being prepared.
        hasStream = true
        // Callbacks compare against this instance to ignore events from a superseded stream.
        lateinit var target: WirelessCastVideo
        // The first callback receives the decode surface and GL renderer; any failure inside it,
        // including a missing UniqueId, ends in failed() rather than propagating.
        target = WirelessCastVideo(frameSize.x, frameSize.y,
            { surface, glRenderer ->
                if (stream !== target) return@WirelessCastVideo
                try {
                    MediaCodecHelper.initialize(this, glRenderer)
                    val preferences = PreferenceConfiguration.readPreferences(this).apply {
                        width = target.width
                        height = target.height
                        // Frame rate and codec are fixed here whatever the user preferences say;
                        // only the size comes from the video.
                        fps = 60
                        videoFormat = PreferenceConfiguration.FormatOption.FORCE_H264
                        framePacing = 0
                    }
                    val renderer = MediaCodecDecoderRenderer(
                        this, preferences, CrashListener {},
                        0, false, false, glRenderer, null
                    )
                    // Throws IllegalStateException into the catch below when no H.264 decoder is
                    // available.
                    check(renderer.isAvcSupported) { "No H.264 decoder" }
                    renderer.setRenderSurface(surface)
                    // Bitrate is looked up from strings built from the preferences, e.g.
                    // "1920x1080" and "60", and the client refresh rate is fps times 100, so 60
                    // becomes 6000.
                    val configuration = StreamConfiguration.Builder()
                        .setApp(NvApp(
                            request.getStringExtra("AppName") ?: "Android Window",
                            request.getIntExtra("AppId", 1),
                            false
                        ))
                        .setResolution(preferences.width, preferences.height)
                        .setLaunchRefreshRate(preferences.fps)
                        .setRefreshRate(preferences.fps)
                        .setBitrate(PreferenceConfiguration.getDefaultBitrate(
                            "${preferences.width}x${preferences.height}", preferences.fps.toString()
                        ))
                        .setEnableSops(true)
                        .setMaxPacketSize(1392)
                        .setRemoteConfiguration(StreamConfiguration.STREAM_CFG_AUTO)
                        .setSupportedVideoFormats(MoonBridge.VIDEO_FORMAT_H264)
                        .setClientRefreshRateX100(preferences.fps * 100)
                        .setAudioConfiguration(MoonBridge.AUDIO_CONFIGURATION_STEREO)
                        .setColorSpace(renderer.preferredColorSpace)
                        .setColorRange(renderer.preferredColorRange)
                        .build()
                    // Port defaults to 47989 and HttpsPort to 0 when the request omits them.
                    NvConnection(
                        applicationContext,
                        ComputerDetails.AddressTuple(
                            host,
                            request.getIntExtra("Port", 47989)
                        ),
                        request.getIntExtra("HttpsPort", 0),
                        requireNotNull(request.getStringExtra("UniqueId")),
                        configuration,
                        PlatformBinding.getCryptoProvider(this),
                        peerCertificate
                    ).also { nvConnection ->
                        connection = nvConnection
                        // Assigned before start() so input arriving while the connection comes up
                        // can already be dispatched.
                        networkInput = WirelessCastNetworkInput(nvConnection, target.width, target.height)
                        nvConnection.start(
                            AndroidAudioRenderer(this, false),
                            renderer,
                            streamEvents(target)
                        )
                    }
                } catch (error: Exception) {
                    failed(error)
                } catch (error: LinkageError) {
                    failed(error)
                }
            },
            { if (stream === target) failed(it) })
        // Assigned only after construction, so any callback that fires before this line sees
        // stream !== target and returns.
        stream = target
    }

    /**
     * Tears down first, then tells the base service the session ended.
     */
    private fun failed(error: Throwable) {
        Log.w(TAG, "Wireless cast failed", error)
        finishStream()
        notifySessionEnded()
    }

    /**
     * Listener bound to one video; callbacks may arrive off the main thread, so state changes are
     * posted to the main looper.
     */
    private fun streamEvents(video: WirelessCastVideo) = object : NvConnectionListener {
        override fun stageStarting(stage: String) = Unit
        override fun stageComplete(stage: String) = Unit

        override fun stageFailed(stage: String, portFlags: Int, errorCode: Int) =
            ended("$stage ($errorCode)")

        // The identity check drops a start that arrives after this session was finished or
        // replaced.
        override fun connectionStarted() { main.post {
            if (stream !== video) return@post
            displayingStream = true
            sendState()
        } }

        override fun connectionTerminated(errorCode: Int) =
            ended("connection ended ($errorCode)")

        override fun connectionStatusUpdate(connectionStatus: Int) = Unit
        override fun displayMessage(message: String) = Unit
        override fun displayTransientMessage(message: String) = Unit
        override fun rumble(controllerNumber: Short, lowFreqMotor: Short, highFreqMotor: Short) = Unit

        override fun rumbleTriggers(controllerNumber: Short, leftTrigger: Short, rightTrigger: Short) = Unit

        override fun setHdrMode(enabled: Boolean, hdrMetadata: ByteArray?) = Unit
        override fun setMotionEventState(controllerNumber: Short, motionType: Byte, reportRateHz: Short) = Unit
        override fun setControllerLED(controllerNumber: Short, r: Byte, g: Byte, b: Byte) = Unit

        // After finishStream has cleared `stream`, a termination caused by stopping the connection
        // no longer matches and is ignored instead of notifying again.
        private fun ended(detail: String) { main.post {
            if (stream === video) failed(IllegalStateException(detail))
        } }
    }

    override fun finishStream() {
        // No stream means nothing to tear down, so repeated calls are harmless.
        val target = stream ?: return
        val current = connection
        networkInput?.release()
        networkInput = null
        stream = null
        connection = null
        hasStream = false
        displayingStream = false
        // Fields are cleared before sendState so the output sees the stopped state.
        sendState()
        // Without a connection the surface callback never finished, so only the video needs
        // closing.
        if (current == null) {
            target.close()
        } else {
            // Stopping runs on its own thread; the finally closes the video even if stop() throws.
            Thread({
                try {
                    current.stop()
                } finally {
                    target.close()
                }
            }, "wireless-cast-stop").start()
        }
    }

    companion object {
        private const val TAG = "WirelessCastReceiver"
        const val SUBSCRIBE = 1
        const val OUTPUT = 2
        const val DETACH = 3
        const val STATE = 4
        const val OUTPUT_SURFACE = "surface"
        const val ROTATION = "rotation"
        const val FRAME_WIDTH = "frameWidth"
        const val FRAME_HEIGHT = "frameHeight"
        const val CROP_X = "cropX"
        const val CROP_Y = "cropY"
        const val MIRROR_VIEWPORT = "mirrorViewport"
        const val CONFIGURATION_CHANGED = "io.nortevo.arlinux.CAST_CONFIGURATION_CHANGED"
        const val APPLY_RESOLUTION = "io.nortevo.arlinux.cast.APPLY_RESOLUTION"
        /**
         * Default size used whenever no valid size is stored or supplied.
         */
        const val STREAM_WIDTH = 1920
        const val STREAM_HEIGHT = 1080

        private fun outputResolutionFile(context: Context): AtomicFile =
            AtomicFile(File(context.filesDir, "wireless-cast-output-resolution"))

        /**
         * Orientation-independent check: long side 640..3840, short side 480..2160, both even.
         * 1080x2400 passes; 1920x1081 fails on the odd height.
         */
        private fun validResolution(width: Int, height: Int): Boolean =
            max(width, height) in 640..3840 && min(width, height) in 480..2160 && width % 2 == 0 &&
                    height % 2 == 0

        internal fun resolutionForOutput(size: Point?): Point =
            size?.takeIf { validResolution(it.x, it.y) } ?: Point(STREAM_WIDTH, STREAM_HEIGHT)

        internal fun configuredResolution(context: Context): Point =
            resolutionForOutput(readResolution(outputResolutionFile(context)))

        /**
         * Expects "WxH" text; a missing file is an IOException and yields null, as do non-numeric
         * parts or a size that fails validation.
         */
        private fun readResolution(file: AtomicFile): Point? {
            val parts = try {
                file.readFully().decodeToString().split('x', limit = 2)
            } catch (_: IOException) {
                emptyList()
            }
            val width = parts.getOrNull(0)?.toIntOrNull()
            val height = parts.getOrNull(1)?.toIntOrNull()
            return if (width != null && height != null && validResolution(width, height)) {
                Point(width, height)
            } else null
        }

        /**
         * Persists the requested output size and restarts the receiver only when the effective
         * size changes.
         */
        internal fun followOutputResolution(context: Context, size: Point?) {
            val state = outputResolutionFile(context)
            val current = readResolution(state)
            val desired = size?.takeIf { validResolution(it.x, it.y) }
            // Nothing is written when the stored and requested sizes already agree, including both
            // being null.
            if (current == desired) return
            if (desired == null) {
                state.delete()
            } else {
                // AtomicFile write; on failure the partial file is discarded and the error
                // rethrown.
                val output = state.startWrite()
                try {
                    output.write("${desired.x}x${desired.y}".encodeToByteArray())
                    state.finishWrite(output)
                } catch (error: Exception) {
                    state.failWrite(output)
                    throw error
                }
            }
            // Compares resolved sizes: storing 1920x1080 where nothing was stored changes the file
            // but not the effective size, so no restart.
            if (resolutionForOutput(desired) != resolutionForOutput(current)) {
                restartForResolution(context)
            }
        }

        /**
         * Delivers APPLY_RESOLUTION to the current protocol's service, and only while reception is
         * enabled.
         */
        private fun restartForResolution(context: Context) {
            if (!enabled(context)) return
            context.startForegroundService(
                receiverIntent(context).setAction(APPLY_RESOLUTION)
            )
        }

        /**
         * Reception counts as enabled whenever this file exists; its content is never read.
         */
        private fun setting(context: Context): File =
            File(context.filesDir, "wireless-cast-enabled")

        private fun protocolFile(context: Context): AtomicFile =
            AtomicFile(File(context.filesDir, "wireless-cast-protocol"))

        /**
         * A missing file means "sunshine"; unknown content throws, and other read errors
         * propagate.
         */
        internal fun protocol(context: Context): CastProtocol {
            val id = try {
                protocolFile(context).readFully().decodeToString()
            } catch (_: FileNotFoundException) {
                "sunshine"
            }
            return CastProtocol.entries.firstOrNull { it.id == id }
                ?: error("Invalid wireless cast protocol")
        }

        internal fun receiverIntent(context: Context): Intent =
            Intent(context, protocol(context).service)

        private fun writeProtocol(context: Context, selected: CastProtocol) {
            val file = protocolFile(context)
            val output = file.startWrite()
            try {
                output.write(selected.id.encodeToByteArray())
                file.finishWrite(output)
            } catch (error: Exception) {
                file.failWrite(output)
                throw error
            }
        }

        /**
         * Switches protocols; a RuntimeException while restarting triggers a rollback to the
         * previous protocol, and the configuration broadcast goes out whether or not the switch
         * succeeds.
         */
        internal fun setProtocol(context: Context, selected: CastProtocol) {
            val previous = protocol(context)
            if (previous == selected) return
            writeProtocol(context, selected)
            try {
                // Every protocol's service is stopped so only the newly selected one is restarted
                // by restore.
                CastProtocol.entries.forEach {
                    context.stopService(Intent(context, it.service))
                }
                restore(context)
            } catch (error: RuntimeException) {
                try {
                    writeProtocol(context, previous)
                    restore(context)
                } catch (rollbackError: Exception) {
                    // A failed rollback is attached to the original error, which is the one
                    // rethrown.
                    error.addSuppressed(rollbackError)
                }
                throw error
            } finally {
                context.sendBroadcast(
                    Intent(CONFIGURATION_CHANGED).setPackage(context.packageName)
                )
            }
        }

        internal fun enabled(context: Context): Boolean = setting(context).isFile

        internal fun restore(context: Context) {
            if (!enabled(context)) return
            context.startForegroundService(receiverIntent(context))
        }

        internal fun setEnabled(context: Context, value: Boolean) {
            // Resolved first, so an invalid stored protocol throws before the flag file is
            // touched.
            val intent = receiverIntent(context)
            val file = setting(context)
            if (value) {
                // createNewFile returns false when the file already exists; only a file this call
                // created is removed if starting the service fails.
                val created = file.createNewFile()
                try {
                    context.startForegroundService(intent)
                } catch (error: RuntimeException) {
                    if (created) file.delete()
                    throw error
                }
            } else {
                // Passes when the file is already absent or was deleted; otherwise disabling fails
                // with IllegalStateException.
                check(!file.exists() || file.delete()) {
                    "Cannot disable wireless reception"
                }
                CastProtocol.entries.forEach {
                    context.stopService(Intent(context, it.service))
                }
            }
            // Reached only when the change succeeded; an exception above skips the broadcast.
            context.sendBroadcast(Intent(CONFIGURATION_CHANGED).setPackage(context.packageName))
        }
    }
}
