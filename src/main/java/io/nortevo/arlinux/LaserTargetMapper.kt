/*
 * Turns gyroscope angular velocity into a pointer position that is reported as normalized x and y
 * coordinates through onTargetChanged. Each sensor event in updateFromGyroscope moves a target
 * point in a pixel space 1080 high, adds a short prediction from recent velocities and clamps it.
 * A Choreographer frame loop then eases the displayed current point toward the target. start must
 * be called before samples have any effect, and stop, setTarget and the resets share the same
 * motion state, which each clears.
 */
package io.nortevo.arlinux

import android.graphics.Point
import android.view.Choreographer
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

/** Map IMU angular velocity to normalized output coordinates. */
class LaserTargetMapper(
    private val outputSize: () -> Point,
    private val onTargetChanged: (Float, Float) -> Unit,
    private val onStatusChanged: (String) -> Unit,
) {
    /**
     * Choreographer.getInstance needs a thread with a Looper, so the mapper must be built on such
     * a thread, and frame callbacks run there.
     */
    private val choreographer = Choreographer.getInstance()
    private val interpolationFrame = Choreographer.FrameCallback { runInterpolationFrame() }

    /**
     * Width of the pixel space, derived from the output aspect in start, so a pixel of movement
     * covers the same distance on both axes.
     */
    private var referenceWidth = REFERENCE_WIDTH_PIXELS
    /**
     * The current point is what gets emitted, and the frame loop moves it toward the target point.
     */
    private var currentX = CENTER_X_PIXELS
    private var currentY = CENTER_Y_PIXELS
    private var targetX = CENTER_X_PIXELS
    private var targetY = CENTER_Y_PIXELS
    /**
     * Counts the sensor events still to discard after a reset; each discarded event only records
     * its timestamp.
     */
    private var samplesToDrop = 0
    /**
     * A null value means the next event only records its timestamp and moves nothing.
     */
    private var lastTimestampNanos: Long? = null
    private var running = false
    private var interpolationActive = false

    /**
     * Ring buffers of per-step velocities, with the write index and fill count below; the newest
     * sample sits just before velocityHistoryNextIndex.
     */
    private val velocityHistoryX = FloatArray(VELOCITY_HISTORY_SIZE)
    private val velocityHistoryY = FloatArray(VELOCITY_HISTORY_SIZE)
    private var velocityHistoryNextIndex = 0
    private var velocityHistoryCount = 0
    /**
     * Speed in pixels per 20 ms step; it selects the prediction strength and the interpolation
     * speed.
     */
    private var currentSpeed = 0f
    private var lastSpeedUpdateTimeMs = 0L

    var currentTargetX: Float = CENTER_X_NORMALIZED
        private set
    var currentTargetY: Float = CENTER_Y_NORMALIZED
        private set

    fun start() {
        running = true
        val size = outputSize()
        // For example, an output of 2400 by 1080 gives a width of 2400, and 1080 by 2400 gives
        // 486; coerceAtLeast(1) avoids division by zero.
        referenceWidth = size.x.coerceAtLeast(1) * REFERENCE_HEIGHT_PIXELS / size.y.coerceAtLeast(1)
        resetPointerToCenter()
    }

    /**
     * Clearing running first makes any frame callback that still fires end the loop without moving
     * the pointer.
     */
    fun stop() {
        running = false
        stopInterpolation()
        resetMotionState()
    }

    fun resetCalibration() {
        resetPointerToCenter()
        onStatusChanged("激光靶点已复位")
    }

    /** Moves the pointer directly to a normalized output target. */
    fun setTarget(normalizedX: Float, normalizedY: Float) {
        // Like resetMotionState, but it places both points at the given position instead of the
        // center, and it works even when not running.
        stopInterpolation()
        currentX = normalizedX.coerceIn(0f, 1f) * referenceWidth
        currentY = normalizedY.coerceIn(0f, 1f) * REFERENCE_HEIGHT_PIXELS
        targetX = currentX
        targetY = currentY
        samplesToDrop = STARTUP_SAMPLE_DROP_COUNT
        lastTimestampNanos = null
        currentSpeed = 0f
        lastSpeedUpdateTimeMs = 0
        resetPrediction()
        emitCurrentTarget()
    }

    /**
     * A sample whose timestamp is not later than the previous one is ignored. A gap above 250 ms
     * clears the prediction and the speed without moving the pointer.
     */
    fun updateFromGyroscope(gx: Float, gy: Float, gz: Float, timestampNanos: Long) {
        if (!running) return
        if (samplesToDrop > 0) {
            samplesToDrop -= 1
            lastTimestampNanos = timestampNanos
            return
        }

        val previousTimestamp = lastTimestampNanos
        lastTimestampNanos = timestampNanos
        // With two dropped samples after a reset, the third event is the first one integrated,
        // measured against the second event's timestamp.
        if (previousTimestamp == null || timestampNanos <= previousTimestamp) return
        if (timestampNanos - previousTimestamp > STALE_SAMPLE_RESET_NANOS) {
            // A large gap between sensor events is not integrated; motion state is reset instead.
            resetPrediction()
            currentSpeed = 0f
            return
        }

        // Deltas are scaled to the real interval, so a 10 ms interval gives timestepScale 0.5 and
        // half of the 20 ms movement.
        val dtSeconds = (timestampNanos - previousTimestamp) / 1_000_000_000f
        val timestepScale = dtSeconds / REFERENCE_TIMESTEP_SECONDS
        // Phone z rotation maps to normalized x; phone x rotation maps to normalized y.
        val deltaX = gyroscopeAxisToPixelDelta(applyDeadZone(gz)) * timestepScale
        val deltaY = gyroscopeAxisToPixelDelta(applyDeadZone(gx)) * timestepScale
        // Both axes are inside the dead zone, so the speed drops to zero, and the frame loop
        // restarts only if a gap above 0.5 px remains.
        if (deltaX == 0f && deltaY == 0f) {
            updateCurrentSpeed(0f, 0f, timestampNanos)
            if (!interpolationActive && hasPendingInterpolation()) {
                startInterpolation()
            }
            return
        }

        targetX += deltaX
        targetY += deltaY
        // Dividing by timestepScale stores velocities per 20 ms step, so samples stay comparable
        // when event intervals vary.
        val fixedStepVelocityX = deltaX / timestepScale
        val fixedStepVelocityY = deltaY / timestepScale
        addVelocitySample(fixedStepVelocityX, fixedStepVelocityY)
        // The prediction runs before updateCurrentSpeed, so it uses the speed from an earlier
        // event.
        applyPrediction(timestepScale)
        clampTarget()
        updateCurrentSpeed(fixedStepVelocityX, fixedStepVelocityY, timestampNanos)
        startInterpolation()
    }

    private fun resetPointerToCenter() {
        stopInterpolation()
        resetMotionState()
        emitCurrentTarget()
    }

    /**
     * Unlike resetPointerToCenter, this emits nothing, so stop leaves listeners with the last
     * emitted position.
     */
    private fun resetMotionState() {
        currentX = referenceWidth * 0.5f
        currentY = CENTER_Y_PIXELS
        targetX = currentX
        targetY = currentY
        samplesToDrop = STARTUP_SAMPLE_DROP_COUNT
        lastTimestampNanos = null
        currentSpeed = 0f
        lastSpeedUpdateTimeMs = 0
        resetPrediction()
    }

    private fun resetPrediction() {
        velocityHistoryX.fill(0f)
        velocityHistoryY.fill(0f)
        velocityHistoryNextIndex = 0
        velocityHistoryCount = 0
    }

    private fun applyDeadZone(value: Float): Float {
        // Axis rates whose magnitude is below about 0.052 rad/s become zero.
        return if (abs(value) < GYROSCOPE_DEAD_ZONE_RADIANS) 0f else value
    }

    /**
     * For example, 0.5 rad/s is about 28.65 degrees per second, times 0.02 and 36 gives about 20.6
     * px, negated to -20.6 per 20 ms step.
     */
    private fun gyroscopeAxisToPixelDelta(value: Float): Float {
        if (value == 0f) return 0f
        // The axis direction is flipped before scaling to pixels.
        return -Math.toDegrees(value.toDouble()).toFloat() * REFERENCE_TIMESTEP_SECONDS * POINTER_GAIN
    }

    private fun addVelocitySample(velocityX: Float, velocityY: Float) {
        velocityHistoryX[velocityHistoryNextIndex] = velocityX
        velocityHistoryY[velocityHistoryNextIndex] = velocityY
        // Once all five slots are full, the oldest sample is overwritten and the count stays at
        // five.
        velocityHistoryNextIndex = (velocityHistoryNextIndex + 1) % VELOCITY_HISTORY_SIZE
        if (velocityHistoryCount < VELOCITY_HISTORY_SIZE) velocityHistoryCount += 1
    }

    private fun applyPrediction(timestepScale: Float) {
        // Prediction starts only from the third stored sample and only above 5 px per step.
        if (velocityHistoryCount <= MIN_VELOCITY_SAMPLES_FOR_PREDICTION) return
        if (currentSpeed <= MIN_SPEED_FOR_PREDICTION_PIXELS) return

        val samplesToAverage = min(PREDICTION_AVERAGE_SAMPLE_COUNT, velocityHistoryCount)
        var averageX = 0f
        var averageY = 0f
        for (index in 0 until samplesToAverage) {
            // Walks backwards from the newest sample; with next index 0, index 0 maps to slot 4.
            val historyIndex = (velocityHistoryNextIndex - 1 - index + VELOCITY_HISTORY_SIZE) % VELOCITY_HISTORY_SIZE
            averageX += velocityHistoryX[historyIndex]
            averageY += velocityHistoryY[historyIndex]
        }
        // For example, an average of 20 px per step at speed 20 uses strength 0.5, giving 20 ×
        // 0.72727275 × 0.5 ≈ 7.27 px, well under the cap of 40.
        val predictionStrength = if (currentSpeed > FAST_MOVEMENT_PREDICTION_THRESHOLD_PIXELS) {
            FAST_MOVEMENT_PREDICTION_STRENGTH
        } else {
            PREDICTION_STRENGTH
        }
        var predictedX = averageX / samplesToAverage * PREDICTION_TIME_RATIO * predictionStrength
        var predictedY = averageY / samplesToAverage * PREDICTION_TIME_RATIO * predictionStrength

        // The projected offset must not exceed twice the measured pixel speed.
        val predictedMagnitude = sqrt(predictedX * predictedX + predictedY * predictedY)
        val maxPredictionMagnitude = currentSpeed * MAX_PREDICTION_SPEED_MULTIPLIER
        if (predictedMagnitude > maxPredictionMagnitude && predictedMagnitude > 0f) {
            val scale = maxPredictionMagnitude / predictedMagnitude
            predictedX *= scale
            predictedY *= scale
        }

        // The prediction accumulates into the target and is clamped afterwards by clampTarget.
        targetX += predictedX * timestepScale
        targetY += predictedY * timestepScale
    }

    private fun updateCurrentSpeed(velocityX: Float, velocityY: Float, timestampNanos: Long) {
        // The speed is throttled by sensor time, so events under 4 ms after the last update keep
        // the old speed; for example, with the last update at 100 ms, an event at 102 ms is
        // skipped.
        val nowMillis = if (timestampNanos > 0) timestampNanos / NANOS_PER_MILLI else 0
        // The first update after a reset, or a zero timestamp, always refreshes the speed.
        if (
            lastSpeedUpdateTimeMs != 0L &&
            nowMillis != 0L &&
            nowMillis - lastSpeedUpdateTimeMs < SPEED_UPDATE_INTERVAL_MS
        ) {
            return
        }
        currentSpeed = sqrt(velocityX * velocityX + velocityY * velocityY)
        lastSpeedUpdateTimeMs = nowMillis
    }

    private fun startInterpolation() {
        // The flag keeps more than one frame callback from being posted at a time.
        if (interpolationActive) return
        interpolationActive = true
        choreographer.postFrameCallback(interpolationFrame)
    }

    private fun stopInterpolation() {
        interpolationActive = false
        choreographer.removeFrameCallback(interpolationFrame)
    }

    private fun runInterpolationFrame() {
        if (!running) {
            interpolationActive = false
            return
        }

        // Each frame closes 90% of the gap, or 95% above 10 px per step; for example, a 10 px gap
        // becomes 1 px, then 0.1 px, which is inside the 0.5 px deadzone and snaps.
        val deltaX = targetX - currentX
        val deltaY = targetY - currentY
        // Fast movement uses a slightly smaller deadzone and a higher catch-up factor.
        val movementDeadzone = if (currentSpeed > SPEED_THRESHOLD_FAST_PIXELS) {
            FAST_INTERPOLATION_THRESHOLD_PIXELS
        } else {
            INTERPOLATION_THRESHOLD_PIXELS
        }
        val interpolationFactor = if (currentSpeed > SPEED_THRESHOLD_FAST_PIXELS) {
            FAST_INTERPOLATION_FACTOR
        } else {
            INTERPOLATION_FACTOR
        }
        if (deltaX * deltaX + deltaY * deltaY > movementDeadzone * movementDeadzone) {
            currentX += deltaX * interpolationFactor
            currentY += deltaY * interpolationFactor
            clampCurrent()
            emitCurrentTarget()
            // The callback reposts itself each frame until the gap falls inside the deadzone.
            choreographer.postFrameCallback(interpolationFrame)
        } else {
            // Snapping ends the loop with the current point exactly on the target and a final
            // emit.
            currentX = targetX
            currentY = targetY
            clampCurrent()
            emitCurrentTarget()
            interpolationActive = false
        }
    }

    /**
     * This always uses the slow deadzone, so a gap between 0.3 and 0.5 px left by fast movement
     * does not restart the loop.
     */
    private fun hasPendingInterpolation(): Boolean {
        val deltaX = targetX - currentX
        val deltaY = targetY - currentY
        return deltaX * deltaX + deltaY * deltaY > INTERPOLATION_THRESHOLD_PIXELS * INTERPOLATION_THRESHOLD_PIXELS
    }

    private fun clampTarget() {
        targetX = targetX.coerceIn(0f, referenceWidth)
        targetY = targetY.coerceIn(0f, REFERENCE_HEIGHT_PIXELS)
    }

    private fun clampCurrent() {
        currentX = currentX.coerceIn(0f, referenceWidth)
        currentY = currentY.coerceIn(0f, REFERENCE_HEIGHT_PIXELS)
    }

    /**
     * X is divided by referenceWidth and y by 1080, so both outputs lie in 0 to 1 whatever the
     * aspect.
     */
    private fun emitCurrentTarget() {
        currentTargetX = (currentX / referenceWidth).coerceIn(0f, 1f)
        currentTargetY = (currentY / REFERENCE_HEIGHT_PIXELS).coerceIn(0f, 1f)
        onTargetChanged(currentTargetX, currentTargetY)
    }

    private companion object {
        const val REFERENCE_WIDTH_PIXELS = 1920f
        const val REFERENCE_HEIGHT_PIXELS = 1080f
        const val CENTER_X_NORMALIZED = 0.5f
        const val CENTER_Y_NORMALIZED = 0.5f
        const val CENTER_X_PIXELS = REFERENCE_WIDTH_PIXELS * CENTER_X_NORMALIZED
        const val CENTER_Y_PIXELS = REFERENCE_HEIGHT_PIXELS * CENTER_Y_NORMALIZED

        /** 3 degrees expressed in radians. */
        val GYROSCOPE_DEAD_ZONE_RADIANS = Math.toRadians(3.0).toFloat()
        /** Number of gyroscope samples ignored after a reset. */
        const val STARTUP_SAMPLE_DROP_COUNT = 2
        /**
         * Every velocity in this class is measured in pixels per step of this length.
         */
        const val REFERENCE_TIMESTEP_SECONDS = 0.02f
        const val POINTER_GAIN = 36f
        const val NANOS_PER_MILLI = 1_000_000L
        const val VELOCITY_HISTORY_SIZE = 5
        /** Average up to three latest samples. */
        const val PREDICTION_AVERAGE_SAMPLE_COUNT = 3
        const val MIN_VELOCITY_SAMPLES_FOR_PREDICTION = 2
        const val MIN_SPEED_FOR_PREDICTION_PIXELS = 5f
        const val MAX_PREDICTION_SPEED_MULTIPLIER = 2f
        val PREDICTION_TIME_RATIO = 0.72727275f
        const val FAST_MOVEMENT_PREDICTION_THRESHOLD_PIXELS = 12f
        const val PREDICTION_STRENGTH = 0.35f
        const val FAST_MOVEMENT_PREDICTION_STRENGTH = 0.5f
        /**
         * Measured in sensor timestamp milliseconds, not wall-clock time.
         */
        const val SPEED_UPDATE_INTERVAL_MS = 4L
        /**
         * Compared against currentSpeed, so it uses the same pixels-per-step unit.
         */
        const val SPEED_THRESHOLD_FAST_PIXELS = 10f
        const val INTERPOLATION_THRESHOLD_PIXELS = 0.5f
        const val FAST_INTERPOLATION_THRESHOLD_PIXELS = INTERPOLATION_THRESHOLD_PIXELS * 0.6f
        const val INTERPOLATION_FACTOR = 0.9f
        const val FAST_INTERPOLATION_FACTOR = 0.95f
        const val INTERPOLATION_INTERVAL_MS = 11L
        /** A 250 ms gap between sensor events resets the motion prediction. */
        const val STALE_SAMPLE_RESET_NANOS = 250_000_000L
    }
}
