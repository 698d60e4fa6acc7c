/*
 * Connects a glasses model's tracking input contract to a native tracker that is addressed by a
 * long handle. initialize first validates the contract, then chooses one of three native setups:
 * device-reported pose, calibrated IMU samples with a nominal cadence and an optical projection,
 * or raw vendor reports with factory calibration bytes. After setup, the per-sample methods
 * forward raw 64-byte reports, calibrated samples, device poses and display vsync times to the
 * same handle. reconfigureDisplay and updateReportCalibration adjust a running tracker. Each
 * native setup or update call returns an error string, where null means success and any other
 * value is rethrown as IllegalStateException.
 */
package com.nortevo.arctrl.arglasslib3dof;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.nortevo.arglass.ArGlassesDiagnostics;
import com.nortevo.arglass.CooperativeInputContract;
import com.nortevo.arglass.DevicePoseSample;
import com.nortevo.arglass.DisplayVsyncSample;
import com.nortevo.arglass.GlassesModel;
import com.nortevo.arglass.GlassesOpticalProjection;
import com.nortevo.arglass.GlassesTangentFov;
import com.nortevo.arglass.ImuCalibrationData;
import com.nortevo.arglass.ImuInputContract;
import com.nortevo.arglass.ImuMountingCalibration;
import com.nortevo.arglass.ImuProtocolResponse;
import com.nortevo.arglass.ImuRawCalibrationPayload;
import com.nortevo.arglass.ImuSample;
import com.nortevo.arglass.ImuTransportMetadata;
import com.nortevo.arglass.PhoneAtwConfiguration;
import com.nortevo.arglass.PoseInputContract;
import com.nortevo.arglass.TemperatureGyroscopeBias;
import com.nortevo.arglass.TrackingInputContract;

import java.util.Arrays;
import java.util.List;

final class LibraryTrackingInput {
    private LibraryTrackingInput() {}

    /**
     * True only for a pose contract, where the glasses report orientation themselves. In that case
     * initialize takes the pose path and skips all sensor calibration and fusion setup.
     */
    static boolean usesDevicePose(GlassesModel model) {
        return model.getTrackingInputContract() instanceof PoseInputContract;
    }

    /**
     * A vendor report on an IMU contract selects initialize's raw-report path. A null contract, a
     * non-IMU contract, or an IMU contract without a vendor report yields false.
     */
    static boolean usesVendorReport(GlassesModel model) {
        TrackingInputContract contract = model.getTrackingInputContract();
        return contract instanceof ImuInputContract
                && ((ImuInputContract) contract).getVendorReport() != null;
    }

    /**
     * Runs before any device mode is changed, so an unsupported model fails without side effects.
     * The null check must come before the cadence check, which dereferences the contract. The
     * cooperative check is safe to run first because instanceof is false for null.
     */
    static void requireSupported(GlassesModel model) {
        TrackingInputContract contract = model.getTrackingInputContract();
        if (contract instanceof CooperativeInputContract) {
            throw new IllegalArgumentException(
                    "XREAL One requires X1 cooperation for both buffer modes");
        }
        if (contract == null) {
            throw new IllegalArgumentException("库已识别 " + model.getDisplayName()
                    + "；此型号的 ATW 校准/时序适配尚未完成，未修改设备模式");
        }
        // Only non-vendor contracts need a cadence here. Declaring one or promising to resolve it
        // on open passes this check. The calibrated path in initialize still throws
        // IllegalStateException when the nominal period is null.
        if (!usesVendorReport(model) && contract.getNominalSamplePeriodNanos() == null
                && !contract.getResolvesSamplePeriodOnOpen()) {
            throw new IllegalArgumentException("库已识别 " + model.getDisplayName()
                    + " 的 SI IMU；传感器节拍尚未验证，可采集但暂不能启动 3DoF，未修改设备模式");
        }
    }

