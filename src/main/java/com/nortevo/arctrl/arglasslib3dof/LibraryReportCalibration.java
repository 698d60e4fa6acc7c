/*
 * Validates each refreshed IMU calibration against the startup one and forwards only the parts a
 * raw-report tracker can take: gyroscope temperature knots, the factory bias record and host
 * magnetic correction. The constructor keeps a startup snapshot and its factory payload bytes.
 * update checks that every other field is unchanged, works out which publishable parts differ from
 * the last published or startup calibration, and sends them to LibraryTrackingInput with null for
 * unchanged parts. The last published calibration advances only after a successful push, so a
 * rejected update leaves the previous baseline in place.
 */
package com.nortevo.arctrl.arglasslib3dof;

import android.util.Log;

import com.nortevo.arglass.ImuCalibrationData;
import com.nortevo.arglass.ImuCalibrationLevel;
import com.nortevo.arglass.ImuMagneticCorrectionStage;
import com.nortevo.arglass.ImuRawCalibrationPayload;
import com.nortevo.arglass.ImuTemperatureBiasUsage;
import com.nortevo.arglass.TemperatureGyroscopeBias;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Admits raw-report calibration refreshes that change only the gyroscope temperature knots, the
 * factory bias record or the host magnetic correction, and publishes them to the tracking input.
 * Any other change against the startup calibration is rejected.
 */
final class LibraryReportCalibration {
    private final ImuCalibrationData startup;
    private final byte[] factory;
    // Last published calibration; compared by identity to skip repeated updates.
    private ImuCalibrationData published;

    LibraryReportCalibration(ImuCalibrationData startup) {
        this.startup = startup.snapshot();
        // Read once from the snapshot; a startup calibration without the factory payload fails
        // construction.
        factory = factoryBytes(this.startup);
    }

