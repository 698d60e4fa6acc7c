/*
 * Finds wireless display receivers over Moonlight, AirPlay and Miracast and mirrors the desktop to
 * one of them at a time. The scan callbacks publish or forget targets by string key, and each
 * target is shown under a stable negative id. A scan generation counter lets callbacks from a
 * closed scan be ignored. connect stops scanning, builds a Session, arms a timeout and starts one
 * protocol path, which ends in connectPublish with a surface or in connectFinish with an error.
 * The caller's ready callback receives the first outcome, and later failures go to ended.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface

import com.nortevo.arctrl.airplay.AirPlayMirrorSession
import com.nortevo.arctrl.airplay.AirPlayPairingPinDialog
import com.nortevo.arctrl.airplay.AirPlayReceiverDiscovery
import com.nortevo.arctrl.miracast.MiracastDiscovery
import com.nortevo.arctrl.miracast.MiracastReceiver
import com.nortevo.arctrl.miracast.MiracastSurfaceSender
import com.nortevo.arctrl.miracast.MiracastUibcInput
import com.nortevo.arctrl.miracast.MiracastWifiDirect
import com.nortevo.arctrl.sunshine.MoonlightPrivateControlClient
import com.nortevo.arctrl.sunshine.MoonlightSink
import com.nortevo.arctrl.sunshine.MoonlightSinkDiscovery
import com.nortevo.arctrl.sunshine.NvstreamHostIdentityProvider
import com.nortevo.arctrl.sunshine.NvstreamSurfaceVideoSource
import com.nortevo.arctrl.sunshine.SunshineNetworkAddresses

import dev.lizardbyte.sunshine.android.SunshineHost
import dev.lizardbyte.sunshine.android.SunshineHostConfig
import dev.lizardbyte.sunshine.android.SunshineHostListener

import java.io.File
import java.util.concurrent.Executors

/**
 * changed runs when the target list changes or a new output appears with no connect pending. ended
 * receives the error when an established session stops. createInput runs once for each non-AirPlay
 * connect.
 */