    /**
     * Entry point for all three setups; each must run before samples are fed to the handle. A zero
     * handle means the renderer is already closed. The pose branch returns before any IMU protocol
     * or calibration data is touched.
     */
    public static void initialize(
            Context context,
            long handle,
            PhoneAtwConfiguration config,
            boolean singleBuffer,
            LibraryDisplayOutput output) {
        if (handle == 0) throw new IllegalStateException("renderer closed");
        requireSupported(config.getModel());
        if (usesDevicePose(config.getModel())) {
            initializeDevicePose(context, handle, config, singleBuffer, output);
            return;
        }
        // The protocol response may be null. On the vendor path it is then passed to native code
        // as null and the format/command check below is skipped.
        ImuProtocolResponse protocol = config.getImuProtocolResponse();
        Log.i(
                "Library3DoF",
                protocol == null
                        ? "IMU protocol query response unavailable; vendor input uses official "
                                + "registry fallback"
                        : "IMU protocol query format=" + protocol.getFormat()
                                + " command=" + protocol.getCommand()
                                + " bytes=" + protocol.getBytes().length
                                + "; protocol registry selects field descriptors; hardware kind "
                                + "selects numeric/clock factory");
        TrackingInputContract contract = config.getModel().getTrackingInputContract();
        // Calibrated-sample path: the IMU contract has no vendor report, so samples arrive already
        // calibrated through acceptCalibrated.
        if (!usesVendorReport(config.getModel())) {
            Long nominalPeriod = contract.getNominalSamplePeriodNanos();
            if (nominalPeriod == null) {
                throw new IllegalStateException(
                        "Device input contract has no verified sensor cadence");
            }
            GlassesOpticalProjection projection = config.getCenterProjection();
            if (projection == null) {
                throw new IllegalStateException("Library has no optical projection for this device");
            }
            GlassesTangentFov center = projection.getTangents();
            Log.i("Library3DoF", "projection source=" + projection.getSource()
                    + " sourceId=" + projection.getSourceId()
                    + " outputConstraint=" + projection.getOutputWidth()
                    + "x" + projection.getOutputHeight());
            ImuMountingCalibration mounting = config.getImuCalibration().getMounting();
            // Without a mounting calibration the identity quaternion (x, y, z, w) = (0, 0, 0, 1)
            // is used. The logged composition pose*installation then leaves the pose unchanged.
            float[] mount = mounting == null ? new float[] {0f, 0f, 0f, 1f}
                    : mounting.getSensorFromEye().toXyzw();
            SharedPreferences installationPrefs =
                    context.getSharedPreferences("library_installation", Context.MODE_PRIVATE);
            // Stale installation keys are deleted whenever either one is present. The mounting
            // used here comes only from the calibration data, never from these preferences.
            if (installationPrefs.contains("air4_mount_pitch_degrees")
                    || installationPrefs.contains("air4_sensor_from_eye_xyzw")) {
                installationPrefs.edit().remove("air4_mount_pitch_degrees")
                        .remove("air4_sensor_from_eye_xyzw").apply();
            }
            Log.i("Library3DoF", "installation calibration source="
                    + (mounting == null ? "UNPROVIDED_IDENTITY_FALLBACK"
                    : mounting.getSource() + ":" + mounting.getSourceId())
                    + " model=" + config.getModel().getId()
                    + " sensorFromEyeXyzw=" + java.util.Arrays.toString(mount)
                    + " composition=pose*installation");
            // The manufacturer name is compared case-insensitively. The result only sets the
            // native synchronous-fusion flag and the logged pose source.
            boolean synchronousSensorFusion =
                    "RayNeo".equalsIgnoreCase(config.getModel().getManufacturer());
            // The SBS aspect stays 0 unless full SBS output is requested with double buffering and
            // the projection's sourceId is one of the two listed. For the second id, the value is
            // 16/9 (about 1.778) only when the USB product id equals 0x1031; otherwise it is 0.
            float thundercomputeSbsAspect = 0f;
            if (config.isFullSbsOutput() && !singleBuffer) {
                switch (projection.getSourceId()) {
                    case "arpara.ivrview.vrg9080-5k":
                        thundercomputeSbsAspect = 1f;
                        break;
                    case "luci.ivrview.immers-s":
                        thundercomputeSbsAspect =
                                config.getModel().getUsbProductId() == 0x1031
                                        ? 16f / 9f : 0f;
                        break;
                    default:
                        thundercomputeSbsAspect = 0f;
                        break;
                }
            }
            Log.i("Library3DoF", "poseSource="
                    + (synchronousSensorFusion
                            ? "SYNCHRONOUS_FUSION" : "TRACKING_REFERENCE"));
            // The period is converted from nanoseconds to seconds, e.g. 1_000_000 ns becomes
            // 0.001. The refresh rate is rounded, e.g. 59.94 Hz becomes 60. A missing MCU timing
            // endpoint is sent as 0, and display vsync reporting is enabled only when a vsync
            // source is configured.
            String initError = nativeInitializeCalibrated(
                    handle, output.width, output.height, Math.round(output.refreshHz),
                    center.getLeft(), center.getRight(), center.getTop(), center.getBottom(),
                    nominalPeriod * 1e-9d, mount, singleBuffer,
                    config.getMcuTimingEndpoint() == null ? 0
                            : config.getMcuTimingEndpoint().getNativeEndpoint(),
                    config.getReportDisplayVsyncSource() != null,
                    synchronousSensorFusion,
                    config.isFullSbsOutput(),
                    thundercomputeSbsAspect);
            // Diagnostics are recorded before the error check, so a failed initialization still
            // leaves its error text in the record.
            ArGlassesDiagnostics.recordTrackingInput(context,
                    "model=" + config.getModel().getId()
                            + " input=" + contract.getClass().getSimpleName()
                            + " nominal_report_period_ns=" + nominalPeriod
                            + " single_buffer=" + singleBuffer
                            + " output=" + output.width + "x" + output.height
                            + "@" + output.refreshHz
                            + " projection=" + projection
                            + " sensor_from_eye_xyzw=" + java.util.Arrays.toString(mount)
                            + " mounting_source=" + (mounting == null
                            ? "UNPROVIDED_IDENTITY_FALLBACK" : mounting.getSourceId())
                            + " assumptions=" + contract.getExperimentalAssumptions()
                            + " initialize_error=" + initError);
            // Only the log label depends on this threshold. Periods above 2 ms, e.g. 4_000_000 ns
            // at 250 Hz, log ELAPSED_DEVICE_TIME. Periods of 2 ms or less, e.g. 1_000_000 ns, log
            // SDK_HIGH_RATE.
            Log.i("Library3DoF", "fusion=XREAL_EKF predictionCadence="
                    + (nominalPeriod > 2_000_000L ? "ELAPSED_DEVICE_TIME" : "SDK_HIGH_RATE")
                    + " nominalSensorPeriodNs=" + nominalPeriod);
            if (initError != null) throw new IllegalStateException(initError);
            return;
        }
        // Vendor-report path. The loop does not break, so if several factory-json payloads exist,
        // the last one is used. Having none is an error.
        ImuCalibrationData calibration = config.getImuCalibration();
        byte[] factory = null;
        for (ImuRawCalibrationPayload payload : calibration.getRawPayloads()) {
            if ("xreal.factory-json".equals(payload.getFormat())) factory = payload.getBytes();
        }
        if (factory == null) {
            throw new IllegalStateException("库未提供原始工厂校准");
        }
        // Building the temperature rows can throw IllegalArgumentException before the display
        // check runs.
        float[] temperature = temperatureRows(calibration);
        if (config.getDisplay() == null)
            throw new IllegalStateException("Tracker output requires an observed display configuration");
        // This cast holds because this point is reached only when usesVendorReport returned true
        // for the same model.
        int hardwareKind =
                ((ImuInputContract) contract).getVendorReport().getHardwareKind();
        // A protocol response, when present, must carry exactly the expected format string and
        // command 0x1a. An absent response is accepted.
        if (protocol != null && (!"xreal.imu-aa-response".equals(protocol.getFormat())
                || protocol.getCommand() != 0x1a))
            throw new IllegalArgumentException("Unexpected vendor IMU protocol response contract");
        // The factory bias record is optional and is passed as null when no matching payload
        // exists.
        String error = nativeInitialize(
                handle,
                factory,
                temperature,
                factoryBiasRecord(calibration),
                hardwareKind,
                protocol == null ? null : protocol.getBytes(),
                output.width,
                output.height,
                Math.round(output.refreshHz),
                singleBuffer,
                config.getMcuTimingEndpoint() == null
                        ? 0 : config.getMcuTimingEndpoint().getNativeEndpoint(),
                config.isFullSbsOutput());
        if (error != null) throw new IllegalStateException(error);
    }

