/*
 * Provides software-only AR glasses whose motion data comes from a caller-supplied IMU source
 * instead of hardware. `attach` registers one `Attachment` per connection id in the `attachments`
 * map and returns a handle that detaches it. `discover` and `openSoftware` read that map, and
 * `openSoftware` hands out at most one `Session` per attachment at a time. A session publishes a
 * calibration snapshot to the listener. Unless it is display-mode only, it then samples the source
 * on its own worker thread and delivers validated copies of each sample through the caller's
 * executor.
 */
package com.nortevo.arglass.driver.simulated

import android.util.Log
import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.ConnectedGlasses
import com.nortevo.arglass.GlassesCapability
import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.GlassesEndpoint
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.GlassesOpticalProjection
import com.nortevo.arglass.ImuInputContract
import com.nortevo.arglass.ImuTrackingSupport
import com.nortevo.arglass.SessionFeature
import com.nortevo.arglass.SimulatedGlassesConfiguration
import com.nortevo.arglass.SimulatedImuSource
import com.nortevo.arglass.driver.DriverSession
import com.nortevo.arglass.driver.GlassesDriver
import com.nortevo.arglass.driver.GlassesDriverRegistry
import java.io.Closeable
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object SimulatedGlassesDriver : GlassesDriver {
    override val id = "simulated"

    /**
     * One attached simulated device, guarded by its own monitor. Its `session` field names the
     * single current owner, and its `detached` flag blocks any new owner once the attachment has
     * been closed.
     */
    private class Attachment(
        val endpoint: GlassesEndpoint.Software,
        val configuration: SimulatedGlassesConfiguration,
        val source: SimulatedImuSource,
    ) : Closeable {
        /**
         * The advertised model comes from the configuration snapshot made in `attach`.
         * `DEVICE_COOPERATIVE_TRACKING` is added only when the configuration enables cooperation.
         */
        val glasses = ConnectedGlasses(
            endpoint = endpoint,
            model = GlassesModel(
                id = "simulated",
                manufacturer = "Software",
                displayName = configuration.name,
                usbVendorId = null,
                usbProductId = null,
                capabilities = buildSet {
                    add(GlassesCapability.IMU)
                    add(GlassesCapability.DISPLAY_MODE)
                    if (configuration.supportsDeviceCooperation) {
                        add(GlassesCapability.DEVICE_COOPERATIVE_TRACKING)
                    }
                },
                driverId = id,
                supportedDisplayProfiles = configuration.displayProfiles,
                imuTrackingSupport = ImuTrackingSupport(
                    axisCount = configuration.axisCount,
                    calibrationState = configuration.calibration.state,
                ),
                trackingInputContract = ImuInputContract(
                    nominalSamplePeriodNanos = configuration.samplePeriodNanos,
                ),
            ),
        )
        private var profile = configuration.initialProfile
        private var session: Session? = null
        private var detached = false

        /**
         * `session` is set before `start` runs. If `start` throws, `close` can then release this
         * exact session through `release`'s identity check, leaving the attachment free to open
         * again before the error is rethrown.
         */
        fun open(feature: SessionFeature, executor: Executor, listener: ArGlassesListener): Session =
            synchronized(this) {
                check(!detached) { "Software glasses disconnected" }
                check(session == null) { "Software glasses already have an owner" }
                Session(this, feature, executor, listener).also { created ->
                    session = created
                    try {
                        created.start()
                    } catch (error: Throwable) {
                        created.close()
                        throw error
                    }
                }
            }

        /**
         * The identity check keeps a stale session's late `close` from clearing a newer owner.
         */
        fun release(owner: Session) = synchronized(this) {
            if (session === owner) session = null
        }

        fun readProfile(): GlassesDisplayProfile = synchronized(this) { profile }

        /**
         * Throws `IllegalStateException` after detach and `IllegalArgumentException` for a profile
         * that is not in the configured list. Otherwise it always returns `true`.
         */
        fun writeProfile(value: GlassesDisplayProfile): Boolean = synchronized(this) {
            check(!detached)
            require(value in configuration.displayProfiles)
            profile = value
            true
        }

        /**
         * The session is closed outside the monitor because `Session.close` may wait up to three
         * seconds for its worker. Holding the lock during that wait would stall profile reads and
         * writes.
         */
        override fun close() {
            val active = synchronized(this) {
                detached = true
                session
            }
            active?.close()
        }
    }

    private class Session(
        val attachment: Attachment,
        val feature: SessionFeature,
        val executor: Executor,
        val listener: ArGlassesListener,
    ) : DriverSession {
        private val closed = AtomicBoolean(false)
        /**
         * A single-thread scheduler runs ticks one after another, so `index` needs no locking.
         */
        private val worker = Executors.newSingleThreadScheduledExecutor { command ->
            Thread(command, "simulated-glasses-imu")
        }
        /**
         * Records the worker thread so `close` can tell when it is being called from that thread.
         * Waiting there for the worker to end would wait on itself.
         */
        @Volatile
        private var receiverThread: Thread? = null
        private var index = 0L

        /**
         * Calibration is always published first. `DISPLAY_MODE` sessions stop at that point and
         * never sample the IMU.
         */
        fun start() {
            publish { listener.onImuCalibration(attachment.configuration.calibration.snapshot()) }
            if (feature == SessionFeature.DISPLAY_MODE) return
            val period = attachment.configuration.samplePeriodNanos
            // Runs at a fixed rate with no initial delay. For example, with a period of 10,000,000
            // ns, tick 3 reports an elapsed time of 30,000,000 ns. If that product overflows,
            // `multiplyExact` throws and the catch below ends sampling.
            worker.scheduleAtFixedRate({
                receiverThread = Thread.currentThread()
                if (closed.get()) return@scheduleAtFixedRate
                try {
                    val elapsed = Math.multiplyExact(index, period)
                    val sample = attachment.source.sample(index, elapsed, System.nanoTime())
                    // The index advances before validation, so a rejected sample still uses up its
                    // slot.
                    ++index
                    // Acceleration and angular velocity must each have three axes. A magnetic
                    // field must also have three values and is allowed only when `axisCount` is 9.
                    // Any violation throws and is handled below.
                    require(sample.accelerationMetersPerSecondSquared.size == 3)
                    require(sample.angularVelocityRadiansPerSecond.size == 3)
                    require(sample.magneticField == null || sample.magneticField.size == 3)
                    require(attachment.configuration.axisCount == 9 || sample.magneticField == null)
                    // Copy the arrays so the source cannot mutate a sample after it was published.
                    val copy = sample.copy(
                        accelerationMetersPerSecondSquared = sample.accelerationMetersPerSecondSquared.clone(),
                        angularVelocityRadiansPerSecond = sample.angularVelocityRadiansPerSecond.clone(),
                        magneticField = sample.magneticField?.clone(),
                        rawReport = sample.rawReport?.clone(),
                    )
                    publish { listener.onImuSample(copy) }
                } catch (error: Exception) {
                    // Any failure from the source or from validation is logged and reported once
                    // as a status. After that the worker is shut down, so no further samples
                    // arrive, but the session stays owned until it is closed.
                    Log.e("SimulatedGlasses", "IMU source failed", error)
                    try {
                        publish { listener.onStatus("Simulated IMU source failed: ${error.message}") }
                    } finally {
                        // Shutdown sits in `finally` so sampling stops even if posting the status
                        // throws.
                        worker.shutdown()
                    }
                }
            }, 0, period, TimeUnit.NANOSECONDS)
        }

        /**
         * `closed` is checked both before posting and when the block runs, so callbacks queued
         * before `close` are dropped.
         */
        private fun publish(block: () -> Unit) {
            if (closed.get()) return
            executor.execute { if (!closed.get()) block() }
        }

        override fun setDisplayProfile(profile: GlassesDisplayProfile): Boolean {
            check(!closed.get())
            return attachment.writeProfile(profile)
        }

        /**
         * The profile belongs to the attachment, not the session, so it persists across sessions.
         * It can still be read after this session is closed.
         */
        override fun queryDisplayProfile(): GlassesDisplayProfile = attachment.readProfile()
        override fun queryCenterProjection(): GlassesOpticalProjection = attachment.configuration.projection

        /**
         * `compareAndSet` makes repeated calls no-ops. If the worker does not stop within three
         * seconds, the `check` throws before `release`. The attachment then keeps this session as
         * its owner, and later `open` calls fail.
         */
        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            worker.shutdownNow()
            if (Thread.currentThread() != receiverThread) {
                check(worker.awaitTermination(3, TimeUnit.SECONDS)) {
                    "Simulated IMU worker did not stop; ownership retained"
                }
            }
            attachment.release(this)
        }
    }

    /**
     * Returns a snapshot in attach order, because the map is a linked map.
     */
    override fun discover(): List<ConnectedGlasses> =
        synchronized(attachments) { attachments.values.map(Attachment::glasses) }

    override fun openSoftware(
        glasses: ConnectedGlasses,
        feature: SessionFeature,
        executor: Executor,
        listener: ArGlassesListener,
    ): DriverSession {
        // Simulated samples are already in SI units, so raw vendor capture is refused.
        require(feature != SessionFeature.VENDOR_RAW_CAPTURE) { "Simulated glasses provide SI input, not vendor RAW" }
        val attachment = synchronized(attachments) { attachments[glasses.connectionId] }
            ?: throw IllegalArgumentException("Software glasses disconnected")
        // A handle that no longer compares equal to the current attachment's glasses is refused,
        // for example after the same connection id has been attached again with different
        // settings.
        require(glasses == attachment.glasses) { "Software glasses identity changed" }
        return attachment.open(feature, executor, listener)
    }

    fun attach(
        endpoint: GlassesEndpoint.Software,
        configuration: SimulatedGlassesConfiguration,
        source: SimulatedImuSource,
    ): Closeable {
        // Snapshot the mutable parts so later changes by the caller don't affect the attached glasses.
        val initialCalibration = configuration.calibration.snapshot()
        // `toList` copies the refresh-rate lists so that later changes by the caller cannot reach
        // the stored profiles.
        val initialProfile = configuration.initialProfile.copy(advertisedRefreshRatesHz = configuration.initialProfile.advertisedRefreshRatesHz.toList())
        val profiles = configuration.displayProfiles.map { profile ->
            profile.copy(advertisedRefreshRatesHz = profile.advertisedRefreshRatesHz.toList())
        }
        val immutableConfiguration = configuration.copy(
            calibration = initialCalibration,
            initialProfile = initialProfile,
            displayProfiles = profiles,
        )
        val attachment = Attachment(endpoint, immutableConfiguration, source)
        // Attaching an existing connection id replaces the old attachment. The old one is closed
        // outside the map lock, and the registry is notified even if that close throws.
        val previous = synchronized(attachments) { attachments.put(endpoint.connectionId, attachment) }
        try {
            previous?.close()
        } finally {
            GlassesDriverRegistry.connectionsChanged()
        }
        // The handle removes the entry only while it still maps to this exact attachment. Calling
        // it after a re-attach, or a second time, does nothing.
        return Closeable {
            val removed = synchronized(attachments) {
                if (attachments[endpoint.connectionId] === attachment) attachments.remove(endpoint.connectionId) else null
            }
            if (removed != null) {
                try {
                    removed.close()
                } finally {
                    GlassesDriverRegistry.connectionsChanged()
                }
            }
        }
    }

    /**
     * Maps connection ids to attached devices and is locked by every reader and writer in this
     * object.
     */
    private val attachments = linkedMapOf<String, Attachment>()
}
