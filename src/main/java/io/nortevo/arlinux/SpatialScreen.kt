/*
 * Runs a spatial desktop session on connected glasses. start opens a device connection, and its
 * ready callback stores the display profile and calls updateOutput. updateOutput finds the glasses
 * display, checks it against the phone refresh rate and shows a presentation. startRenderer
 * attaches the renderer only after output is observed and, in single-buffer mode, after both rates
 * match. Display events and render-surface requests re-run updateOutput on the main handler. Every
 * failure goes through fail into a single closeAsync, which tears down the renderer, session and
 * connection, saves diagnostics and completes one shared future.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.app.Presentation
import android.content.ContextWrapper
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.Surface
import com.nortevo.arctrl.PrimaryDisplayRefresh
import com.nortevo.arctrl.arglasslib3dof.LibraryDisplayOutput
import com.nortevo.arctrl.arglasslib3dof.OneCooperativeDeviceRuntime
import com.nortevo.arglass.ConnectedGlasses
import com.nortevo.arglass.GlassesCapability
import com.nortevo.arglass.GlassesDeviceEvent
import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.IvrDisplaySetting
import com.nortevo.arglass.PhoneAtwDeviceConnection
import com.nortevo.arglass.XrealDisplaySetting
import com.nortevo.arglass.tracking.RenderHost
import com.nortevo.arglass.tracking.RenderSession
import com.nortevo.arglass.tracking.RenderSessions
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import kotlin.math.abs
import org.json.JSONObject

private const val TAG = "ArlinuxSpatial"

internal class SpatialScreen(
    private val activity: Activity,
    private val preferredOutputDisplayId: Int,
    private val settings: SpatialScreenSettings,
    private val renderer: DesktopRenderer,
    phoneSurface: Surface,
    private val outputReady: (Int) -> Unit,
    private val refreshMismatch: (Float, Float) -> Unit,
    private val displaySettingsChanged: () -> Unit,
    private val failure: (String) -> Unit
) : ContextWrapper(activity), RenderHost, DisplayManager.DisplayListener {
    /**
     * Set once by closeAsync and never cleared; every callback checks it so nothing new starts
     * after teardown begins, and it is volatile because it is read outside the main handler.
     */
    @Volatile private var closing = false
    private val main = Handler(Looper.getMainLooper())
    private val displays = activity.getSystemService(DisplayManager::class.java)
    private val primaryRefresh = PrimaryDisplayRefresh(activity, phoneSurface)
    val session = RenderSessions.create(this)
    /**
     * The same future is returned by every closeAsync call, so repeated closes all observe one
     * teardown.
     */
    private val closed = CompletableFuture<Void?>()
    private var singleBuffer = false
    private var connection: PhoneAtwDeviceConnection? = null
    private var output: Presentation? = null
    /**
     * Stays -1 until a presentation is shown; onDisplayRemoved compares against it, so removals
     * before then are ignored.
     */
    private var outputId = -1
    private var ready = false
    private var profile: GlassesDisplayProfile? = null
    /**
     * In cooperative tracking mode the presentation is deferred until requestRenderSurfaceStart
     * sets this.
     */
    private var pendingOutput = false
    private var outputObserved = false
    private var renderingRequested = false
    /**
     * Remembered so the delayed refreshWarning can re-read the glasses display's current rate.
     */
    private var cadenceDisplayId = -1
    private var refreshMatched = false
    private var refreshWarningShown = false
    /**
     * Pending means a warning is scheduled; shown means it already fired, so it is never armed
     * again.
     */
    private var refreshWarningPending = false
    /**
     * Starts null so the first wearing event always counts as a change.
     */
    private var wearing: Boolean? = null
    var ivrDisplayName: String? = null
        get() = field?.takeUnless { closing }
        private set
    private var oneDisplayControls = false
    private var failureReason: String? = null
    private var diagnosticSettings: JSONObject? = null
    private var diagnosticDevice: JSONObject? = null
    private val diagnosticOutput = JSONObject()
    /**
     * Runs 5 seconds after a mismatch is seen and re-reads both live rates. If the glasses display
     * is gone, the phone rate is unknown, or the rates are within 0.1 Hz, it does nothing. For
     * example, phone 60 Hz against glasses 72 Hz differs by 12, so it logs and reports the
     * mismatch once.
     */
    private val refreshWarning = Runnable {
        refreshWarningPending = false
        if (closing) Unit else {
            val phoneRate = displays.getDisplay(Display.DEFAULT_DISPLAY)?.mode?.refreshRate
            val glassesRate = displays.getDisplay(cadenceDisplayId)?.mode?.refreshRate ?: return@Runnable
            if (phoneRate == null || abs(phoneRate - glassesRate) <= 0.1f) return@Runnable
            refreshWarningShown = true
            Log.w(TAG, "Single-buffer cadence rejected: phone=${phoneRate}Hz glasses=${glassesRate}Hz")
            refreshMismatch(phoneRate, glassesRate)
        }
    }

    init {
        session.setGraphicsApi(RenderSession.GraphicsApi.OPEN_GLES)
        // Registered on the main handler, so the onDisplay callbacks and updateOutput run on the
        // main thread.
        displays.registerDisplayListener(this, main)
    }

    override fun preferredOutputDisplayId(): Int = preferredOutputDisplayId

    override fun onGlassesAction(type: Int, parameter1: Int, parameter2: Int, eventTimeOffset: Long) {
        // Only this specific action type with parameter1 equal to 1 signals readiness; the output
        // update is posted because this callback's thread is not fixed here.
        if (type == 32 && parameter1 == 1 && !closing) {
            session.signalOneDpReady()
            main.post { updateOutput() }
        }
    }

    fun start(device: ConnectedGlasses) {
        // Buffer mode is resolved per manufacturer and applied to the session before the runtime
        // and connection are built from it.
        singleBuffer = settings.bufferMode.usesSingleBuffer(device.model.manufacturer)
        diagnosticSettings = JSONObject()
            .put("bufferMode", settings.bufferMode.name)
            .put("singleBuffer", singleBuffer)
            .put("width", settings.width)
            .put("height", settings.height)
            .put("lowPersistence", settings.lowPersistence)
        diagnosticDevice = JSONObject()
            .put("manufacturer", device.model.manufacturer)
            .put("id", device.model.id)
            .put("model", device.model.displayName)
            .put("connectionId", device.connectionId)
        session.setSingleBufferMode(singleBuffer)
        Log.i(TAG, "Creating session buffer=${if (singleBuffer) "single" else "double"} desktop=${settings.width}x${settings.height}")
        val arglassRuntime = OneCooperativeDeviceRuntime(this, session, singleBuffer)
        oneDisplayControls = arglassRuntime.supports(device.model)
        connection = PhoneAtwDeviceConnection(
            activity,
            main::post,
            session,
            object : PhoneAtwDeviceConnection.Listener {
                // Callbacks arrive through main::post. After storing the profile this tries output
                // and rendering, then arms a 30 second watchdog that fails the session if no
                // glasses output was ever observed.
                override fun ready(value: GlassesDisplayProfile) {
                    if (closing) return
                    profile = value
                    ready = true
                    if (connection?.hasIvrDisplayControls() == true) {
                        ivrDisplayName = device.model.displayName
                        displaySettingsChanged.invoke()
                    }
                    updateOutput()
                    startRenderer()
                    main.postDelayed({
                        if (!closing && !outputObserved) {
                            fail("Glasses output did not become ready")
                        }
                    }, 30_000)
                }

                override fun displaySettingsChanged() {
                    if (!closing) displaySettingsChanged.invoke()
                }

                override fun failed(reason: String) = fail(reason)

                override fun deviceEvent(event: GlassesDeviceEvent) {
                    if (closing) return
                    when (event.kind) {
                        GlassesDeviceEvent.Kind.WEARING_CHANGED -> {
                            // A value of 1 means worn; anything else counts as not worn.
                            val nowWorn = event.value == 1
                            // Only a transition to worn recenters, so repeated worn events do
                            // nothing.
                            if (wearing != nowWorn) {
                                wearing = nowWorn
                                if (nowWorn) {
                                    renderer.recenter()
                                    Log.i(TAG, "Spatial recenter requested after glasses worn")
                                }
                            }
                        }

                        GlassesDeviceEvent.Kind.SESSION_END,
                        GlassesDeviceEvent.Kind.TRANSPORT_ERROR ->
                            fail(event.message ?: "Glasses disconnected")

                        else -> Unit
                    }
                }
            },
            false,
            { model ->
                if (arglassRuntime.supports(model) &&
                    model.capabilities.contains(GlassesCapability.DEVICE_COOPERATIVE_TRACKING)
                ) PhoneAtwDeviceConnection.TrackingMode.DEVICE_COOPERATIVE
                else PhoneAtwDeviceConnection.TrackingMode.PHONE_ATW
            },
            arglassRuntime,
            singleBuffer,
            settings.lowPersistence
        )
        connection!!.start(device)
    }

    private val cooperative: Boolean
        get() = connection?.trackingMode == PhoneAtwDeviceConnection.TrackingMode.DEVICE_COOPERATIVE

    val displayControlsAvailable: Boolean
        get() = oneDisplayControls && ready && !closing

    /**
     * With no connection this returns an already failed stage rather than throwing, unlike
     * displaySetting.
     */
    fun ivrDisplaySetting(setting: IvrDisplaySetting, value: Int?): CompletionStage<Int> =
        connection?.ivrDisplaySetting(setting, value)
            ?: CompletableFuture.failedFuture(IllegalStateException("Glasses disconnected"))

    /**
     * Throws synchronously when controls are unavailable; only the four listed settings are
     * forwarded, and any other throws IllegalArgumentException.
     */
    fun displaySetting(setting: XrealDisplaySetting, value: Float?): CompletionStage<Float> =
        when {
            !displayControlsAvailable -> throw IllegalStateException(
                "XREAL One display controls are unavailable"
            )

            setting != XrealDisplaySetting.LUMINANCE &&
                setting != XrealDisplaySetting.DUTY &&
                setting != XrealDisplaySetting.OLED_REFRESH_HZ &&
                setting != XrealDisplaySetting.ELECTROCHROMIC -> throw IllegalArgumentException("Failed requirement.")

            else -> checkNotNull(connection).displaySetting(setting, value)
        }

    private fun startRenderer() {
        // Called from ready and after each updateOutput pass; renderingRequested makes attach
        // happen at most once. Single-buffer rendering waits until the phone and glasses rates
        // match.
        if (closing || !ready || !outputObserved || renderingRequested || singleBuffer && !refreshMatched) return
        renderingRequested = true
        // Errors can come from both the reason callback and the returned stage; both post to fail,
        // which ignores everything after the first.
        renderer.attach(session) { reason ->
            main.post { fail(reason) }
        }.whenComplete { _, error ->
            if (error != null) main.post { fail(error.stackTraceToString()) }
        }
    }

    private fun updateOutput() {
        if (closing || !ready) return
        try {
            // observe throws IllegalStateException while the output is not ready yet; the catch
            // below logs it, and a later display event or request retries.
            val observed = LibraryDisplayOutput.observe(this, profile, cooperative)
            val display = displays.getDisplay(observed.displayId) ?: return
            cadenceDisplayId = observed.displayId
            diagnosticOutput
                .put("displayId", observed.displayId)
                .put("modeId", observed.modeId)
                .put("physicalWidth", observed.width)
                .put("physicalHeight", observed.height)
                .put("refreshHz", observed.refreshHz)
                .put("rotation", display.rotation)
            // In single-buffer mode this asks the phone display to switch to the glasses rate
            // before the two rates are compared.
            if (singleBuffer) primaryRefresh.match(observed.refreshHz)
            displays.getDisplay(Display.DEFAULT_DISPLAY)?.let { phone ->
                diagnosticOutput
                    .put("phoneRefreshHz", phone.mode.refreshRate)
                    .put("phoneRenderRefreshHz", phone.refreshRate)
                    .put("phoneModeId", phone.mode.modeId)
                // A tolerance of 0.1 Hz: 59.94 against 60 differs by 0.06 and counts as matched.
                refreshMatched = abs(phone.mode.refreshRate - observed.refreshHz) <= 0.1f
                // A match found after a mismatch cancels the pending warning before it fires.
                if (refreshMatched && refreshWarningPending) {
                    main.removeCallbacks(refreshWarning)
                    refreshWarningPending = false
                    Log.i(TAG, "Phone and glasses cadence confirmed ${observed.refreshHz}Hz")
                }
                if (singleBuffer && !refreshMatched && !refreshWarningShown && !refreshWarningPending) {
                    refreshWarningPending = true
                    main.postDelayed(refreshWarning, 5_000)
                }
            }
            // outputReady is invoked only on the first successful pass.
            if (!outputObserved) {
                outputReady(observed.displayId)
                outputObserved = true
            }
            // Posted so the renderer check runs after this pass has updated refreshMatched and
            // outputObserved.
            main.post { startRenderer() }
            // Non-cooperative mode passes the glasses rate truncated to an integer, for example
            // 72.0 becomes 72; cooperative mode passes 0.
            session.setPreferredDisplayRefreshRate(if (!cooperative) observed.refreshHz.toInt() else 0)
            val presented = output
            // Once a presentation exists, later passes only verify its display id, and a different
            // id ends the session.
            if (presented != null) {
                if (outputId != observed.displayId) fail("Glasses display changed; restart the spatial screen")
                return
            }
            // In cooperative mode the presentation waits for requestRenderSurfaceStart to set
            // pendingOutput.
            if (cooperative && !pendingOutput) return
            outputId = observed.displayId
            output = GlassesPresentation(display, observed, this, activity).also { it.show() }
        } catch (error: IllegalStateException) {
            Log.i(TAG, "Waiting for glasses output: ${error.message}")
        }
    }

    override fun requestRenderSurfaceStart(delayMilliseconds: Long) {
        // A negative delay is clamped to zero.
        main.postDelayed({
            if (!closing) {
                pendingOutput = true
                updateOutput()
            }
        }, delayMilliseconds.coerceAtLeast(0L))
    }

    /**
     * Every added or changed display re-runs updateOutput, whatever its id.
     */
    override fun onDisplayAdded(id: Int) = updateOutput()

    override fun onDisplayChanged(id: Int) = updateOutput()

    override fun onDisplayRemoved(id: Int) {
        if (id == outputId) fail("Glasses disconnected")
    }

    private fun fail(reason: String) {
        // Only the first reason is kept. It is stored before closeAsync so the saved diagnostics
        // include it.
        if (closing) return
        failureReason = reason
        Log.e(TAG, reason)
        closeAsync().whenComplete { _, error ->
            main.post {
                // Any cleanup error message is appended to the reported reason, and the callback
                // runs on the main thread.
                failure(if (error != null) "$reason; cleanup: ${error.message}" else reason)
            }
        }
    }

    fun closeAsync(): CompletableFuture<Void?> {
        // Later calls return the shared future without repeating teardown.
        if (closing) return closed
        closing = true
        // The warning and display listener are stopped first so no updateOutput or warning runs
        // during teardown.
        main.removeCallbacks(refreshWarning)
        displays.unregisterDisplayListener(this)
        session.cancelOneStartup()
        // The rest runs off the main thread in the stage's default async executor. The renderer is
        // detached before the session and connection are torn down.
        renderer.detach(session).handleAsync { _, rendererError ->
            var cleanupError = rendererError
            try {
                session.detach()
                // join blocks this worker until the connection has finished closing.
                connection?.closeAsync()?.toCompletableFuture()?.join()
            } catch (error: Throwable) {
                // The renderer's error stays primary, and a later cleanup error is attached to it
                // as suppressed.
                cleanupError = cleanupError?.also { it.addSuppressed(error) } ?: error
            }
            try {
                val details = JSONObject()
                    .put("reason", failureReason ?: "Session closed")
                    .put("cleanupError", cleanupError?.stackTraceToString())
                    .put("device", diagnosticDevice)
                    .put("settings", diagnosticSettings)
                    .put("output", diagnosticOutput)
                SpatialDiagnostics.capture(activity, session, details)
            } catch (error: Exception) {
                Log.e(TAG, "Cannot save spatial diagnostics", error)
            } finally {
                // The session is closed even if saving diagnostics fails.
                session.close()
            }
            // Rethrown so the next stage completes the shared future exceptionally.
            cleanupError?.let { throw it }
        }.whenComplete { _, error ->
            main.post {
                primaryRefresh.close()
                output?.dismiss()
                output = null
                if (error == null) closed.complete(null) else closed.completeExceptionally(error)
            }
        }
        return closed
    }
}