    /**
     * Pose-only setup: no mounting, calibration or fusion data is passed. A nominal cadence and a
     * center projection are both required, and a missing one throws before native code runs.
     */
    private static void initializeDevicePose(
            Context context,
            long handle,
            PhoneAtwConfiguration config,
            boolean singleBuffer,
            LibraryDisplayOutput output) {
        PoseInputContract contract =
                (PoseInputContract) config.getModel().getTrackingInputContract();
        Long nominalPeriod = contract.getNominalSamplePeriodNanos();
        if (nominalPeriod == null) {
            throw new IllegalStateException("Device POSE cadence is not established");
        }
        GlassesOpticalProjection projection = config.getCenterProjection();
        if (projection == null) {
            throw new IllegalStateException("Device POSE output has no optical projection");
        }
        GlassesTangentFov center = projection.getTangents();
        String error = nativeInitializeDevicePose(
                handle,
                output.width,
                output.height,
                Math.round(output.refreshHz),
                center.getLeft(),
                center.getRight(),
                center.getTop(),
                center.getBottom(),
                nominalPeriod * 1e-9d,
                singleBuffer,
                config.isFullSbsOutput());
        // As on the calibrated path, diagnostics are written before the error is thrown, so
        // failures are recorded too.
        ArGlassesDiagnostics.recordTrackingInput(context,
                "model=" + config.getModel().getId()
                        + " input=POSE fusion=DEVICE nominal_report_period_ns="
                        + nominalPeriod
                        + " single_buffer=" + singleBuffer
                        + " output=" + output.width + "x" + output.height
                        + "@" + output.refreshHz
                        + " projection=" + projection
                        + " initialize_error=" + error);
        if (error != null) throw new IllegalStateException(error);
        Log.i("Library3DoF",
                "input=POSE initialized: clock/predictor/reference only; no sensor "
                        + "calibration or EKF lifecycle");
    }

