/*
 * Turns an ImuCalibrationData object into a native correction snapshot and uses that snapshot on
 * raw ImuSample readings. prepare rebuilds the snapshot only when a different data object arrives,
 * enforces the renderer-bound limits, and decides through a data mask whether the magnetic reading
 * is kept. apply calls prepare, runs nativeCorrect on the current handle, then calls markAccepted
 * so later identical magnetic readings can be dropped. The handle, revision, source and last
 * accepted magnetic reading are shared by these calls; after close, prepare and apply throw.
 */
package com.nortevo.arctrl.arglasslib3dof;

import android.util.Log;

import com.nortevo.arglass.GlassesStereoOpticalProjection;
import com.nortevo.arglass.ImuAppliedCorrections;
import com.nortevo.arglass.ImuCalibrationData;
import com.nortevo.arglass.ImuCalibrationLevel;
import com.nortevo.arglass.ImuMagneticCorrectionStage;
import com.nortevo.arglass.ImuMountingCalibration;
import com.nortevo.arglass.ImuSample;
import com.nortevo.arglass.ImuTemperatureBiasUsage;
import com.nortevo.arglass.ImuTransportMetadata;
import com.nortevo.arglass.TemperatureGyroscopeBias;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Applies IMU sensor calibration to samples through a native correction snapshot. */
final class LibrarySensorCalibration implements AutoCloseable {
    static {
        // Runs once when the class initializes, so the native methods below can resolve.
        System.loadLibrary("ar_glass_lib_3dof");
    }

    /**
     * True only for the data constructor; it then forbids mounting or projection changes and
     * unapplied pre-vendor magnetic coefficients.
     */
    private final boolean rendererBound;
    private final ImuMountingCalibration startupMounting;
    private final GlassesStereoOpticalProjection startupProjection;
    /**
     * Zero until the first snapshot, so the first rebuild passes zero to nativeDestroy.
     */
    private long handle;
    /**
     * Starts at zero and grows by one per rebuild, so the first snapshot is revision 1; every
     * returned Sample carries it.
     */
    private long revision;
    /**
     * Compared by reference, so an equal but distinct data object still forces a rebuild.
     */
    private ImuCalibrationData source;
    private boolean closed;
    /**
     * When set, prepare clears the magnetic bit from every mask, so no magnetic reading is
     * accepted under this snapshot.
     */
    private boolean referenceOnlyMagnetic;
    /**
     * Only consulted when a sample has no freshness flag, to reject a reading identical to the
     * last accepted one.
     */
    private float[] previousAcceptedMagnetic;

    /**
     * The startup mounting and projection become fixed references that later data must equal.
     */
    LibrarySensorCalibration(ImuCalibrationData data) {
        rendererBound = true;
        startupMounting = data.getMounting();
        startupProjection = data.getStereoProjection();
    }

    LibrarySensorCalibration() {
        rendererBound = false;
        startupMounting = null;
        startupProjection = null;
    }

