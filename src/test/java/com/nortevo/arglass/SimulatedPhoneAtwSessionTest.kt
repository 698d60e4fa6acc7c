package com.nortevo.arglass

import android.content.ContextWrapper
import com.nortevo.arglass.driver.GlassesDriverRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Software glasses go through the same registry and phone-ATW session as USB glasses; only a
 * single-buffer session reads the phone's displays, so this one needs no Android runtime.
 */
class SimulatedPhoneAtwSessionTest {
    private val profile = GlassesDisplayProfile("sim-mono", 1920, 1080, 60, GlassesDisplayLayout.MONO_2D)
    private val configuration = SimulatedGlassesConfiguration(
        name = "Test glasses",
        samplePeriodNanos = 2_000_000L,
        calibration = ImuCalibrationData.unavailable(),
        projection = GlassesOpticalProjection(
            GlassesTangentFov(-0.5f, 0.5f, 0.3f, -0.3f),
            GlassesProjectionSource.SIMULATED_CONFIGURATION,
            "test",
        ),
        displayProfiles = listOf(profile),
        initialProfile = profile,
    )

    @Test
    fun attachedGlassesOpenAndStreamSamplesOnlyWhileStarted() {
        val attachment = SimulatedGlasses.attach(configuration) { _, device, host ->
            ImuSample(device, floatArrayOf(0f, 9.8f, 0f), floatArrayOf(0f, 0f, 0f), hostTimestampNanos = host)
        }
        val glasses = GlassesDriverRegistry.discover().single { it.model.displayName == "Test glasses" }
        val samples = CountDownLatch(3)
        val sink = object : PhoneAtwSink {
            override fun onSample(sample: ImuSample, calibration: ImuCalibrationData?) = samples.countDown()
            override fun onStatus(message: String) {}
        }
        val session = PhoneAtwSession.open(ContextWrapper(null), glasses, sink, false, false, false) { false }
        try {
            assertEquals(profile, session.configuration.display)
            assertEquals(ImuCalibrationSource.UNAVAILABLE, session.configuration.imuCalibration!!.source)
            assertEquals(-0.5f, session.configuration.centerFov!!.left)
            Thread.sleep(50)
            assertEquals("samples flow before startSamples", 3L, samples.count)
            session.startSamples()
            assertTrue(samples.await(2, TimeUnit.SECONDS))
        } finally {
            session.close()
            attachment.close()
        }
        assertTrue(GlassesDriverRegistry.discover().none { it.connectionId == glasses.connectionId })
    }

    @Test(expected = IllegalArgumentException::class)
    fun detachedGlassesCannotBeOpened() {
        val attachment = SimulatedGlasses.attach(configuration) { _, device, host ->
            ImuSample(device, FloatArray(3), FloatArray(3), hostTimestampNanos = host)
        }
        val glasses = GlassesDriverRegistry.discover().last()
        attachment.close()
        PhoneAtwSession.openForCapture(ContextWrapper(null), glasses, object : PhoneAtwSink {
            override fun onSample(sample: ImuSample, calibration: ImuCalibrationData?) {}
            override fun onStatus(message: String) {}
        })
    }
}