    /**
     * Flattens the bias table into rows of four floats: temperature, then bias on three axes. For
     * example, two entries give 8 floats [t0, x0, y0, z0, t1, x1, y1, z1]. An empty list gives an
     * empty array. An entry without exactly three axes throws, and the partly filled array is
     * discarded.
     */
    static float[] temperatureRows(ImuCalibrationData calibration) {
        List<TemperatureGyroscopeBias> values = calibration.getGyroscopeTemperatureBiases();
        float[] rows = new float[values.size() * 4];
        for (int index = 0; index < values.size(); ++index) {
            int offset = index * 4;
            rows[offset] = values.get(index).getTemperatureCelsius();
            if (values.get(index).getBiasRadiansPerSecond().length != 3)
                throw new IllegalArgumentException("Temperature bias requires three axes");
            System.arraycopy(
                    values.get(index).getBiasRadiansPerSecond(),
                    0,
                    rows,
                    offset + 1,
                    3);
        }
        return rows;
    }

    /**
     * Sends a new output size and rounded refresh rate to an already initialized tracker. A
     * returned error string is rethrown.
     */
    static void reconfigureDisplay(long handle, LibraryDisplayOutput output) {
        String error = nativeReconfigureDisplay(
                handle, output.width, output.height, Math.round(output.refreshHz));
        if (error != null) throw new IllegalStateException(error);
    }

    /**
     * Returns the first matching payload, unlike the factory-json lookup in initialize, which
     * keeps the last match. Returns null when no payload matches.
     */
    static byte[] factoryBiasRecord(ImuCalibrationData calibration) {
        for (ImuRawCalibrationPayload payload : calibration.getRawPayloads()) {
            if ("xreal.factory-bias-record".equals(payload.getFormat())) {
                return payload.getBytes();
            }
        }
        return null;
    }

    /**
     * Vendor-report input. Samples arriving after close (handle 0) are dropped silently. The raw
     * report must be exactly 64 bytes; a null report throws as well.
     */
    public static void accept(long handle, ImuSample sample) {
        if (handle == 0) return;
        byte[] raw = sample.getRawReport();
        if (raw == null || raw.length != 64) {
            throw new IllegalArgumentException("XREAL tracker requires the original 64-byte report");
        }
        nativeSample(handle, sample.getHostTimestampNanos(), raw);
    }

