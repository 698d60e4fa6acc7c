/*
 * Builds software-only glasses and attaches them to the simulated driver. attachStationaryDisplay
 * derives a single mono profile and a symmetric projection from an existing Android display. It
 * passes them to attach with a source that reports constant gravity and zero rotation. attach
 * gives each configuration a new random software endpoint and returns the driver's Closeable.
 */
package com.nortevo.arglass

import android.hardware.SensorManager
import android.view.Display

import com.nortevo.arglass.driver.simulated.SimulatedGlassesDriver

import java.io.Closeable
import java.util.UUID
import kotlin.math.tan

object SimulatedGlasses {
    @JvmStatic
    @JvmOverloads
    fun attachStationaryDisplay(
        display: Display,
        horizontalFovDegrees: Float = 50f,
    ): Closeable {
        // The default display is refused. Limiting the FOV to 1..179 degrees keeps the half-angle
        // tangent finite and positive.
        require(display.isValid && display.displayId != Display.DEFAULT_DISPLAY)
        require(horizontalFovDegrees.isFinite() && horizontalFovDegrees in 1f..179f)
        val mode = display.mode
        // This is the tangent of half the horizontal FOV. For 50 degrees it is tan(25°) ≈ 0.466,
        // which gives left and right edges of -0.466 and 0.466.
        val tangent =
            tan(Math.toRadians(horizontalFovDegrees.toDouble()) / 2.0).toFloat()
        // The vertical extent scales by the physical aspect ratio. For 1920x1080 it is 0.466 *
        // 1080 / 1920 ≈ 0.262.
        val verticalTangent =
            tangent * mode.physicalHeight / mode.physicalWidth
        val profile =
            GlassesDisplayProfile(
                id = "simulated-mono",
                width = mode.physicalWidth,
                height = mode.physicalHeight,
                refreshRateHz = mode.refreshRate.toInt().coerceAtLeast(1),
                layout = GlassesDisplayLayout.MONO_2D,
            )
        // Samples are spaced 5 ms apart, which is 200 Hz.
        val configuration =
            SimulatedGlassesConfiguration(
                name = "Stationary display ${display.displayId}",
                samplePeriodNanos = 5_000_000L,
                calibration = ImuCalibrationData.unavailable(),
                projection =
                    GlassesOpticalProjection(
                        tangents =
                            GlassesTangentFov(
                                left = -tangent,
                                right = tangent,
                                top = verticalTangent,
                                bottom = -verticalTangent,
                            ),
                        source = GlassesProjectionSource.SIMULATED_CONFIGURATION,
                        sourceId = "stationary-display",
                        outputWidth = mode.physicalWidth,
                        outputHeight = mode.physicalHeight,
                    ),
                displayProfiles = listOf(profile),
                initialProfile = profile,
            )
        // The source ignores the tick index and passes the device and host times through
        // unchanged. The accelerometer reads standard gravity on +Y and the gyroscope reads zero,
        // so the simulated glasses stay stationary.
        return attach(configuration) { _, device, host ->
            ImuSample(
                device,
                floatArrayOf(0f, SensorManager.GRAVITY_EARTH, 0f),
                floatArrayOf(0f, 0f, 0f),
                null,
                Float.NaN,
                1,
                host,
            )
        }
    }

    /**
     * A fresh UUID is drawn on each call, so repeated attaches never share an endpoint id.
     */
    @JvmStatic
    fun attach(
        configuration: SimulatedGlassesConfiguration,
        source: SimulatedImuSource,
    ): Closeable =
        SimulatedGlassesDriver.attach(
            GlassesEndpoint.Software(UUID.randomUUID().toString()),
            configuration,
            source,
        )
}
