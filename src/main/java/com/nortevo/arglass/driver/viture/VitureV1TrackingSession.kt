/*
 * Streams orientation poses computed on the Viture glasses to a listener over USB. Construction
 * reads the display profile and starts the pose stream. It then blocks until device timestamps
 * yield a sample period, which is stored in a copy of the model. On failure or timeout it closes
 * the connection and rethrows. The pose callback forwards samples only while publishing is set,
 * and close clears that flag before closing the connection.
 */
package com.nortevo.arglass.driver.viture

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.GlassesDisplayLayout
import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.GlassesOpticalProjection
import com.nortevo.arglass.PoseInputContract
import com.nortevo.arglass.driver.DriverSession
import com.nortevo.arglass.driver.viture.beast.VitureDeviceCadence
import com.nortevo.arglass.driver.viture.raw.VitureV1Connection
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class VitureV1TrackingSession(
    usbManager: UsbManager,
    device: UsbDevice,
    private val model: GlassesModel,
    private val listener: ArGlassesListener
) : DriverSession {
    private val cadence = VitureDeviceCadence()
    /**
     * Released by the first non-null period from the cadence; init waits on it for up to eight
     * seconds.
     */
    private val ready = CountDownLatch(1)

    override val reportDisplayVsyncSource: String? = null

    override fun queryDisplayProfile() = connection.queryDisplayProfile()

    override fun setDisplayProfile(profile: GlassesDisplayProfile) = connection.setDisplayProfile(profile)

    /**
     * Gives nominal optics only when the current layout is MONO_2D; no profile or any other layout
     * returns null, and a model without a USB product id throws.
     */
    override fun queryCenterProjection(): GlassesOpticalProjection? {
        val profile = queryDisplayProfile()?.takeIf {
            it.layout == GlassesDisplayLayout.MONO_2D
        } ?: return null
        return VitureOptics.nominal(
            requireNotNull(model.usbProductId),
            profile.width,
            profile.height
        )
    }

    /**
     * Empty until init assigns the phone tracking profile, then holds just that profile.
     */
    override val singleBufferDisplayProfiles get() = listOfNotNull(phoneTrackingDisplayProfile)

    override var phoneTrackingDisplayProfile: GlassesDisplayProfile? = null
        private set

    @Volatile override var resolvedModel: GlassesModel? = null
        private set

    /**
     * Drops samples that arrive before init enables publishing and after close.
     */
    @Volatile private var publishing = false

    /**
     * Declared before the init block, so it is constructed by the time init uses it; the error
     * callback only reports a status message.
     */
    private val connection = VitureV1Connection(
        usbManager,
        device,
        { _, _ -> },
        { throwable -> listener.onStatus("${model.displayName} POSE stopped: ${throwable.message}") }
    ) { pose, packet ->
        if (publishing) {
            val sample = ViturePoseInput.fromSdkEuler(
                pose.deviceTimestampNanos,
                pose.rollPitchYawDegrees,
                System.nanoTime(),
                requireNotNull(packet.reportBytes)
            )
            if (sample != null) {
                // Until the cadence is stable, derive the pose period from device timestamps.
                if (ready.count != 0L) {
                    // The cast throws unless the model's tracking contract is a PoseInputContract.
                    cadence.observe(sample.deviceTimestampNanos)?.let { period ->
                        resolvedModel = model.copy(
                            trackingInputContract = (model.trackingInputContract as PoseInputContract).copy(
                                nominalSamplePeriodNanos = period
                            )
                        )
                        ready.countDown()
                    }
                }
                listener.onDevicePose(sample)
            }
        }
    }

    init {
        try {
            // Falls back to VitureDisplayModes.default2d when the query returns null or a layout
            // other than MONO_2D.
            phoneTrackingDisplayProfile = connection.queryDisplayProfile()
                ?.takeIf { it.layout == GlassesDisplayLayout.MONO_2D }
                ?: VitureDisplayModes.default2d
            connection.startPose(2)
            publishing = true
            // check throws IllegalStateException on timeout, which the catch below handles.
            check(ready.await(8, TimeUnit.SECONDS)) {
                "${model.displayName}: no stable device-clock IMU cadence"
            }
            listener.onStatus(
                "${model.displayName}: device POSE; host EKF bypassed; double buffer only; measured period=${cadence.periodNanos}ns"
            )
        } catch (error: Throwable) {
            // Stops publishing and releases the connection before the error propagates.
            close()
            throw error
        }
    }

    override fun close() {
        publishing = false
        connection.close()
    }
}