    Sample prepare(ImuSample sample, ImuCalibrationData data) {
        if (closed) throw new IllegalStateException("Sensor calibration closed");
        if (source != data) {
            if (rendererBound && !Objects.equals(startupMounting, data.getMounting())) {
                throw new IllegalStateException("SI mounting update requires renderer restart; pose reference is unchanged");
            }
            if (rendererBound && !Objects.equals(startupProjection, data.getStereoProjection())) {
                throw new IllegalStateException("SI optical update requires renderer restart; projection is unchanged");
            }
            ImuAppliedCorrections applied = data.effectiveAppliedCorrections();
            boolean preVendorMagnetic =
                    data.getMagneticCorrectionStage() == ImuMagneticCorrectionStage.BEFORE_VENDOR_TRANSFORM;
            if (rendererBound && preVendorMagnetic && !applied.getMagnetometer()
                    && (data.getMagnetometerCorrectionMatrix() != null
                    || data.getMagnetometerBias() != null)) {
                throw new IllegalStateException("SI input cannot apply pre-vendor magnetic coefficients; use the vendor report adapter");
            }
            // Example: not renderer-bound, stage BEFORE_VENDOR_TRANSFORM and magnetometer not
            // applied gives true, and the next line then also sets the magnetic flag bit 4 for
            // nativeCreate.
            boolean nextReferenceOnly = !rendererBound && preVendorMagnetic && !applied.getMagnetometer();
            boolean magnetic = applied.getMagnetometer() || nextReferenceOnly;
            List<TemperatureGyroscopeBias> temperatureBiases = data.getGyroscopeTemperatureBiases();
            ImuTemperatureBiasUsage temperatureUsage = data.getTemperatureBiasUsage();
            // When true the table is not handed to native code: pointCount below becomes 0 and an
            // empty array is sent.
            boolean temperature = applied.getGyroscopeTemperature()
                    || (!rendererBound && temperatureUsage == ImuTemperatureBiasUsage.VENDOR_TRACKER_FRAME)
                    || temperatureUsage == ImuTemperatureBiasUsage.REFERENCE_ONLY;
            // An unconsumed non-empty table is allowed only for the two corrected-frame usages; an
            // empty table never throws here.
            if (!temperature && !temperatureBiases.isEmpty()
                    && temperatureUsage != ImuTemperatureBiasUsage.CORRECTED_FRAME_DISCRETE
                    && temperatureUsage != ImuTemperatureBiasUsage.CORRECTED_FRAME_VITURE_GRID) {
                throw new IllegalStateException("Temperature table has no verified consumption contract");
            }
            int pointCount = temperature ? 0 : temperatureBiases.size();
            // Four floats per point: temperature, then three bias axes; two points give 8 floats
            // with the second point starting at index 4.
            float[] temperatureArray = new float[pointCount * 4];
            for (int index = 0; index < pointCount; index++) {
                int base = index * 4;
                temperatureArray[base] = temperatureBiases.get(index).getTemperatureCelsius();
                float[] bias = temperatureBiases.get(index).getBiasRadiansPerSecond();
                if (bias.length != 3) throw new IllegalArgumentException("Temperature bias requires three axes");
                System.arraycopy(bias, 0, temperatureArray, base + 1, 3);
            }
            // Example: only accelerometer and gyroscope applied gives flags 1 | 2 = 3; adding
            // temperature makes 19.
            int flags = (applied.getAccelerometer() ? 1 : 0)
                    | (applied.getGyroscope() ? 2 : 0)
                    | (magnetic ? 4 : 0)
                    | (applied.getGyroscopeAccelerationSensitivity() ? 8 : 0)
                    | (temperature ? 16 : 0);
            // The last argument is true only for the grid usage, so the discrete usage sends
            // false.
            long nextHandle = nativeCreate(
                    data.getAccelerometerBiasMetersPerSecondSquared(),
                    data.getGyroscopeBiasRadiansPerSecond(),
                    data.getMagnetometerBias(),
                    data.getAccelerometerCorrectionMatrix(),
                    data.getGyroscopeCorrectionMatrix(),
                    data.getMagnetometerCorrectionMatrix(),
                    data.getGyroscopeAccelerationSensitivityMatrix(),
                    temperatureArray, flags,
                    temperatureUsage == ImuTemperatureBiasUsage.CORRECTED_FRAME_VITURE_GRID);
            // Throwing here leaves the old handle, source and revision untouched, so the next call
            // with the same data tries again.
            if (nextHandle == 0) throw new IllegalStateException("Cannot snapshot sensor calibration");
            // The new handle is stored before the old one is destroyed, so the fields never refer
            // to a destroyed snapshot.
            long previousHandle = handle;
            handle = nextHandle;
            source = data;
            referenceOnlyMagnetic = nextReferenceOnly;
            revision++;
            nativeDestroy(previousHandle);
            Log.i("Library3DoF", "Applied sensor calibration revision=" + revision
                    + " source=" + data.getSource()
                    + " magnetic=" + data.getState().getMagnetometer()
                    + " allowUncalibratedMagnetometer=" + data.getAllowUncalibratedMagnetometer()
                    + " appliedCorrections=" + applied
                    + " temperatureUsage=" + temperatureUsage);
        }
        float[] acceleration = sample.getAccelerationMetersPerSecondSquared();
        float[] angularVelocity = sample.getAngularVelocityRadiansPerSecond();
        float[] magnetic = sample.getMagneticField();
        ImuTransportMetadata metadata = sample.getTransportMetadata();
        Boolean freshness = metadata == null ? null : metadata.getMagneticFieldFresh();
        // Missing metadata or a null mask defaults to 7, the low three bits, which includes the
        // magnetic bit 4.
        int mask = metadata == null || metadata.getDataMask() == null ? 7 : metadata.getDataMask();
        // Example: freshness null and a reading equal to the last accepted one is dropped;
        // freshness true accepts it even if identical; freshness false always drops it.
        boolean acceptMagnetic = magnetic != null
                && (data.getState().getMagnetometer() != ImuCalibrationLevel.NONE
                || data.getAllowUncalibratedMagnetometer())
                && !referenceOnlyMagnetic
                && !Boolean.FALSE.equals(freshness)
                && (freshness != null || !Arrays.equals(previousAcceptedMagnetic, magnetic));
        if (!acceptMagnetic) {
            mask &= ~4;
        }
        // The handle in the result stays usable only until the next rebuild or close destroys it.
        return new Sample(acceleration, angularVelocity, magnetic, revision, mask, handle);
    }

