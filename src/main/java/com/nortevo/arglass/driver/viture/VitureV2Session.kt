/*
 * Runs one USB HID session with second-generation glasses: it claims every HID interface, starts
 * one reader thread per IN endpoint, and sends commands either on OUT endpoints or as HID output
 * reports. Request methods send a command and then block on `responseLock` until `handlePacket`,
 * running on a reader thread, stores the matching reply in a volatile field or map and calls
 * `notifyAll`. Depending on the session feature, the constructor reads factory calibration
 * records, prepares the display mode, and enables a RAW IMU or device-pose stream. It can also
 * wait until a device-clock sample period has been resolved. Samples, VSync reports, calibration
 * and status messages reach the listener through the executor, except RAW capture samples, which
 * are delivered on the reader thread. `close()` stops the stream, joins the readers and releases
 * the interfaces, and the constructor calls it on any failure.
 */
package com.nortevo.arglass.driver.viture

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.DisplayModeTransition
import com.nortevo.arglass.GlassesDisplayLayout
import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.GlassesOpticalProjection
import com.nortevo.arglass.GlassesProjectionSource
import com.nortevo.arglass.GlassesTangentFov
import com.nortevo.arglass.ImuCalibrationData
import com.nortevo.arglass.ImuCalibrationSource
import com.nortevo.arglass.ImuHostTimeSource
import com.nortevo.arglass.ImuInputContract
import com.nortevo.arglass.ImuRawCalibrationPayload
import com.nortevo.arglass.PoseInputContract
import com.nortevo.arglass.ReportDisplayVsync
import com.nortevo.arglass.SessionFeature
import com.nortevo.arglass.VendorRawImuSample
import com.nortevo.arglass.VitureBeastControls
import com.nortevo.arglass.VitureBeastSetting
import com.nortevo.arglass.VitureBeastVsyncObservation
import com.nortevo.arglass.driver.DriverSession
import com.nortevo.arglass.driver.NativeUsbDeviceSession
import com.nortevo.arglass.driver.viture.beast.VitureBeastProtocol
import com.nortevo.arglass.driver.viture.beast.VitureDeviceCadence
import com.nortevo.arglass.driver.viture.beast.VitureV2Calibration
import com.nortevo.arglass.driver.viture.beast.VitureV2OpticalCalibration
import com.nortevo.arglass.driver.viture.raw.VitureV2Protocol
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Only products whose family is `GEN2_V2` are accepted; the constructor throws for any other
 * product ID.
 */
