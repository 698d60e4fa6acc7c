/*
 * Owns one native tracking instance, created when the object is constructed and freed by close.
 * accept passes a calibrated IMU sample, with timestamps shifted back by the measurement delay,
 * and returns native code's float array, or null once closed. Both methods are synchronized, so
 * close cannot free the handle while a sample is in flight.
 */
package com.nortevo.arctrl.arglasslib3dof;

import com.nortevo.arglass.ImuSample;
import com.nortevo.arglass.ImuTransportMetadata;

final class LibraryTrackingSession implements AutoCloseable {
    static {
        // The library must be loaded in the static initializer, because the handle field
        // initializer calls nativeCreate.
        System.loadLibrary("ar_glass_lib_3dof");
    }

    private long handle = nativeCreate();

    synchronized float[] accept(
            ImuSample sample,
            LibrarySensorCalibration.Sample calibration) {
        if (handle == 0) return null;
        ImuTransportMetadata transport = sample.getTransportMetadata();
        Long rawSensortime = transport == null ? null
                : transport.getSensorTimestampNanos();
        long delay = transport != null && transport.getMeasurementDelayNanos() != null
                ? transport.getMeasurementDelayNanos() : 0L;
        // The delay must lie between 0 and both timestamps, so the shifted times never go
        // negative. For example, host 10_000_000 and device 8_000_000 with delay 3_000_000 become
        // 7_000_000 and 5_000_000; the sensor time is not shifted.
        if (delay < 0 || delay > sample.getDeviceTimestampNanos()
                || delay > sample.getHostTimestampNanos())
            throw new IllegalArgumentException("Invalid device measurement delay");
        return nativeSample(
                handle,
                sample.getHostTimestampNanos() - delay,
                sample.getDeviceTimestampNanos() - delay,
                rawSensortime == null
                        ? sample.getDeviceTimestampNanos()
                        : rawSensortime,
                calibration.angularVelocity,
                calibration.acceleration,
                calibration.magneticField,
                sample.getTemperatureCelsius(),
                calibration.dataMask);
    }

    /**
     * Zeroing the handle makes repeated close calls no-ops and makes later accept calls return
     * null.
     */
    @Override public synchronized void close() {
        if (handle == 0) return;
        nativeDestroy(handle);
        handle = 0;
    }

    private static native long nativeCreate();

    private static native float[] nativeSample(
            long handle,
            long hostTimestampNanos,
            long deviceTimestampNanos,
            long sensorTimestampNanos,
            float[] angularVelocity,
            float[] acceleration,
            float[] magneticField,
            float temperaturecelsius,
            int dataMask);

    private static native void nativeDestroy(long handle);
}