    /** Remembers the last accepted magnetic reading so repeated readings can be detected. */
    void markAccepted(Sample sample) {
        float[] magnetic = sample.magneticField;
        // Samples whose magnetic bit was cleared leave the remembered reading unchanged.
        if ((sample.dataMask & 4) == 0) return;
        // The stored array is reused when lengths match, and replaced by a copy when absent or a
        // different length.
        if (previousAcceptedMagnetic == null || previousAcceptedMagnetic.length != magnetic.length) {
            previousAcceptedMagnetic = magnetic.clone();
        } else {
            System.arraycopy(magnetic, 0, previousAcceptedMagnetic, 0, magnetic.length);
        }
    }

    Sample apply(ImuSample sample, ImuCalibrationData data) {
        Sample prepared = prepare(sample, data);
        // Passing null tells the native call there is no magnetic field to correct whenever the
        // bit was cleared.
        float[] magnetic = (prepared.dataMask & 4) != 0 ? prepared.magneticField : null;
        // The result is read as accelerometer at indices 0 to 2, gyroscope at 3 to 5 and, only
        // with a magnetic input, field at 6 to 8.
        float[] corrected = nativeCorrect(prepared.correctionHandle,
                prepared.acceleration, prepared.angularVelocity, magnetic,
                sample.getTemperatureCelsius());
        // Duplicate detection therefore compares raw readings, not corrected ones.
        markAccepted(prepared);
        // A zero handle marks the result as already corrected, not tied to any snapshot.
        return new Sample(
                Arrays.copyOfRange(corrected, 0, 3),
                Arrays.copyOfRange(corrected, 3, 6),
                magnetic != null ? Arrays.copyOfRange(corrected, 6, 9) : null,
                prepared.calibrationRevision,
                prepared.dataMask,
                0);
    }

    @Override
    public void close() {
        // A second close returns here, so the handle is destroyed once.
        if (closed) return;
        closed = true;
        nativeDestroy(handle);
        handle = 0;
        source = null;
        previousAcceptedMagnetic = null;
        referenceOnlyMagnetic = false;
    }

    private static native long nativeCreate(float[] accelBias, float[] gyroBias, float[] magBias,
            float[] accelMatrix, float[] gyroMatrix, float[] magMatrix,
            float[] sensitivity, float[] temperature, int flags,
            boolean temperatureUsesVitureGrid);
    private static native void nativeDestroy(long handle);
    private static native float[] nativeCorrect(long handle, float[] acceleration,
            float[] gyro, float[] magnetic, float temperature);

    /**
     * Stores the given arrays as they are, with no copying.
     */
    static final class Sample {
        final float[] acceleration;
        final float[] angularVelocity;
        final float[] magneticField;
        final long calibrationRevision;
        /**
         * Bit 4 set means the magnetic reading was accepted.
         */
        final int dataMask;
        /**
         * Nonzero only in samples built by prepare.
         */
        final long correctionHandle;

        Sample(float[] acceleration, float[] angularVelocity, float[] magneticField,
                long calibrationRevision, int dataMask, long correctionHandle) {
            this.acceleration = acceleration;
            this.angularVelocity = angularVelocity;
            this.magneticField = magneticField;
            this.calibrationRevision = calibrationRevision;
            this.dataMask = dataMask;
            this.correctionHandle = correctionHandle;
        }
    }
}