internal class VitureV2Session(
  usbManager: UsbManager,
  private val device: UsbDevice,
  private val model: GlassesModel,
  feature: SessionFeature,
  private val executor: Executor,
  private val listener: ArGlassesListener,
) : DriverSession, VitureBeastControls {
  /**
   * Cleared by `close()` or by a failing reader; every wait loop and `awaitResponse` checks it, so
   * blocked requests end early instead of running out their timeouts.
   */
  private val running = AtomicBoolean(true)
  /**
   * Makes `close()` run once and keeps a reader failing during shutdown from reporting a receive
   * error.
   */
  private val closed = AtomicBoolean(false)
  private val usb = NativeUsbDeviceSession(usbManager, device)
  /**
   * The three stream flags come from the single requested feature, so at most one of `rawCapture`
   * and `rawTracking` is true; `rawStream` means RAW IMU reports rather than device pose.
   */
  private val rawCapture = feature == SessionFeature.VENDOR_RAW_CAPTURE
  private val rawTracking = feature == SessionFeature.SINGLE_BUFFER_TRACKING
  private val rawStream = rawCapture || rawTracking
  private val imuEnabled = feature == SessionFeature.IMU ||
    feature == SessionFeature.ALL ||
    rawStream
  /**
   * True only when the product table marks the product as native DOF; this gates all native-mode
   * and settings commands.
   */
  private val nativeDof = VitureProducts.byProductId[device.productId]?.nativeDof == true
  /**
   * Set once native mode, display and DOF-off are confirmed; a TRANSPORT change through `set`
   * clears it so the next `preparePhoneTracking` does the work again.
   */
  private var phoneTrackingPrepared = false
  @Volatile override var resolvedModel: GlassesModel? = null
    private set
  @Volatile override var phoneTrackingDisplayProfile: GlassesDisplayProfile? = null
    private set
  /**
   * Read by the reader thread and by queued executor tasks, so samples queued before a stop or
   * close are dropped when they run.
   */
  @Volatile private var publishTrackingSamples = false
  /**
   * True from the moment a stream start is sent until a stop is confirmed, so `close()` knows
   * whether it must send the stop command.
   */
  private var streamStopRequired = false
  /**
   * Set by `setDisplayProfile` during RAW tracking; the next `preparePhoneTracking` re-enables the
   * stream and clears it.
   */
  private var restartRawAfterModeChange = false
  @Volatile private var nativeModeReply: VitureBeastProtocol.ControlReply? = null
  @Volatile private var displayModeReply: VitureBeastProtocol.ControlReply? = null
  /**
   * The single outstanding long-packet calibration request, guarded by `responseLock`; the reader
   * thread attaches the device reply to it.
   */
  private var pendingCalibration: CalibrationRequest? = null
  /**
   * Non-null only while `observeVsync` is collecting; RAW reports are then counted under
   * `responseLock`.
   */
  @Volatile private var vsyncObservation: VsyncObservation? = null
  @Volatile private var setImuStatus: Int? = null
  @Volatile private var setDisplayStatus: Int? = null
  @Volatile private var setNativeModeStatus: Int? = null
  /**
   * Keyed by reply message ID (for example 0x5127), so a reply for one setting cannot satisfy a
   * wait for another.
   */
  private val controlReplies = ConcurrentHashMap<Int, VitureBeastProtocol.ControlReply>()
  private val controlStatuses = ConcurrentHashMap<Int, Int>()
  private val claimed = ArrayList<UsbInterface>()
  /**
   * Keeps only HID-class interfaces that have at least one endpoint, and takes the first IN and
   * the first OUT endpoint of each.
   */
  private val ports = (0 until device.interfaceCount)
    .map(device::getInterface)
    .filter { it.interfaceClass == UsbConstants.USB_CLASS_HID }
    .map { usbInterface ->
      val endpoints = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
      HidPort(
        usbInterface,
        endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN },
        endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT },
      )
    }
    .filter { it.input != null || it.output != null }
  private val workers = CopyOnWriteArrayList<Thread>()
  /**
   * Shared monitor for every request/reply handshake: waiters block on it and the reader thread
   * notifies it after each control packet and on failure.
   */
  private val responseLock = Object()
  /**
   * Guarded by its own monitor in `publishCadence`, separate from `responseLock`.
   */
  private val cadence = VitureDeviceCadence()
  private val reportDisplayVsync = ReportDisplayVsync()
  /**
   * Released once, when the first device-clock period has been resolved; the constructor may block
   * on it.
   */
  private val cadenceReady = CountDownLatch(1)

  /**
   * Order matters here: all interfaces are claimed and the readers are running before any command
   * is sent, so no reply arrives without a reader to catch it.
   */
  init {
    try {
      check(VitureProducts.byProductId[device.productId]?.family == VitureProtocolFamily.GEN2_V2)
      check(ports.isNotEmpty()) { "${model.displayName} has no HID protocol interfaces" }
      for (port in ports) {
        check(usb.claim(port.usbInterface)) { "Cannot claim VITURE HID interface ${port.usbInterface.id}" }
        claimed.add(port.usbInterface)
      }
      for (port in ports) {
        val input = port.input ?: continue
        val worker = Thread({ readLoop(input) }, "viture-v2-hid-${input.address}")
        workers.add(worker)
        worker.start()
      }
      // Calibration is read before any stream starts, so its long-packet replies do not compete
      // with sample traffic.
      if (imuEnabled) {
        if (rawStream) {
          val calibration = readFactoryCalibration()
          // Single-buffer tracking cannot open without device factory calibration; diagnostic
          // capture accepts whatever was read.
          check(!rawTracking || calibration?.source == ImuCalibrationSource.DEVICE_FACTORY) {
            "${model.displayName}: Gen2 RAW factory IMU calibration unavailable"
          }
          calibration?.let { executor.execute { listener.onImuCalibration(it) } }
        }
        // Native-DOF products switch to native transport with DOF off; other products only record
        // their current mono 2D mode, falling back to the default 2D profile.
        if (!rawCapture && nativeDof) preparePhoneTracking()
        if (!rawCapture && !nativeDof) {
          phoneTrackingDisplayProfile =
            queryDisplayProfile()?.takeIf { it.layout == GlassesDisplayLayout.MONO_2D }
              ?: VitureDisplayModes.default2d
        }
        enableTrackingStream()
        // With a 5 s limit, open fails unless `publishCadence` resolves a sample period from the
        // first stream samples in time.
        if (!rawCapture &&
          model.trackingInputContract?.resolvesSamplePeriodOnOpen == true
        ) {
          check(cadenceReady.await(5, TimeUnit.SECONDS)) {
            "VITURE did not establish a stable device-clock sample period"
          }
        }
        status(
          if (rawCapture)
            "${model.displayName} diagnostic V2 RAW requested"
          else if (rawTracking)
            "${model.displayName} Gen2 RAW IMU and device VSync enabled for single-buffer ATW"
          else
            "${model.displayName} device POSE enabled; USB 0x0301 mode=1, report=0x7308; host EKF bypassed",
        )
      }
    } catch (error: Throwable) {
      // Releases whatever was claimed or started before the failure; the error is then rethrown to
      // the caller.
      close()
      throw error
    }
  }

  /**
   * Beast controls are offered only for native-DOF products; otherwise this property is null.
   */
  override val vitureBeastControls: VitureV2Session?
    get() = this.takeIf { nativeDof }
  override val reportDisplayVsyncSource: String?
    get() = "viture.v2.raw-display-vsync".takeIf { rawStream }
  /**
   * Under RAW tracking, this lists the model's mono 2D profiles whose height equals the current
   * phone-tracking profile, and the list is empty while that profile is unknown.
   */
  override val singleBufferDisplayProfiles: List<GlassesDisplayProfile>
    get() =
      if (nativeDof) listOf(VitureDisplayModes.beastPhoneTrackingProfile)
      else if (rawTracking) {
        model.supportedDisplayProfiles.filter {
          val source = phoneTrackingDisplayProfile
          it.layout == GlassesDisplayLayout.MONO_2D && source != null && it.height == source.height
        }
      } else listOfNotNull(phoneTrackingDisplayProfile)
  override val phoneTrackingStereoProfiles: List<GlassesDisplayProfile>?
    get() =
      if (nativeDof) VitureDisplayModes.beastNativeProfiles
      else if (rawTracking) listOfNotNull(model.preferred3dDisplayProfile)
      else null

  /**
   * Maps each setting to its command code; `query` and `set` build the request and reply IDs by
   * OR-ing a prefix onto this code.
   */
  private fun controlCommand(setting: VitureBeastSetting): Int = when (setting) {
    VitureBeastSetting.TRANSPORT -> VitureBeastProtocol.SET_NATIVE_MODE
    VitureBeastSetting.NATIVE_DOF -> VitureBeastProtocol.SET_NATIVE_DOF
    VitureBeastSetting.SIDE_MODE -> 0x144
    VitureBeastSetting.DISTANCE -> 0x127
    VitureBeastSetting.SIZE -> 0x128
  }

  /**
   * Sends `0x3000 | command` and waits for `0x5000 | command`; for DISTANCE that is request 0x3127
   * and reply 0x5127. It returns null on a write failure, a timeout, an unsuccessful reply, or a
   * value outside the setting's allowed range.
   */
  @Synchronized
  override fun query(setting: VitureBeastSetting): Int? {
    check(nativeDof) { "Beast controls are not supported by this product" }
    // Only the transport setting can be read outside Native mode.
    if (setting != VitureBeastSetting.TRANSPORT && queryNativeMode() != true) return null
    val command = controlCommand(setting)
    val reply = 0x5000 or command
    controlReplies.remove(reply)
    if (!send(VitureBeastProtocol.command(0x3000 or command)) ||
      !awaitResponse { controlReplies.containsKey(reply) }
    ) return null
    return controlReplies[reply]?.successfulValue?.takeIf {
      it in setting.values
    }
  }

  /**
   * Accepted when the status reply `0x2000 | command` carries 0, and it then re-reads the setting
   * until the readback equals `value` or 2 s pass. It runs only in sessions without IMU, so no
   * stream traffic competes with the replies.
   */
  @Synchronized
  override fun set(setting: VitureBeastSetting, value: Int): Boolean {
    require(value in setting.values) { "Invalid ${setting} value $value" }
    check(nativeDof) { "Beast controls are not supported by this product" }
    check(!imuEnabled) { "Change Beast controls only in a display-control session" }
    if (setting != VitureBeastSetting.TRANSPORT && queryNativeMode() != true) return false
    val command = controlCommand(setting)
    val reply = 0x2000 or command
    controlStatuses.remove(reply)
    if (!send(VitureBeastProtocol.command(command, byteArrayOf(value.toByte()))) ||
      !awaitResponse { controlStatuses.containsKey(reply) } ||
      controlStatuses[reply] != 0
    ) return false
    // A TRANSPORT change alters native mode, so the display and DOF state must be prepared again.
    if (setting == VitureBeastSetting.TRANSPORT) phoneTrackingPrepared = false
    val nativeDeadline = System.nanoTime() + 2_000_000_000L
    // Poll the readback until it reports the requested value.
    do {
      // `query` is also synchronized on this object; the lock is reentrant, so calling it from
      // within `set` does not block.
      if (query(setting) == value) return true
      if (!running.get()) return false
      synchronized(responseLock) { responseLock.wait(100) }
    } while (System.nanoTime() < nativeDeadline)
    return false
  }

  /**
   * Runs the RAW stream for a fixed 2 s window and reports counts from `handlePacket`. The stream
   * is stopped in `finally` whether the observation succeeded or threw.
   */
  @Synchronized
  override fun observeVsync(): VitureBeastVsyncObservation {
    check(nativeDof && !imuEnabled) { "VSYNC observation requires a Beast display-control session" }
    val observation = VsyncObservation()
    var stopped = false
    // Set before the start command, so `close()` still sends a stop if this call fails partway
    // through.
    streamStopRequired = true
    return try {
      setImuStatus = null
      val started = send(VitureV2Protocol.command(0x0301, byteArrayOf(2, 2))) &&
        awaitResponse { setImuStatus != null } && setImuStatus == 0
      check(started) { "RAW enable not confirmed" }
      synchronized(responseLock) { vsyncObservation = observation }
      // The whole window is always waited out; notifications from incoming packets only wake the
      // loop to re-check the deadline and `running`.
      val deadline = System.nanoTime() + CALIBRATION_RESPONSE_TIMEOUT_NANOS
      synchronized(responseLock) {
        while (running.get() && System.nanoTime() < deadline) {
          responseLock.wait(((deadline - System.nanoTime()) / 1_000_000).coerceAtLeast(1))
        }
        vsyncObservation = null
        check(running.get()) { "Device receiver stopped during observation" }
        VitureBeastVsyncObservation(
          observation.reports,
          observation.advances,
          observation.intervals.takeIf { it > 0 }?.let {
            // Mean interval between VSync advances; for example, three advances totaling
            // 50,000,000 ns give 16,666,666 ns. It is null when no advance was seen.
            observation.intervalTotal / it
          },
          observation.age,
        )
      }
    } finally {
      // Cleared first so that no further packets are counted while the stop command is in flight.
      synchronized(responseLock) { vsyncObservation = null }
      setImuStatus = null
      stopped = send(VitureV2Protocol.command(0x0301, byteArrayOf(0, 0))) &&
        awaitResponse { setImuStatus != null } && setImuStatus == 0
      // If the stop is not confirmed the flag stays true, so `close()` tries the stop again.
      if (stopped) streamStopRequired = false
      check(stopped) { "RAW stop not confirmed; close the diagnostic session" }
    }
  }

  /**
   * Brings native-DOF glasses to native transport, the phone-tracking display profile and DOF off,
   * each step confirmed by readback. It also restarts a RAW stream that a display change left
   * pending.
   */
  @Synchronized
  override fun preparePhoneTracking() {
    if (restartRawAfterModeChange) {
      enableTrackingStream()
      restartRawAfterModeChange = false
    }
    // Products without native DOF, or glasses already prepared, need nothing more after the
    // possible stream restart.
    if (!nativeDof || phoneTrackingPrepared) return
    // Reads the starting transport; any confirmed value is accepted.
    val wasNative = DisplayModeTransition.awaitReadback(
      "Beast Native/Bypass available",
      running::get,
      ::queryNativeMode,
      { true },
    )
    // Starting from bypass, the transport switch must be confirmed before the display request,
    // because the display command and its code depend on the current transport.
    if (!wasNative) {
      setNativeModeStatus = null
      check(
        send(
          VitureBeastProtocol.command(
            VitureBeastProtocol.SET_NATIVE_MODE,
            byteArrayOf(VitureBeastProtocol.NATIVE_MODE.toByte()),
          ),
        ) &&
          awaitResponse { setNativeModeStatus != null } &&
          setNativeModeStatus == 0,
      ) { "Beast rejected switching to Native display transport" }
      DisplayModeTransition.awaitReadback(
        "Beast Native",
        running::get,
        ::queryNativeMode,
        { it },
      )
    }
    val targetDisplay = VitureDisplayModes.beastPhoneTrackingProfile
    // From bypass the display is set directly and awaited by geometry; if native was already
    // active, `DisplayModeTransition.request` handles the request and readback.
    val prepared = if (!wasNative) {
      check(setDisplayProfile(targetDisplay)) { "Beast Native display request rejected" }
      DisplayModeTransition.awaitReadback(
        targetDisplay.id,
        running::get,
        ::queryDisplayProfile,
        { DisplayModeTransition.matchesGeometry(it, targetDisplay) },
      )
    } else DisplayModeTransition.request(
      targetDisplay,
      running::get,
      ::queryDisplayProfile,
      { setDisplayProfile(targetDisplay) },
      ::status,
    )
    phoneTrackingDisplayProfile = prepared
    // Turn Native DOF off if the glasses report it on.
    val dofActive = DisplayModeTransition.awaitReadback(
      "Beast DOF available",
      running::get,
      { query(VitureBeastSetting.NATIVE_DOF) },
      { true },
    ) != 0
    // Any readback other than 0 counts as active, and the off command is sent and then confirmed
    // by readback.
    if (dofActive) {
      controlStatuses.remove(VitureBeastProtocol.SET_NATIVE_DOF_RESPONSE)
      check(
        send(
          VitureBeastProtocol.command(
            VitureBeastProtocol.SET_NATIVE_DOF,
            byteArrayOf(VitureBeastProtocol.NATIVE_DOF_OFF.toByte()),
          ),
        ) &&
          awaitResponse { controlStatuses.containsKey(VitureBeastProtocol.SET_NATIVE_DOF_RESPONSE) } &&
          controlStatuses[VitureBeastProtocol.SET_NATIVE_DOF_RESPONSE] == 0,
      ) { "Beast rejected disabling Native DOF" }
      DisplayModeTransition.awaitReadback(
        "Beast DOF off",
        running::get,
        { query(VitureBeastSetting.NATIVE_DOF) },
        { it == 0 },
      )
    }
    phoneTrackingPrepared = true
    status("Beast Native mode=1, DOF=0 confirmed; display=${targetDisplay.id}; ATW remains on phone")
  }

  /**
   * Reads the transport first, because native and bypass use different get commands and a
   * different code table. It returns null if the transport is unknown, the request fails or times
   * out, the reply is unsuccessful, or the code does not decode.
   */
  @Synchronized
  override fun queryDisplayProfile(): GlassesDisplayProfile? {
    val nativeMode = queryNativeMode() ?: return null
    displayModeReply = null
    val command =
      if (nativeMode) VitureBeastProtocol.GET_NATIVE_DISPLAY_MODE else VitureBeastProtocol.GET_BYPASS_DISPLAY_MODE
    if (!send(VitureBeastProtocol.command(command)) ||
      !awaitResponse { displayModeReply != null }
    ) return null
    val code = displayModeReply?.successfulValue ?: return null
    val profile = VitureDisplayModes.decode(code, nativeMode)
    status(
      "${model.displayName}${if (nativeMode) "Native" else "Standard/Bypass"}${profile?.id.orEmpty()} code=0x${code.toString(16)}",
    )
    return profile
  }

  /**
   * Gives the per-eye tangent field of view for the current display. Non-native products use the
   * nominal optics table, while native-DOF products get a value derived from the 58 degree
   * diagonal.
   */
  override fun queryCenterProjection(): GlassesOpticalProjection? {
    val profile = queryDisplayProfile() ?: return null
    // Full side-by-side frames carry both eyes, so a 3840 wide SBS profile gives a 1920 per-eye
    // width.
    val eyeWidth = if (profile.layout == GlassesDisplayLayout.FULL_SBS_3D) {
      profile.width / 2
    } else {
      profile.width
    }
    if (!nativeDof) {
      // Without native DOF, an SBS profile yields a projection only during RAW tracking.
      if (profile.layout == GlassesDisplayLayout.FULL_SBS_3D && !rawTracking) return null
      return VitureOptics.nominal(
        device.productId,
        eyeWidth,
        profile.height,
      )
    }
    // For native DOF only a 1920x1200 per-eye panel is handled; any other geometry returns null.
    if (eyeWidth != 1_920 || profile.height != 1_200) return null
    // Split the nominal 58 degree diagonal field of view by the panel aspect ratio.
    val halfDiagonal = tan(Math.toRadians(58.0) * 0.5)
    val aspect = eyeWidth.toDouble() / profile.height
    // With tan(29°) ≈ 0.5543 and an aspect of 1.6, this gives halfVertical ≈ 0.5543 / 1.8868 ≈
    // 0.2938 and halfHorizontal ≈ 0.4701.
    val halfVertical = (halfDiagonal / sqrt(aspect * aspect + 1.0)).toFloat()
    val halfHorizontal = (halfVertical * aspect).toFloat()
    val projection = GlassesOpticalProjection(
      GlassesTangentFov(
        -halfHorizontal,
        halfHorizontal,
        halfVertical,
        -halfVertical,
      ),
      GlassesProjectionSource.NOMINAL_SPEC_APPROXIMATION,
      "viture.beast.nominal-diagonal-58-degrees.full-panel",
      eyeWidth,
      profile.height,
    )
    status(
      "${model.displayName}",
    )
    return projection
  }

  /**
   * Returns true only when the glasses reply with status 0 to the transport-specific set command;
   * profiles that cannot be encoded for the current transport fail without anything being sent.
   */
  @Synchronized
  override fun setDisplayProfile(profile: GlassesDisplayProfile): Boolean {
    // Any confirmed transport value is accepted; the wait only ensures the transport is known
    // before encoding.
    val nativeMode = DisplayModeTransition.awaitReadback(
      "VITURE Native/Bypass available",
      running::get,
      ::queryNativeMode,
      { true },
    )
    if (nativeDof && !VitureDisplayModes.isSupportedByBeast(profile, nativeMode)) {
      return false
    }
    val code = VitureDisplayModes.encode(profile, nativeMode) ?: return false
    setDisplayStatus = null
    val command =
      if (nativeMode) VitureBeastProtocol.SET_NATIVE_DISPLAY_MODE else VitureBeastProtocol.SET_BYPASS_DISPLAY_MODE
    val sent = send(VitureBeastProtocol.command(command, byteArrayOf(code.toByte())))
    val replied = sent && awaitResponse { setDisplayStatus != null }
    status(
      "${model.displayName} display request=${profile.id} command=0x${command.toString(16)} code=0x${code.toString(16)} sent=$sent replied=$replied status=$setDisplayStatus",
    )
    // Restart the RAW stream on the next preparePhoneTracking() call.
    if (sent && rawTracking && streamStopRequired) restartRawAfterModeChange = true
    // A reply with a nonzero status, or no reply at all, counts as rejection even though the
    // request was sent.
    return replied && setDisplayStatus == 0
  }

  /**
   * Products without native DOF always report false with no I/O; otherwise 1 means native, 0 means
   * bypass, and any other value or missing reply gives null.
   */
  private fun queryNativeMode(): Boolean? {
    if (!nativeDof) return false
    nativeModeReply = null
    if (!send(VitureBeastProtocol.command(VitureBeastProtocol.GET_NATIVE_MODE)) ||
      !awaitResponse { nativeModeReply != null }
    ) {
      return null
    }
    return when (nativeModeReply?.successfulValue) {
      1 -> true
      0 -> false
      else -> null
    }
  }

  /**
   * Starts the RAW stream for RAW features and the pose stream otherwise, at frequency level 2,
   * and throws unless the device confirms with status 0. Samples stay unpublished until that
   * confirmation arrives.
   */
  private fun enableTrackingStream() {
    publishTrackingSamples = false
    streamStopRequired = true
    // Stream mode: 0 for RAW IMU reports, 1 for device pose reports.
    val mode = if (rawStream) {
      0
    } else {
      1
    }
    // Throws if the product table does not list this stream mode at frequency level 2 for the
    // product.
    check(VitureProducts.supportsImuFrequency(device.productId, mode, 2))
    // Payload: the stream (2 RAW as in observeVsync, 1 pose, 0 stop) and the frequency level.
    val command = VitureV2Protocol.command(0x0301, byteArrayOf(if (rawStream) 2 else 1, 2))
    setImuStatus = null
    // RAW start goes only to the command port, while the pose start is written to every port.
    check(
      if (rawStream) sendToPort(commandPort(), command)
      else send(command),
    ) { "Cannot write VITURE IMU start command" }
    check(
      awaitResponse { setImuStatus != null } &&
        setImuStatus == 0,
    ) { "${model.displayName} did not confirm enabling IMU (status=$setImuStatus)" }
    publishTrackingSamples = true
  }

  /**
   * Writes to every port, because `writeCommand` is evaluated before the `|| sent` check. The
   * result is true if at least one port accepted the full command.
   */
  private fun send(command: ByteArray): Boolean =
    ports.fold(false) { sent, port -> writeCommand(port, command) == command.size || sent }

  /**
   * Polls `done` every 25 ms for up to 1.5 s, at most about 60 wakeups, and stops early when
   * `running` is cleared. The final `done()` call decides the result, so a reply arriving just at
   * the deadline still counts.
   */
  private fun awaitResponse(done: () -> Boolean): Boolean {
    val deadline = System.nanoTime() + 1_500_000_000L
    while (running.get() && !done() && System.nanoTime() < deadline) {
      synchronized(responseLock) { if (!done()) responseLock.wait(25) }
    }
    return done()
  }

  /**
   * Runs on its own thread per IN endpoint until `running` is cleared; an error here stops the
   * whole session's receive side.
   */
  private fun readLoop(input: UsbEndpoint) {
    // At least 64 bytes, even when the endpoint reports a smaller packet size.
    val buffer = ByteArray(input.maxPacketSize.coerceAtLeast(64))
    try {
      while (running.get()) {
        // Results -7 and 0 are skipped and the read is retried; any other negative result ends the
        // loop through `error()`.
        when (val transferred = usb.transfer(input, buffer, 750, true)) {
          -7, 0 -> continue
          in 1..Int.MAX_VALUE -> {
            val arrival = System.nanoTime()
            val messageId = VitureV2Protocol.decode(
              buffer,
              transferred,
            )?.messageId ?: VitureBeastProtocol.decode(
              buffer,
              transferred,
            )?.messageId
            // Messages 0x7308 and 0x7309 are not passed to `recordControlInput`; all other decoded
            // or undecodable packets are.
            if (messageId !in setOf(0x7308, 0x7309)) {
              usb.recordControlInput(
                input,
                buffer,
                transferred,
              )
            }
            // The buffer is reused by the next read, so `handlePacket` receives its own copy
            // trimmed to the transferred length.
            val packet = buffer.copyOf(transferred)
            handlePacket(packet, transferred, arrival)
          }
          else -> error("VITURE V2 HID read failed: $transferred")
        }
      }
    } catch (error: Throwable) {
      // A failure during `close()` is expected and ignored; otherwise every waiting request is
      // woken so it fails at once.
      if (!closed.get()) {
        running.set(false)
        publishTrackingSamples = false
        synchronized(responseLock) { responseLock.notifyAll() }
        status("${model.displayName} V2 HID receive stopped: ${error.message}")
      }
    }
  }

  /**
   * Offers each packet in turn to VSync observation, RAW capture, RAW tracking and pose handling,
   * and returns after the first stream path that decodes it. It finally treats the packet as a
   * control reply and notifies `responseLock`.
   */
  private fun handlePacket(
    bytes: ByteArray,
    length: Int,
    hostTimestampNanos: Long = System.nanoTime(),
  ) {
    // This check runs without the lock as a fast path; the observation is read again inside the
    // lock because `observeVsync` may clear it.
    if (vsyncObservation != null) {
      synchronized(responseLock) {
        // Count RAW reports and device VSync advances while an observation is active.
        vsyncObservation?.let { current ->
          val raw = VitureV2Protocol.decode(bytes, length)
            ?.let(VitureV2Protocol::decodeRaw)
            ?: return@let
          current.reports += 1
          // Age is the device timestamp minus the VSync timestamp of the same report.
          current.age = raw.deviceTimestampNanos - raw.vsyncTimestampNanos
          current.previous?.let { previous ->
            if (raw.vsyncTimestampNanos > previous) {
              current.advances += 1
              current.intervalTotal += raw.vsyncTimestampNanos - previous
              current.intervals += 1
            }
          }
          // `previous` only moves forward to a positive, strictly greater VSync time, so repeated
          // or zero timestamps never count as advances.
          if (raw.vsyncTimestampNanos > 0 &&
            (current.previous == null || raw.vsyncTimestampNanos > current.previous!!)
          ) {
            current.previous = raw.vsyncTimestampNanos
          }
        }
      }
    }
    // In capture mode the listener is called directly on this reader thread, not through the
    // executor.
    if (publishTrackingSamples && rawCapture) {
      val packet = VitureV2Protocol.decode(bytes, length)
      val raw = packet?.let(VitureV2Protocol::decodeRaw)
      if (packet != null && raw != null) {
        // The first two payload words are read as little-endian unsigned 32-bit values, widened to
        // Long.
        val words = ByteBuffer.wrap(packet.payload).order(ByteOrder.LITTLE_ENDIAN)
        listener.onVendorRawImuSample(
          VendorRawImuSample(
            "viture.v2.raw",
            packet.messageId,
            packet.payload,
            words.getInt(0).toLong() and 0xffff_ffffL,
            words.getInt(4).toLong() and 0xffff_ffffL,
            true,
            hostTimestampNanos,
            raw.deviceTimestampNanos,
            raw.vsyncTimestampNanos,
            raw.gyroscopeVendorUnits,
            raw.accelerationVendorUnits,
            raw.magneticVendorUnits,
            raw.temperatureCelsius,
          ),
        )
        return
      }
    }
    if (publishTrackingSamples && rawTracking) {
      val packet = VitureV2Protocol.decode(bytes, length)
      val raw = packet?.let(VitureV2Protocol::decodeRaw)
      if (raw != null) {
        val reportVsync = reportDisplayVsync.observe(
          raw.reportDeviceTimestampNanos,
          raw.vsyncTimestampNanos,
          hostTimestampNanos,
          requireNotNull(reportDisplayVsyncSource),
          ImuHostTimeSource.TRANSPORT_ARRIVAL_MONOTONIC,
        )
        // A display VSync is posted only when `observe` returns an event.
        if (reportVsync != null) executor.execute {
          if (publishTrackingSamples) listener.onDisplayVsync(reportVsync)
        }
        // Samples that cannot be converted are dropped, and they also do not feed cadence
        // detection.
        val sample = raw.toTrackingSample(hostTimestampNanos) ?: return
        publishCadence(sample.deviceTimestampNanos)
        executor.execute { if (publishTrackingSamples) listener.onImuSample(sample) }
        return
      }
    }
    if (publishTrackingSamples && !rawStream) {
      val packet = VitureV2Protocol.decode(bytes, length)
      val pose = packet?.let(VitureV2Protocol::decodePose)
      if (pose != null) {
        val sample = ViturePoseInput.fromOpenGlQuaternion(
          pose.deviceTimestampNanos,
          pose.orientationWxyz,
          hostTimestampNanos,
          bytes,
        ) ?: return
        publishCadence(sample.deviceTimestampNanos)
        executor.execute { if (publishTrackingSamples) listener.onDevicePose(sample) }
        return
      }
    }
    // Anything not consumed as a stream sample is tried as a control packet; RAW IMU reports in
    // this form are ignored here.
    val beast = VitureBeastProtocol.decode(bytes, length)
    if (beast == null || beast.messageId == VitureBeastProtocol.RAW_IMU_REPORT) return
    synchronized(responseLock) {
      // Reply IDs are `0x5000 | command` for readbacks and `0x2000 | command` for set statuses,
      // matching what `query` and `set` wait for.
      if (beast.messageId in setOf(0x5140, 0x5143, 0x5144, 0x5127, 0x5128)) {
        VitureBeastProtocol.decodeControlReply(beast.payload)?.let {
          controlReplies[beast.messageId] = it
        }
      }
      if (beast.messageId in setOf(0x2140, 0x2143, 0x2144, 0x2127, 0x2128)) {
        beast.payload.firstOrNull()?.let {
          controlStatuses[beast.messageId] = it.toInt() and 0xff
        }
      }
      // Short replies carry calibration segments; a 0x2000 reply with a nonzero status rejects the request.
      pendingCalibration?.let { request ->
        val shortReply =
          beast.messageId == ((request.messageId and 0x0fff) or 0xa000)
        // For request 0x3303, a reply 0xa303 carries a segment, while 0x5303 with a nonzero first
        // byte is a rejection. Only the first matching reply is kept.
        val rejection = beast.messageId == request.messageId + 0x2000 &&
          beast.payload.firstOrNull()?.let { it.toInt() and 0xff != 0 } == true
        if ((shortReply || rejection) && request.reply == null) request.reply = beast
      }
      // Single-byte statuses are stored as unsigned values, so a payload byte of 0xff becomes 255;
      // an empty payload stores null.
      when (beast.messageId) {
        0x2301 -> setImuStatus = beast.payload.firstOrNull()?.toInt()?.and(0xff)
        VitureBeastProtocol.SET_NATIVE_MODE_RESPONSE ->
          setNativeModeStatus = beast.payload.firstOrNull()?.toInt()?.and(0xff)
        VitureBeastProtocol.SET_BYPASS_DISPLAY_RESPONSE, VitureBeastProtocol.SET_NATIVE_DISPLAY_RESPONSE ->
          setDisplayStatus = beast.payload.firstOrNull()?.toInt()?.and(0xff)
        VitureBeastProtocol.NATIVE_MODE_RESPONSE ->
          nativeModeReply = VitureBeastProtocol.decodeControlReply(beast.payload)
        VitureBeastProtocol.BYPASS_DISPLAY_MODE_RESPONSE, VitureBeastProtocol.NATIVE_DISPLAY_MODE_RESPONSE ->
          displayModeReply = VitureBeastProtocol.decodeControlReply(beast.payload)
      }
      // Woken on every control packet, including ones no waiter matches; each waiter re-checks its
      // own condition.
      responseLock.notifyAll()
    }
  }

  /**
   * Feeds device timestamps to the cadence detector until it yields a period, then publishes a
   * model copy with that period and releases `cadenceReady`. Once released, it returns immediately
   * without locking.
   */
  private fun publishCadence(deviceTimestampNanos: Long) {
    // Double-checked: the unlocked test skips the lock after release, and the locked test stops a
    // second thread from publishing twice.
    if (cadenceReady.count == 0L) return
    synchronized(cadence) {
      if (cadenceReady.count == 0L) return
      val period = cadence.observe(deviceTimestampNanos) ?: return
      // RAW tracking gets a new IMU contract; pose tracking copies the model's pose contract with
      // the resolved period.
      resolvedModel = model.copy(
        trackingInputContract = if (rawTracking) {
          ImuInputContract(
            nominalSamplePeriodNanos = period,
            experimentalAssumptions = "Gen2 RAW package frame and device VSync; optical stability awaits hardware validation",
          )
        } else {
          (model.trackingInputContract as PoseInputContract).copy(period)
        },
      )
      status(
        "${model.displayName} ${if (rawTracking) "RAW" else "POSE"} device-clock period=$period",
      )
      cadenceReady.countDown()
    }
  }

  /**
   * Reads the optical, gyroscope-temperature and IMU records, and the accelerometer-temperature
   * record after them; capture sessions also read both magnetometer records. Tracking sessions
   * parse these into full calibration. On any exception, or on a missing IMU record, the result
   * falls back to whatever raw payloads were collected, or null if none were.
   */
  private fun readFactoryCalibration(): ImuCalibrationData? {
    val payloads = mutableListOf<ImuRawCalibrationPayload>()
    return runCatching {
      val opticalPayload = readFactoryCalibrationRecord(payloads, CALIBRATION_OPTICAL)
      val gyroscopeTemperaturePayload = readFactoryCalibrationRecord(payloads, CALIBRATION_GYRO_TEMPERATURE)
      val imuPayload = readFactoryCalibrationRecord(payloads, CALIBRATION_IMU)
      // Without the IMU record, full calibration cannot be parsed, so this gives null and the
      // fallback to collected payloads.
      if (!rawCapture && imuPayload == null) return@runCatching null
      if (rawCapture) {
        readFactoryCalibrationRecord(payloads, CALIBRATION_MAGNETOMETER)
      }
      val accelerometerThermal = readFactoryCalibrationRecord(payloads, CALIBRATION_ACCELEROMETER_TEMPERATURE)
      if (rawCapture) {
        readFactoryCalibrationRecord(payloads, CALIBRATION_MAGNETOMETER_TEMPERATURE)
      }
      if (rawCapture) {
        // Capture keeps every raw record plus the parsed optical projection, and marks the IMU
        // calibration itself as unavailable.
        ImuCalibrationData.unavailable().copy(
          rawPayloads = payloads.toList(),
          stereoProjection = VitureV2OpticalCalibration.parse(opticalPayload),
        )
      } else {
        VitureV2Calibration.parse(
          requireNotNull(imuPayload),
          null,
          gyroscopeTemperaturePayload,
          accelerometerThermal,
          null,
          opticalPayload,
        ).publicData()
      }
    }
      .onFailure { status("${model.displayName}${it.message}") }
      .getOrNull() ?: payloads.takeIf { it.isNotEmpty() }?.let {
      ImuCalibrationData.unavailable().copy(rawPayloads = it.toList())
    }
  }

  /**
   * A missing record adds nothing to `payloads`; a record that is read is logged as a copy,
   * separate from the array returned to the caller.
   */
  private fun readFactoryCalibrationRecord(
    payloads: MutableList<ImuRawCalibrationPayload>,
    command: Int,
  ): ByteArray? {
    val payload = readLongCalibrationPacket(command) ?: return null
    payloads += ImuRawCalibrationPayload(
      "viture.v2-packet",
      command,
      payload.copyOf(),
    )
    return payload
  }

  /**
   * Requests one segment at a time, each with a 5-byte header: a flavor byte, the little-endian
   * total at offset 1 and the segment index at offset 3. It then checks the assembled packet's CRC
   * and length. The first reply fixes the flavor and total: with total=3, segments 0, 1 and 2 are
   * requested and each must echo them.
   */
  private fun readLongCalibrationPacket(command: Int): ByteArray? {
    val calibration = ByteArrayOutputStream()
    var segment = 0
    var flavor = -1
    var total = -1
    // `total` stays -1 until the first reply, so the loop runs at least once.
    while (total < 0 || segment < total) {
      val packet = VitureBeastProtocol.command(command, byteArrayOf())
      val request = CalibrationRequest(command, segment)
      // Only one calibration request may be pending, because `handlePacket` matches replies by
      // message ID alone.
      synchronized(responseLock) {
        check(pendingCalibration == null) { "Overlapping VITURE calibration requests" }
        pendingCalibration = request
      }
      val response = try {
        if (!sendToPort(commandPort(), packet)) {
          return readLongCalibrationFailed(
            command,
            segment,
            "request write failed",
          )
        }
        awaitCalibrationResponse(request)
      } finally {
        synchronized(responseLock) {
          if (pendingCalibration === request) pendingCalibration = null
        }
      }
      if (response == null) {
        return readLongCalibrationFailed(
          command,
          segment,
          "no valid long-packet response (timeout or device rejection)",
        )
      }
      // `awaitCalibrationResponse` has already checked the header length and the segment index, so
      // these reads stay in bounds.
      val responseFlavor = response[0].toInt() and 0xff
      val responseTotal = response.uint16(1)
      val responseSegment = response.uint16(3)
      if (responseTotal == 0) {
        return readLongCalibrationFailed(
          command,
          segment,
          "device returned empty packet",
        )
      }
      // A total of 0xffff passes `awaitCalibrationResponse` but is rejected here.
      if (responseTotal == 0xffff || responseSegment != segment) {
        return readLongCalibrationFailed(
          command,
          segment,
          "invalid segment total=$responseTotal index=$responseSegment",
        )
      }
      if (flavor < 0) flavor = responseFlavor
      if (total < 0) total = responseTotal
      if (responseFlavor != flavor || responseTotal != total) {
        return readLongCalibrationFailed(
          command,
          segment,
          "segment sequence/total changed",
        )
      }
      // Only the body after the 5-byte segment header is appended.
      calibration.write(
        response,
        CALIBRATION_SEGMENT_HEADER_SIZE,
        response.size - CALIBRATION_SEGMENT_HEADER_SIZE,
      )
      segment++
    }
    // For a 38-byte assembled packet, the body length at offset 0 must be 32, and the CRC at
    // offset 4 covers bytes 6 to 37.
    val packet = calibration.toByteArray()
    // Header: 32-bit body length, then the CRC-16 of the body that follows it.
    if (packet.size < CALIBRATION_PACKET_HEADER_SIZE) {
      return readLongCalibrationFailed(
        command,
        segment,
        "assembled packet too short: ${packet.size}",
      )
    }
    val storedCrc = packet.uint16(4)
    val calculatedCrc = crc16Ccitt(packet, CALIBRATION_CRC_BODY_OFFSET, packet.size - CALIBRATION_CRC_BODY_OFFSET)
    if (storedCrc != calculatedCrc) {
      return readLongCalibrationFailed(
        command,
        segment,
        "CRC mismatch stored=$storedCrc calculated=$calculatedCrc",
      )
    }
    // Read as unsigned, so a header value with the top bit set does not turn negative.
    val bodyLength = packet.uint32(0).toLong() and 0xffff_ffffL
    val actualBodyLength = packet.size - CALIBRATION_CRC_BODY_OFFSET
    if (bodyLength >= 2 && bodyLength == actualBodyLength.toLong()) {
      return packet
    }
    return readLongCalibrationFailed(
      command,
      segment,
      "invalid body length=$bodyLength received=${packet.size}",
    )
  }

  /**
   * Logs the reason and returns null, so callers can write `return
   * readLongCalibrationFailed(...)`.
   */
  private fun readLongCalibrationFailed(
    command: Int,
    segment: Int,
    reason: String,
  ): ByteArray? {
    status(
      "${model.displayName} 校准 command=0x${command.toString(16)} interface=${commandPort().usbInterface.id} segment=$segment: $reason",
    )
    return null
  }

  /**
   * Waits up to 2 s for the reply attached by the reader thread. It returns null on timeout,
   * rejection, a payload shorter than the segment header, a total above 1024 (other than 0xffff),
   * or a segment index that differs from the request.
   */
  private fun awaitCalibrationResponse(request: CalibrationRequest): ByteArray? {
    val deadline = System.nanoTime() + CALIBRATION_RESPONSE_TIMEOUT_NANOS
    val response = synchronized(responseLock) {
      while (running.get() && request.reply == null) {
        val timeout = deadline - System.nanoTime()
        if (timeout <= 0) break
        // The remaining time is split into milliseconds and leftover nanoseconds, as
        // `Object.wait(long, int)` expects.
        responseLock.wait(timeout / 1_000_000, (timeout % 1_000_000).toInt())
      }
      request.reply
    } ?: return null
    // A reply ID of request + 0x2000 is only stored when its status is nonzero, so reaching this
    // branch means the device refused the request.
    if (response.messageId == request.messageId + 0x2000) {
      status(
        "${model.displayName} calibration command=0x${request.messageId.toString(16)} rejected status=${response.payload[0].toInt() and 0xff}",
      )
      return null
    }
    val payload = response.payload
    if (payload.size < CALIBRATION_SEGMENT_HEADER_SIZE) return null
    val total = payload.uint16(1)
    if (total != 0xffff && total > MAX_CALIBRATION_SEGMENTS) return null
    if (payload.uint16(3) != request.segment) return null
    return payload
  }

  /**
   * Prefers the first port with an OUT endpoint; otherwise it uses the first port, which
   * `writeCommand` reaches through control transfers. The constructor ensures `ports` is not
   * empty.
   */
  private fun commandPort(): HidPort =
    ports.firstOrNull { it.output != null } ?: ports.first()

  /**
   * Writes to one port only, and logs when fewer bytes than the command length were written.
   */
  private fun sendToPort(port: HidPort, command: ByteArray): Boolean {
    val transferred = writeCommand(port, command)
    if (transferred != command.size) {
      status(
        "${model.displayName} calibration transfer interface=${port.usbInterface.id} endpoint=${port.output?.address ?: 0} result=$transferred expected=${command.size}",
      )
    }
    return transferred == command.size
  }

  /**
   * Returns the number of bytes written, or a negative result from the transfer.
   */
  private fun writeCommand(port: HidPort, command: ByteArray): Int {
    val output = port.output
    if (output != null) {
      return usb.transfer(output, command, COMMAND_WRITE_TIMEOUT_MS)
    }
    // HID SET_REPORT (output report) on the control endpoint.
    val reportId = command[0].toInt() and 0xff
    // Request type 0x21 is a host-to-device class request to an interface, 0x09 is HID SET_REPORT,
    // and the high byte 0x02 of the value selects an output report whose ID is the command's first
    // byte.
    return usb.control(
      0x21,
      0x09,
      0x0200 or reportId,
      port.usbInterface.id,
      command,
      COMMAND_WRITE_TIMEOUT_MS,
    )
  }

  /**
   * Little-endian: the bytes 0x34, 0x12 give 0x1234.
   */
  private fun ByteArray.uint16(offset: Int): Int =
    (this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8)
  /**
   * Little-endian 32-bit value built from two 16-bit halves; a value with the top bit set comes
   * out negative as an Int.
   */
  private fun ByteArray.uint32(offset: Int): Int =
    uint16(offset) or (uint16(offset + 2) shl 16)

  /**
   * Bitwise CRC-16, most significant bit first, with polynomial 0x1021 and initial value 0. For
   * the single byte 0x01, the register becomes 0x0100, reaches 0x8000 after seven shifts, and the
   * eighth shift gives 0x1021.
   */
  private fun crc16Ccitt(bytes: ByteArray, offset: Int, length: Int): Int {
    var crc = 0
    for (index in offset until offset + length) {
      crc = crc xor ((bytes[index].toInt() and 0xff) shl 8)
      for (bit in 0 until 8) {
        crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
        crc = crc and 0xffff
      }
    }
    return crc
  }

  /**
   * Posted through the executor, so status messages reach the listener asynchronously, in executor
   * order.
   */
  internal fun status(message: String) = executor.execute { listener.onStatus(message) }

  /**
   * Safe to call repeatedly: only the first call runs. Readers are stopped and waiters are woken
   * before any USB teardown.
   */
  @Synchronized
  override fun close() {
    if (!closed.compareAndSet(false, true)) return
    running.set(false)
    publishTrackingSamples = false
    synchronized(responseLock) { responseLock.notifyAll() }
    // The stop command goes to the same ports as the start did: the command port for RAW, all
    // ports for pose. A failure to send it does not stop the teardown.
    if (streamStopRequired) {
      runCatching {
        val stopCommand = VitureV2Protocol.command(0x0301, byteArrayOf(0, 0))
        if (rawStream) sendToPort(commandPort(), stopCommand) else send(stopCommand)
      }
    }
    streamStopRequired = false
    var interrupted = false
    try {
      // Interrupted first, then each reader is joined for up to 1.2 s; a reader still running
      // after that is left behind.
      workers.forEach(Thread::interrupt)
      for (worker in workers) {
        // Skipped when `close()` runs on a reader thread, because a thread cannot join itself.
        if (Thread.currentThread() === worker) continue
        val deadline = System.nanoTime() + 1_200_000_000L
        while (worker.isAlive) {
          val remaining = deadline - System.nanoTime()
          if (remaining <= 0) break
          try {
            worker.join(remaining / 1_000_000, (remaining % 1_000_000).toInt())
          } catch (_: InterruptedException) {
            interrupted = true
          }
        }
      }
    } finally {
      // Interfaces are released and the device is closed even if joining throws.
      try {
        for (usbInterface in claimed) usb.release(usbInterface)
      } finally {
        usb.close()
        // An interrupt caught while joining is restored, so the calling thread still sees it.
        if (interrupted) Thread.currentThread().interrupt()
      }
    }
  }

  /**
   * One claimed HID interface, with its first IN and first OUT endpoints; at least one of the two
   * is non-null.
   */
  private data class HidPort(
    val usbInterface: UsbInterface,
    val input: UsbEndpoint?,
    val output: UsbEndpoint?,
  )

  /**
   * Counters for one `observeVsync` window, written by the reader thread and read by the observer,
   * both under `responseLock`.
   */
  private class VsyncObservation {
    var previous: Long? = null
    var reports: Int = 0
    var advances: Int = 0
    var intervals: Int = 0
    var intervalTotal: Long = 0
    var age: Long? = null
  }

  /**
   * Identifies the calibration segment being awaited; `reply` is written by the reader thread
   * under `responseLock`.
   */
  private class CalibrationRequest(
    val messageId: Int,
    val segment: Int,
  ) {
    var reply: VitureV2Protocol.Packet? = null
  }

  private companion object {
    const val COMMAND_WRITE_TIMEOUT_MS = 1_000
    /**
     * Used both as the per-segment calibration reply limit and as the length of a VSync
     * observation window.
     */
    const val CALIBRATION_RESPONSE_TIMEOUT_NANOS = 2_000_000_000L
    const val CALIBRATION_SEGMENT_HEADER_SIZE = 5
    const val CALIBRATION_PACKET_HEADER_SIZE = 8
    const val CALIBRATION_CRC_BODY_OFFSET = 6
    const val CALIBRATION_OPTICAL = 0x3101
    const val CALIBRATION_GYRO_TEMPERATURE = 0x3302
    const val CALIBRATION_IMU = 0x3303
    const val CALIBRATION_ACCELEROMETER_TEMPERATURE = 0x3305
    const val CALIBRATION_MAGNETOMETER = 0x3304
    const val CALIBRATION_MAGNETOMETER_TEMPERATURE = 0x3306
    const val MAX_CALIBRATION_SEGMENTS = 1_024
  }
}