    void update(long handle, ImuCalibrationData current) {
        // Identity check only: an equal but distinct object goes through full validation and may
        // be republished.
        if (published == current) return;
        // Everything except temperature knots, the factory bias record and magnetic correction
        // must stay as published at startup.
        if (!Arrays.equals(factory, factoryBytes(current))
                || !Arrays.equals(startup.getAccelerometerCorrectionMatrix(), current.getAccelerometerCorrectionMatrix())
                || !Arrays.equals(startup.getGyroscopeCorrectionMatrix(), current.getGyroscopeCorrectionMatrix())
                || !Arrays.equals(startup.getAccelerometerBiasMetersPerSecondSquared(), current.getAccelerometerBiasMetersPerSecondSquared())
                || !Arrays.equals(startup.getGyroscopeBiasRadiansPerSecond(), current.getGyroscopeBiasRadiansPerSecond())
                || !Arrays.equals(startup.getGyroscopeAccelerationSensitivityMatrix(), current.getGyroscopeAccelerationSensitivityMatrix())
                || !startup.getNoiseRecords().equals(current.getNoiseRecords())
                || startup.getState().getAccelerometer() != current.getState().getAccelerometer()
                || startup.getState().getGyroscope() != current.getState().getGyroscope()
                || !startup.effectiveAppliedCorrections().equals(current.effectiveAppliedCorrections())
                || startup.getParametersAppliedByDevice() != current.getParametersAppliedByDevice()
                || startup.getTemperatureBiasUsage() != current.getTemperatureBiasUsage()
                || !Objects.equals(startup.getStereoProjection(), current.getStereoProjection())
                || !Objects.equals(startup.getMounting(), current.getMounting())) {
            throw new IllegalStateException(
                    "Raw-report factory/intrinsic/noise/mounting/optical update requires a tracker update adapter"
            );
        }
        // Changes are measured against the last successful publication, or against startup before
        // the first one.
        ImuCalibrationData compareWith = published == null ? startup : published;
        boolean temperatureChanged = !sameTemperature(compareWith, current);
        byte[] nextFactory = LibraryTrackingInput.factoryBiasRecord(current);
        byte[] compareFactory = published == null
                ? LibraryTrackingInput.factoryBiasRecord(startup)
                : LibraryTrackingInput.factoryBiasRecord(published);
        boolean factoryChanged = !Arrays.equals(nextFactory, compareFactory);
        // A changed record must be present and 12 to 40 bytes long, so a refresh that drops the
        // record or shortens it below 12 bytes is rejected.
        if (factoryChanged
                && (nextFactory == null || nextFactory.length < 12 || nextFactory.length > 40)) {
            throw new IllegalStateException("FACTORY refresh cannot remove or truncate the primary record");
        }
        // Temperature knots and the factory record cannot change in the same refresh; the whole
        // refresh is rejected and published stays as it was.
        if (factoryChanged && temperatureChanged) {
            throw new IllegalStateException("FACTORY record and ONLINE_MCU knots use separate publication paths");
        }
        if (temperatureChanged) {
            // Knots are forwarded only in the vendor tracker frame and only while the device has
            // not already applied gyroscope temperature correction.
            if (current.getTemperatureBiasUsage() != ImuTemperatureBiasUsage.VENDOR_TRACKER_FRAME
                    || current.effectiveAppliedCorrections().getGyroscopeTemperature()) {
                throw new IllegalStateException(
                        "Raw-report temperature publication requires unapplied vendor-frame MCU samples"
                );
            }
        }
        float[] magneticMatrix = null;
        float[] magneticBias = null;
        // Host correction needs a HOST_ESTIMATED magnetometer that is not already applied, with
        // both matrix and bias; in this stage it is resent on every accepted update, even when
        // unchanged.
        if (current.getMagneticCorrectionStage() == ImuMagneticCorrectionStage.BEFORE_VENDOR_TRANSFORM) {
            if (current.getState().getMagnetometer() != ImuCalibrationLevel.HOST_ESTIMATED
                    || current.effectiveAppliedCorrections().getMagnetometer()) {
                throw new IllegalStateException("Raw-report host magnetic correction has inconsistent provenance/application state");
            }
            magneticMatrix = current.getMagnetometerCorrectionMatrix();
            magneticBias = current.getMagnetometerBias();
            if (magneticMatrix == null || magneticBias == null) {
                throw new IllegalStateException("Raw-report host magnetic correction requires matrix and bias");
            }
        } else if (current.getState().getMagnetometer() == ImuCalibrationLevel.HOST_ESTIMATED) {
            throw new IllegalStateException("Raw-report host magnetic correction lacks its pre-vendor frame contract");
        }
        // Null means that part is unchanged; e.g. a refresh that only adds a temperature knot
        // passes rows, no factory record, and whatever magnetic correction its stage requires.
        LibraryTrackingInput.updateReportCalibration(
                handle,
                temperatureChanged ? LibraryTrackingInput.temperatureRows(current) : null,
                factoryChanged ? nextFactory : null,
                magneticMatrix,
                magneticBias
        );
        published = current;
        Log.i("Library3DoF", "Raw report calibration published"
                + " magneticStage=" + current.getMagneticCorrectionStage()
                + " hostCorrection=" + (magneticMatrix != null)
                + " temperatureChanged=" + temperatureChanged
                + " primaryChanged=" + factoryChanged
                + " factoryJson=unchanged"
                + " fusion=retained");
    }

    static byte[] factoryBytes(ImuCalibrationData bundle) {
        for (ImuRawCalibrationPayload raw : bundle.getRawPayloads()) {
            // The first raw payload with this format wins; update compares its bytes with the
            // startup copy by content.
            if ("xreal.factory-json".equals(raw.getFormat())) return raw.getBytes();
        }
        throw new IllegalStateException("Raw-report update has no factory provenance");
    }

    private static boolean sameTemperature(ImuCalibrationData first, ImuCalibrationData second) {
        List<TemperatureGyroscopeBias> a = first.getGyroscopeTemperatureBiases();
        List<TemperatureGyroscopeBias> b = second.getGyroscopeTemperatureBiases();
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            // Knots are compared in list order and by raw float bits, so 0.0 and -0.0 differ,
            // identical NaNs match, and a reordered list counts as a temperature change.
            if (Float.floatToRawIntBits(a.get(i).getTemperatureCelsius())
                    != Float.floatToRawIntBits(b.get(i).getTemperatureCelsius())
                    || !Arrays.equals(a.get(i).getBiasRadiansPerSecond(), b.get(i).getBiasRadiansPerSecond())) {
                return false;
            }
        }
        return true;
    }
}