class WirelessDesktopOutput internal constructor(
    private val activity: Activity,
    private val changed: () -> Unit,
    private val createInput: () -> DesktopWirelessInput,
    private val ended: (String?) -> Unit,
) : AutoCloseable {

    /**
     * The surface the desktop renders into, with the width, height and frame rate the receiver
     * negotiated.
     */
    data class Output(
        val surface: Surface,
        val width: Int,
        val height: Int,
        val fps: Int,
    )

    /**
     * Late callbacks compare their captured Session against active by identity, so results from a
     * replaced session are dropped. stop does nothing until the protocol path sets its teardown.
     */
    private class Session(val audio: DesktopWirelessPlayback, val input: DesktopWirelessInput?) {
        var stop: () -> Unit = {}
    }

    private val appContext = activity.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keys are never removed from this map, so a receiver that reappears, even in a later scan,
     * keeps its old id.
     */
    private val ids = mutableMapOf<String, Int>()
    private val discovered = linkedMapOf<Int, WirelessDesktopTarget>()
    private val discoveries = mutableListOf<AutoCloseable>()
    /**
     * Counts down: the first key gets -3, the next -4, and so on, so every id satisfies
     * isWireless.
     */
    private var nextId = FIRST_ID
    /**
     * Raised by scan and by pauseScan. Each scan's callbacks capture their own value and do
     * nothing once it differs.
     */
    private var scanGeneration = 0

    private var active: Session? = null
    var output: Output? = null
        private set
    /**
     * Holds the caller's connect callback until the first outcome. Null afterwards means results
     * are reported through changed or ended.
     */
    private var pending: ((Result<Unit>) -> Unit)? = null
    private var deadline: Runnable? = null

    /**
     * True from connect until disconnect, even before any output is published.
     */
    fun isSendingAudio(): Boolean = active != null

    fun onSystemAudioAppsChanged(service: ISystemDisplayService?, packages: Set<String>) {
        active?.audio?.systemAppsChanged(service, packages)
    }

    fun onDesktopAudioReady() {
        active?.audio?.ready()
    }

    val targets: Map<Int, WirelessDesktopTarget> get() = discovered

    private fun publish(target: WirelessDesktopTarget) {
        val id = ids.getOrPut(target.key) { nextId-- }
        // put returns the previous value, so changed fires only for a new id or a target that is
        // not equal to the stored one.
        if (discovered.put(id, target) != target) changed()
    }

    private fun forget(key: String) {
        // Unknown keys are ignored, and the id mapping stays in place.
        val id = ids[key] ?: return
        if (discovered.remove(id) != null) changed()
    }

    fun scan() {
        // Scanning does not start while a session runs, because connect has already called
        // pauseScan.
        if (discoveries.isNotEmpty() || active != null) return
        val generation = ++scanGeneration
        // Receivers advertised from this device's own IPv4 addresses are filtered out by every
        // protocol below.
        val localAddresses = SunshineNetworkAddresses.localIpv4Endpoints()
            .mapTo(mutableSetOf()) { it.address }
        discoveries += MoonlightSinkDiscovery(appContext, object : MoonlightSinkDiscovery.Callbacks {
            override fun onSinkFound(sink: MoonlightSink) {
                if (generation == scanGeneration && sink.address !in localAddresses) {
                    publish(WirelessDesktopTarget.Moonlight(sink))
                }
            }
            override fun onSinkLost(sinkKey: String) {
                if (generation == scanGeneration) forget("moonlight:$sinkKey")
            }
            override fun onDiscoveryStatus(message: String) = Unit
            override fun onDiscoveryError(message: String) {
                Log.w(TAG, message)
            }
        }).also(MoonlightSinkDiscovery::start)
        discoveries += AirPlayReceiverDiscovery(appContext, object : AirPlayReceiverDiscovery.Listener {
            override fun onReceiverFound(receiver: AirPlayReceiverDiscovery.Receiver) {
                if (generation == scanGeneration && receiver.host !in localAddresses) {
                    publish(WirelessDesktopTarget.AirPlay(receiver))
                }
            }
            override fun onReceiverLost(key: String) {
                if (generation == scanGeneration) forget("airplay:$key")
            }
            override fun onDiscoveryStatus(status: String) = Unit
        }).also(AirPlayReceiverDiscovery::start)
        // Each Miracast source only drops stale receivers of its own kind (Wi-Fi Direct or LAN).
        fun onMiracast(direct: Boolean) = { receivers: List<MiracastReceiver> ->
            if (generation == scanGeneration) {
                // Each callback carries the full current list. Entries of the same kind whose keys
                // are missing from it are removed straight from discovered, and changed fires once
                // for them, separately from publish.
                val found = receivers.filterNot { it.host in localAddresses }
                    .map(WirelessDesktopTarget::Miracast)
                val foundKeys = found.mapTo(mutableSetOf(), WirelessDesktopTarget::key)
                val removed =
                    discovered.entries.removeAll { (_, target) ->
                        target is WirelessDesktopTarget.Miracast &&
                            (target.receiver.p2pAddress != null) == direct &&
                            target.key !in foundKeys
                    }
                found.forEach(::publish)
                if (removed) changed()
            }
        }
        discoveries += MiracastDiscovery(appContext, onMiracast(false)).also(MiracastDiscovery::start)
        // The predicate passed here lets the Wi-Fi Direct discovery check whether its scan is
        // still current.
        if (MiracastWifiDirect.isAllowed(appContext)) {
            discoveries += MiracastWifiDirect.Discovery(
                appContext,
                { generation == scanGeneration },
                onMiracast(true),
            ).also(MiracastWifiDirect.Discovery::start)
        }
    }

    fun pauseScan() {
        // The generation is raised before closing so that results already queued from these
        // discoveries are dropped.
        scanGeneration++
        discoveries.forEach(AutoCloseable::close)
        discoveries.clear()
        if (discovered.isNotEmpty()) {
            discovered.clear()
            changed()
        }
    }

    fun connect(
        target: WirelessDesktopTarget,
        ready: (Result<Unit>) -> Unit,
    ) {
        // Throws IllegalStateException if a session exists; disconnect must come first.
        check(active == null)
        val audio = DesktopWirelessPlayback(appContext)
        val input =
            if (target is WirelessDesktopTarget.AirPlay) null else createInput()
        val session = Session(audio, input)
        active = session
        pending = ready
        // This clears the target list, but the target passed in stays usable for this connect.
        pauseScan()
        Log.i(TAG, "Connecting to ${target.protocol} output")
        val timeout =
            Runnable {
                connectFinish(
                    session,
                    appContext.getString(R.string.wireless_output_timed_out),
                )
            }
        // AirPlay gets 90 seconds, a span that also covers its pairing PIN prompt. The other
        // protocols get 35 seconds.
        main.postDelayed(timeout, if (target is WirelessDesktopTarget.AirPlay) 90_000L else 35_000L)
        deadline = timeout
        when (target) {
            is WirelessDesktopTarget.Moonlight ->
                connectMoonlight(
                    session,
                    target.receiver,
                    { connectPublish(session, it) },
                    { connectFinish(session, it) },
                )

            is WirelessDesktopTarget.AirPlay -> {
                val prompt = AirPlayPairingPinDialog(activity, target.name)
                // Any open PIN prompt is cancelled before the mirror session stops.
                session.stop = {
                    prompt.cancelActivePrompt()
                    AirPlayMirrorSession.stop()
                }
                session.audio.configure(
                    44100,
                    352,
                    AirPlayMirrorSession::sendPcmAudio,
                )
                AirPlayMirrorSession.startSurfaceInput(
                    appContext,
                    target.receiver,
                    prompt,
                    false,
                ) { surface, profile, error ->
                    if (surface != null && profile != null) {
                        connectPublish(
                            session,
                            Output(surface, profile.width, profile.height, profile.fps),
                        )
                    } else {
                        connectFinish(session, error)
                    }
                }
            }

            is WirelessDesktopTarget.Miracast -> {
                // Never null here, because only AirPlay skips createInput.
                val sink = checkNotNull(session.input)
                val inputBridge = MiracastUibcInput(sink)
                lateinit var miracast: MiracastSurfaceSender
                miracast =
                    MiracastSurfaceSender(
                        appContext,
                        target.receiver,
                        { error ->
                            main.post { connectFinish(session, error) }
                        },
                        { packet ->
                            main.post {
                                // Input packets that arrive after disconnect, or that belong to an
                                // older session, are dropped.
                                if (active == session) {
                                    inputBridge.accept(packet)
                                }
                            }
                        },
                    )
                // cancel runs at once. close is queued on the shared worker, behind any start
                // still running there.
                session.stop =
                    {
                        miracast.cancel()
                        worker.execute(miracast::close)
                    }
                session.audio.configure(
                    48000,
                    480,
                    miracast::sendPcmAudio,
                )
                worker.execute {
                    try {
                        val published =
                            Output(
                                surface = miracast.start(),
                                width = miracast.width,
                                height = miracast.height,
                                fps = miracast.fps,
                            )
                        // If the session was dropped while start ran, connectPublish ignores this
                        // result.
                        main.post { connectPublish(session, published) }
                    } catch (error: Exception) {
                        main.post {
                            connectFinish(session, error.message)
                        }
                    }
                }
            }
        }
    }

    private fun connectPublish(
        session: Session,
        published: Output,
    ) {
        // The session identity check discards publishes from a session that is no longer active.
        if (active != session) return
        output = published
        deadline?.let(main::removeCallbacks)
        deadline = null
        // The first output resolves the pending connect. Any output published with nothing pending
        // is announced through changed instead.
        pending?.also {
            pending = null
            it(Result.success(Unit))
        } ?: changed()
    }

    private fun connectFinish(
        session: Session,
        error: String?,
    ) {
        if (active != session) return
        // disconnect runs before the callback, so ready or ended sees no active session and may
        // connect again. ended receives the raw error, which may be null.
        pending?.also {
            disconnect()
            it(
                Result.failure(
                    IllegalStateException(
                        error ?: appContext.getString(R.string.wireless_output_disconnected),
                    ),
                ),
            )
        } ?: run {
            disconnect()
            ended(error)
        }
    }

    private fun connectMoonlight(
        session: Session,
        sink: MoonlightSink,
        published: (Output) -> Unit,
        finish: (String?) -> Unit,
    ) {
        val identity = NvstreamHostIdentityProvider.load(appContext)
        // Host state is kept under filesDir, so it persists between sessions.
        val stateDir = File(appContext.filesDir, "sunshine-host")
        stateDir.mkdirs()
        val host =
            SunshineHost(
                SunshineHostConfig.Builder(stateDir)
                    .setHostName(identity.displayName)
                    .setEnableHevc(true)
                    .setEnableAudio(true)
                    .build(),
            )
        // Moonlight streams the session's playback audio and feeds remote input into the session's
        // input sink.
        host.setAudioSource(DesktopMoonlightAudio(session.audio))
        host.setInputSink(checkNotNull(session.input))
        val video =
            NvstreamSurfaceVideoSource(
                { surface, width, height, fps ->
                    published(Output(surface, width, height, fps))
                },
                { finish(null) },
            )
        host.setVideoSource(video)
        // The video source closes at once, and the host closes on the worker.
        session.stop = {
            video.close()
            worker.execute(host::close)
        }
        host.setListener(object : SunshineHostListener {
            override fun onClientDisconnected(clientName: String) = finish(null)

            override fun onEncoderError(message: String) = finish(message)
        })
        // Starting the host and pairing with the sink run on the worker. Exceptions reach finish
        // through the main handler, while listener callbacks call finish directly.
        worker.execute {
            try {
                host.start()
                val certificate = host.getCertificateFile()
                MoonlightPrivateControlClient(host, certificate, identity)
                    .pairAndStartWhenHostReady(sink)
            } catch (error: Exception) {
                Log.w(TAG, "Moonlight session failed", error)
                main.post { finish(error.message) }
            }
        }
    }

    /**
     * active is cleared first, so callbacks raised during teardown fail the identity checks. With
     * no session, this only resets fields. Input closes first, then audio, then the protocol's
     * stop.
     */
    fun disconnect() {
        val session = active
        active = null
        pending = null
        deadline?.let(main::removeCallbacks)
        deadline = null
        output = null
        session?.input?.close()
        session?.audio?.close()
        session?.stop?.invoke()
    }

    /**
     * Ends any session, then stops discovery and clears the target list.
     */
    override fun close() {
        disconnect()
        pauseScan()
    }

    companion object {
        private const val TAG = "WirelessDesktopOutput"
        private const val FIRST_ID = -3
        /**
         * A single thread shared by all instances, so starts and closes from every session run in
         * submission order.
         */
        private val worker = Executors.newSingleThreadExecutor()

        /**
         * For example, -3 and -7 are wireless ids, while -2 and any non-negative id are not.
         */
        fun isWireless(id: Int) = id <= FIRST_ID
    }
}
