/*
 * Turns gyroscope rate samples into a smoothed pointer position on a fixed 1920 by 1080 pixel grid
 * and reports it through onTargetChanged as fractions from 0 to 1. Each accepted sample moves a
 * target point and may push it further along the recent average motion. When movement is fast the
 * drawn point snaps to the target; otherwise a main-looper Handler glides the drawn point toward
 * it in 11 ms steps. Samples have no effect until start is called. stop and the reset calls return
 * both points to the centre and clear the speed, timestamp and history state that the sample path
 * shares with the glide loop.
 */
package com.nortevo.arctrl

import android.os.Handler
import android.os.Looper
import kotlin.math.abs
import kotlin.math.sqrt

class LaserTargetMapper(
    private val onTargetChanged: (Float, Float) -> Unit,
    private val onStatusChanged: (String) -> Unit,
) {
    /**
     * Checked by updateFromGyroscope and by every glide frame; while it is false, samples are
     * ignored and a queued frame ends the glide.
     */
    private var running: Boolean = false
    /**
     * Multiplies each sample's pixel delta; the setter rejects zero, negative, NaN and infinite
     * values with IllegalArgumentException.
     */
    var movementScale: Float = 1.0f
        set(value) {
            require(value.isFinite() && value > 0.0f) { "Invalid pointer movement scale" }
            field = value
        }

    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val interpolationRunnable: Runnable = Runnable { runInterpolationFrame() }

    /**
     * Drawn position in reference pixels; it trails targetX/targetY while a glide runs and is the
     * only point reported to listeners.
     */
    private var currentX: Float = CENTER_X_PIXELS
    private var currentY: Float = CENTER_Y_PIXELS
    private var targetX: Float = CENTER_X_PIXELS
    private var targetY: Float = CENTER_Y_PIXELS

    private var lastTimestampNanos: Long? = null
    /**
     * Number of upcoming samples that only record their timestamp and are otherwise discarded; it
     * is set to 2 after every reset or setTarget.
     */
    private var samplesToDrop: Int = 0
    private var interpolationActive: Boolean = false

    /**
     * Length of a sample's pixel delta, refreshed at most once per 4 ms; it picks the glide speed,
     * the prediction strength and the direct-jump path.
     */
    private var currentSpeed: Float = 0.0f
    private var lastSpeedUpdateTimeMs: Long = 0L

    /**
     * Ring buffers of the last five per-sample pixel deltas; velocityHistoryNextIndex is the next
     * slot to write and velocityHistoryCount stops growing at five.
     */
    private val velocityHistoryX: FloatArray = FloatArray(VELOCITY_HISTORY_SIZE)
    private val velocityHistoryY: FloatArray = FloatArray(VELOCITY_HISTORY_SIZE)
    private var velocityHistoryNextIndex: Int = 0
    private var velocityHistoryCount: Int = 0

    var currentTargetX: Float = CENTER_X_NORMALIZED
        private set
    var currentTargetY: Float = CENTER_Y_NORMALIZED
        private set

    fun start() {
        running = true
        resetPointerToCenter()
    }

    fun stop() {
        running = false
        stopInterpolation()
        resetMotionState()
    }

    fun resetCalibration() {
        resetPointerToCenter()
        onStatusChanged("飞鼠光标已复位")
    }

    /**
     * Places both points at once so no glide follows, and restarts the sample drop and gap
     * tracking. Inputs outside 0 to 1 are clamped, e.g. (1.3, -0.2) becomes (1920, 0) pixels.
     */
    fun setTarget(normalizedX: Float, normalizedY: Float) {
        stopInterpolation()

        currentX = normalizedX.coerceIn(0.0f, 1.0f) * REFERENCE_WIDTH_PIXELS
        currentY = normalizedY.coerceIn(0.0f, 1.0f) * REFERENCE_HEIGHT_PIXELS
        targetX = currentX
        targetY = currentY

        samplesToDrop = STARTUP_SAMPLE_DROP_COUNT
        lastTimestampNanos = null
        currentSpeed = 0.0f
        lastSpeedUpdateTimeMs = 0L
        resetPrediction()
        emitCurrentTarget()
    }

    /**
     * Only gz (horizontal) and gx (vertical) are read, and each call counts as one 0.02 s step
     * whatever the real spacing of timestamps.
     */
    fun updateFromGyroscope(gx: Float, gy: Float, gz: Float, timestampNanos: Long) {
        if (!running) {
            return
        }

        if (samplesToDrop > 0) {
            samplesToDrop -= 1
            lastTimestampNanos = timestampNanos
            return
        }

        val previousTimestampNanos = lastTimestampNanos
        lastTimestampNanos = timestampNanos

        // A gap over 250 ms clears the history and speed so stale velocity cannot drive
        // prediction, and the sample itself is discarded.
        if (previousTimestampNanos != null && (timestampNanos - previousTimestampNanos) > STALE_SAMPLE_RESET_NANOS) {
            resetPrediction()
            currentSpeed = 0.0f
            return
        }

        val movementDeltaX = gyroscopeAxisToPixelDelta(applyDeadZone(gz)) * movementScale
        val movementDeltaY = gyroscopeAxisToPixelDelta(applyDeadZone(gx)) * movementScale

        // A still sample still refreshes the speed to zero and restarts a glide if the drawn point
        // was left more than 0.5 px behind the target.
        if (movementDeltaX == 0.0f && movementDeltaY == 0.0f) {
            updateCurrentSpeed(0.0f, 0.0f, timestampNanos)
            if (!interpolationActive && hasPendingInterpolation()) {
                startInterpolation()
            }
            return
        }

        targetX += movementDeltaX
        targetY += movementDeltaY
        addVelocitySample(movementDeltaX, movementDeltaY)
        // Prediction runs before updateCurrentSpeed, so it is gated and scaled by the speed from
        // the previous refresh, not by this sample.
        applyPrediction()
        clampTarget()
        updateCurrentSpeed(movementDeltaX, movementDeltaY, timestampNanos)

        // Above 15 px per sample the glide is skipped and the drawn point jumps to the target in
        // one report.
        if (currentSpeed > FAST_MOVEMENT_DIRECT_THRESHOLD_PIXELS) {
            stopInterpolation()
            currentX = targetX
            currentY = targetY
            emitCurrentTarget()
            return
        }

        startInterpolation()
    }

    private fun resetPointerToCenter() {
        stopInterpolation()
        resetMotionState()
        emitCurrentTarget()
    }

    private fun resetMotionState() {
        currentX = CENTER_X_PIXELS
        currentY = CENTER_Y_PIXELS
        targetX = CENTER_X_PIXELS
        targetY = CENTER_Y_PIXELS
        samplesToDrop = STARTUP_SAMPLE_DROP_COUNT
        lastTimestampNanos = null
        currentSpeed = 0.0f
        lastSpeedUpdateTimeMs = 0L
        resetPrediction()
    }

    private fun resetPrediction() {
        velocityHistoryX.fill(0.0f)
        velocityHistoryY.fill(0.0f)
        velocityHistoryNextIndex = 0
        velocityHistoryCount = 0
    }

    private fun applyDeadZone(value: Float): Float {
        // The threshold is 3 degrees per second, about 0.052 rad/s; a smaller rate on an axis
        // counts as no motion.
        return if (abs(value) < GYROSCOPE_DEAD_ZONE_RADIANS) 0.0f else value
    }

    /**
     * Converts a rate in rad/s to pixels for one fixed step, with the sign inverted: 0.1 rad/s is
     * about 5.73 deg/s, and times 0.02 s times 36 that gives -4.125 px.
     */
    private fun gyroscopeAxisToPixelDelta(value: Float): Float {
        return if (value == 0.0f) {
            0.0f
        } else {
            -Math.toDegrees(value.toDouble()).toFloat() * FIXED_TIMESTEP_SECONDS * POINTER_GAIN
        }
    }

    private fun addVelocitySample(deltaX: Float, deltaY: Float) {
        velocityHistoryX[velocityHistoryNextIndex] = deltaX
        velocityHistoryY[velocityHistoryNextIndex] = deltaY
        velocityHistoryNextIndex = (velocityHistoryNextIndex + 1) % VELOCITY_HISTORY_SIZE
        if (velocityHistoryCount < VELOCITY_HISTORY_SIZE) {
            velocityHistoryCount += 1
        }
    }

    private fun applyPrediction() {
        // Needs at least three stored samples and a previous speed above 5 px.
        if (velocityHistoryCount <= MIN_VELOCITY_SAMPLES_FOR_PREDICTION || currentSpeed <= MIN_SPEED_FOR_PREDICTION_PIXELS) {
            return
        }

        val averageCount = minOf(PREDICTION_AVERAGE_SAMPLE_COUNT, velocityHistoryCount)
        var sumX = 0.0f
        var sumY = 0.0f

        for (offset in 0 until averageCount) {
            // Walks backwards from the newest entry; adding VELOCITY_HISTORY_SIZE keeps the
            // operand non-negative, so next index 0 with offset 0 reads slot 4.
            val index = (velocityHistoryNextIndex - 1 - offset + VELOCITY_HISTORY_SIZE) % VELOCITY_HISTORY_SIZE
            sumX += velocityHistoryX[index]
            sumY += velocityHistoryY[index]
        }

        val predictionStrength = if (currentSpeed > FAST_MOVEMENT_PREDICTION_THRESHOLD_PIXELS) {
            FAST_MOVEMENT_PREDICTION_STRENGTH
        } else {
            PREDICTION_STRENGTH
        }

        var predictedDeltaX = (sumX / averageCount) * PREDICTION_TIME_RATIO * predictionStrength
        var predictedDeltaY = (sumY / averageCount) * PREDICTION_TIME_RATIO * predictionStrength

        // Caps the extra push at twice the current speed, so a speed of 6 px allows at most 12 px;
        // both axes scale by one ratio, which keeps the direction.
        val predictedMagnitude = sqrt(predictedDeltaX * predictedDeltaX + predictedDeltaY * predictedDeltaY)
        val maxPredictedMagnitude = currentSpeed * MAX_PREDICTION_SPEED_MULTIPLIER
        if (predictedMagnitude > maxPredictedMagnitude && predictedMagnitude > 0.0f) {
            val ratio = maxPredictedMagnitude / predictedMagnitude
            predictedDeltaX *= ratio
            predictedDeltaY *= ratio
        }

        targetX += predictedDeltaX
        targetY += predictedDeltaY
    }

    private fun updateCurrentSpeed(deltaX: Float, deltaY: Float, timestampNanos: Long) {
        // Timestamps of zero or below give 0 ms, which bypasses the 4 ms throttle, so every such
        // call refreshes the speed.
        val currentTimeMs = if (timestampNanos > 0L) timestampNanos / NANOS_PER_MILLI else 0L
        if (
            lastSpeedUpdateTimeMs != 0L &&
            currentTimeMs != 0L &&
            (currentTimeMs - lastSpeedUpdateTimeMs) < SPEED_UPDATE_INTERVAL_MS
        ) {
            return
        }

        currentSpeed = sqrt(deltaX * deltaX + deltaY * deltaY)
        lastSpeedUpdateTimeMs = currentTimeMs
    }

    private fun startInterpolation() {
        if (interpolationActive) {
            return
        }
        interpolationActive = true
        runInterpolationFrame()
    }

    private fun stopInterpolation() {
        interpolationActive = false
        mainHandler.removeCallbacks(interpolationRunnable)
    }

    private fun runInterpolationFrame() {
        if (!running) {
            interpolationActive = false
            return
        }

        val deltaX = targetX - currentX
        val deltaY = targetY - currentY
        // Above 10 px the glide moves 95% of the remaining gap per frame instead of 90% and stops
        // at 0.3 px instead of 0.5 px.
        val threshold = if (currentSpeed > SPEED_THRESHOLD_FAST_PIXELS) {
            FAST_INTERPOLATION_THRESHOLD_PIXELS
        } else {
            INTERPOLATION_THRESHOLD_PIXELS
        }
        val interpolationFactor = if (currentSpeed > SPEED_THRESHOLD_FAST_PIXELS) {
            FAST_INTERPOLATION_FACTOR
        } else {
            INTERPOLATION_FACTOR
        }

        // Each frame closes a fixed share of the gap. At factor 0.9 a 100 px gap leaves 10, then
        // 1, then 0.1 px, and the fourth frame snaps to the target and ends the chain.
        if (deltaX * deltaX + deltaY * deltaY > threshold * threshold) {
            currentX += deltaX * interpolationFactor
            currentY += deltaY * interpolationFactor
            clampCurrent()
            emitCurrentTarget()
            mainHandler.postDelayed(interpolationRunnable, INTERPOLATION_INTERVAL_MS)
            return
        }

        currentX = targetX
        currentY = targetY
        clampCurrent()
        emitCurrentTarget()
        interpolationActive = false
    }

    private fun hasPendingInterpolation(): Boolean {
        val deltaX = targetX - currentX
        val deltaY = targetY - currentY
        return deltaX * deltaX + deltaY * deltaY > INTERPOLATION_THRESHOLD_PIXELS * INTERPOLATION_THRESHOLD_PIXELS
    }

    private fun clampTarget() {
        targetX = targetX.coerceIn(0.0f, REFERENCE_WIDTH_PIXELS)
        targetY = targetY.coerceIn(0.0f, REFERENCE_HEIGHT_PIXELS)
    }

    private fun clampCurrent() {
        currentX = currentX.coerceIn(0.0f, REFERENCE_WIDTH_PIXELS)
        currentY = currentY.coerceIn(0.0f, REFERENCE_HEIGHT_PIXELS)
    }

    private fun emitCurrentTarget() {
        currentTargetX = (currentX / REFERENCE_WIDTH_PIXELS).coerceIn(0.0f, 1.0f)
        currentTargetY = (currentY / REFERENCE_HEIGHT_PIXELS).coerceIn(0.0f, 1.0f)
        onTargetChanged(currentTargetX, currentTargetY)
    }

    private companion object {
        private const val FIXED_TIMESTEP_SECONDS: Float = 0.02f
        private const val REFERENCE_WIDTH_PIXELS: Float = 1920.0f
        private const val REFERENCE_HEIGHT_PIXELS: Float = 1080.0f
        private const val CENTER_X_PIXELS: Float = REFERENCE_WIDTH_PIXELS / 2.0f
        private const val CENTER_Y_PIXELS: Float = REFERENCE_HEIGHT_PIXELS / 2.0f
        private const val CENTER_X_NORMALIZED: Float = 0.5f
        private const val CENTER_Y_NORMALIZED: Float = 0.5f
        private val GYROSCOPE_DEAD_ZONE_RADIANS: Float = Math.toRadians(3.0).toFloat()
        private const val POINTER_GAIN: Float = 36.0f
        private const val PREDICTION_AVERAGE_SAMPLE_COUNT: Int = 3
        private const val PREDICTION_STRENGTH: Float = 0.35f
        private const val MIN_SPEED_FOR_PREDICTION_PIXELS: Float = 5.0f
        private const val MIN_VELOCITY_SAMPLES_FOR_PREDICTION: Int = 2
        private val PREDICTION_TIME_RATIO: Float = 0.72727275f
        private const val SPEED_THRESHOLD_FAST_PIXELS: Float = 10.0f
        private const val FAST_MOVEMENT_DIRECT_THRESHOLD_PIXELS: Float = 15.0f
        private const val FAST_MOVEMENT_PREDICTION_THRESHOLD_PIXELS: Float = 12.0f
        private const val FAST_MOVEMENT_PREDICTION_STRENGTH: Float = 0.5f
        private const val MAX_PREDICTION_SPEED_MULTIPLIER: Float = 2.0f
        private const val SPEED_UPDATE_INTERVAL_MS: Long = 4
        private const val STARTUP_SAMPLE_DROP_COUNT: Int = 2
        private const val STALE_SAMPLE_RESET_NANOS: Long = 250_000_000L
        private const val VELOCITY_HISTORY_SIZE: Int = 5
        private const val INTERPOLATION_THRESHOLD_PIXELS: Float = 0.5f
        private const val FAST_INTERPOLATION_THRESHOLD_PIXELS: Float = 0.3f
        private const val INTERPOLATION_FACTOR: Float = 0.9f
        private const val FAST_INTERPOLATION_FACTOR: Float = 0.95f
        private const val INTERPOLATION_INTERVAL_MS: Long = 11
        private const val NANOS_PER_MILLI: Long = 1_000_000
    }
}
