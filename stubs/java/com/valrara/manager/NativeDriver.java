// Stand-in for com.valrara.manager.NativeDriver, the DisplayLink user-space driver's Java entry, which
// no registry serves. The driver and its device protocol are not rebuilt: devices are accepted and
// tracked, but no monitor is ever reported, so no encoder exists to take a mode or a frame.
package com.valrara.manager;

import com.valrara.manager.display.DisplayMode;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Set;

public final class NativeDriver {
    private final Set<String> devices = new LinkedHashSet<>();
    private NativeDriverListener listener;

    /** 0 when the driver is created; -1 when it already was. */
    public synchronized int create(NativeDriverListener listener, String firmwareDir, boolean enableLogging) {
        if (this.listener != null) return -1;
        this.listener = listener;
        return 0;
    }

    public synchronized void destroy() {
        devices.clear();
        listener = null;
    }

    /** 0 when the device is taken; -1 without a driver or with no descriptors. */
    public synchronized int usbDeviceAttached(String deviceName, int fd, byte[] descriptors, int length) {
        if (listener == null || descriptors == null || length <= 0 || length > descriptors.length) return -1;
        devices.add(deviceName);
        return 0;
    }

    public synchronized int usbDeviceDetached(String deviceName) {
        return devices.remove(deviceName) ? 0 : -1;
    }

    /** No monitor was reported, so no encoder can take a mode. */
    public int setMode(long encoder, DisplayMode mode, int stride, int pixelFormat) {
        return -1;
    }

    /** No monitor was reported, so no encoder can take a frame. */
    public int postFrame(long encoder, ByteBuffer frame) {
        return -1;
    }
}