    /**
     * Replaces report calibration on a running tracker. Native errors become
     * IllegalStateException.
     */
    static void updateReportCalibration(
            long handle,
            float[] temperature,
            byte[] factoryBiasRecord,
            float[] magneticMatrix,
            float[] magneticBias) {
        String error = nativeUpdateReportCalibration(
                handle, temperature, factoryBiasRecord, magneticMatrix, magneticBias);
        if (error != null) throw new IllegalStateException(error);
    }

    /**
     * Unlike accept, this method has no zero-handle guard, so it forwards whatever handle it is
     * given.
     */
    static void acceptDevicePose(long handle, DevicePoseSample sample) {
        nativeDevicePose(
                handle,
                sample.getHostTimestampNanos(),
                sample.getDeviceTimestampNanos(),
                sample.getOrientationXyzw());
    }

    /**
     * A missing device timestamp is sent as 0L.
     */
    static void acceptDisplayVsync(long handle, DisplayVsyncSample sample) {
        nativeDisplayVsync(
                handle,
                sample.getHostTimestampNanos(),
                sample.getDeviceTimestampNanos() == null
                        ? 0L
                        : sample.getDeviceTimestampNanos());
    }

    /**
     * The sensor timestamp falls back to the device timestamp, and a missing measurement delay
     * becomes 0. Unlike LibraryTrackingSession.accept, timestamps are not shifted by the delay
     * here; the delay is passed to native code as a separate argument.
     */
    static void acceptCalibrated(
            long handle,
            ImuSample sample,
            LibrarySensorCalibration.Sample calibration) {
        ImuTransportMetadata transport = sample.getTransportMetadata();
        Long sensorTimestamp = transport == null ? null
                : transport.getSensorTimestampNanos();
        nativeCalibratedSample(
                handle,
                calibration.correctionHandle,
                sample.getHostTimestampNanos(),
                sample.getDeviceTimestampNanos(),
                sensorTimestamp == null
                        ? sample.getDeviceTimestampNanos()
                        : sensorTimestamp,
                transport != null && transport.getMeasurementDelayNanos() != null
                        ? transport.getMeasurementDelayNanos() : 0L,
                calibration.angularVelocity,
                calibration.acceleration,
                calibration.magneticField,
                sample.getTemperatureCelsius(),
                calibration.dataMask);
    }

    private static native void nativeCalibratedSample(
            long handle,
            long correctionHandle,
            long hostTimestampNanos,
            long deviceTimestampNanos,
            long sensorTimestampNanos,
            long measurementDelayNanos,
            float[] angularVelocity,
            float[] acceleration,
            float[] magneticField,
            float temperatureCelsius,
            int dataMask);

    private static native String nativeInitialize(
            long handle,
            byte[] factory,
            float[] temperature,
            byte[] factoryBias,
            int hardwareKind,
            byte[] imuProtocolResponse,
            int width,
            int height,
            int refreshHz,
            boolean singleBuffer,
            long mcuTimingEndpoint,
            boolean fullSbs);

    private static native String nativeInitializeCalibrated(
            long handle,
            int width,
            int height,
            int refreshHz,
            float left,
            float right,
            float top,
            float bottom,
            double samplePeriod,
            float[] sensorFromEye,
            boolean singleBuffer,
            long mcuTimingEndpoint,
            boolean reportsDisplayVsync,
            boolean rayNeoSyncFusion,
            boolean fullSbs,
            float thundercomputeSbsAspect);

    private static native String nativeInitializeDevicePose(
            long handle,
            int width,
            int height,
            int refreshHz,
            float left,
            float right,
            float top,
            float bottom,
            double samplePeriod,
            boolean singleBuffer,
            boolean fullSbs);

    private static native String nativeReconfigureDisplay(
            long handle, int width, int height, int refreshHz);

    private static native void nativeSample(
            long handle, long hostTimestampNanos, byte[] report);

    private static native void nativeDevicePose(
            long handle,
            long hostTimestampNanos,
            long deviceTimestampNanos,
            float[] orientationXyzw);

    /**
     * Unlike the other native methods, this one is package-visible and called without a Java
     * wrapper.
     */
    static native boolean nativeDeviceVsyncReady(long handle);

    private static native void nativeDisplayVsync(
            long handle, long hostTimestampNanos, long deviceTimestampNanos);

    private static native String nativeUpdateReportCalibration(
            long handle,
            float[] temperature,
            byte[] factoryBiasRecord,
            float[] magneticMatrix,
            float[] magneticBias);
}
