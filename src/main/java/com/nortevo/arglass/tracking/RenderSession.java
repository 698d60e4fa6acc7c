/*
 * Contract for a rendering session: attaching or detaching an output Surface, setting a producer
 * surface, startup calls, graphics API choice, recentering, diagnostics and access to its
 * Rendering. It also receives device connection callbacks as a PhoneAtwDeviceConnection.Consumer.
 */
package com.nortevo.arglass.tracking;

import android.content.Context;
import android.view.Surface;

import com.nortevo.arglass.PhoneAtwDeviceConnection;

public interface RenderSession extends AutoCloseable, PhoneAtwDeviceConnection.Consumer {
    enum GraphicsApi {
        OPEN_GLES,
        VULKAN
    }

    interface DeviceEventListener {
        void onSdkDeviceEvent(int eventType, byte[] payload, byte[] rawSample);
    }

    boolean isRunning();

    void setSingleBufferMode(boolean singleBufferAndFocus);

    void detach();

    void clearProducerSurface();

    void recenter();

    String dumpFault(String cause);

    void setPreferredDisplayRefreshRate(int refreshRate);

    void setProducerSurface(Surface surface);

    void attach(Surface surface);

    String initializeOne(
            Context appContext, boolean autoConnectUsb, DeviceEventListener deviceEventListener);

    void signalOneDpReady();

    void cancelOneStartup();

    void setGraphicsApi(GraphicsApi api);

    Rendering rendering();

    void startSitJoinCapture(String name, int seconds);

    boolean startImuReplay(String path, int decimation);

    String stats();

    @Deprecated
    default void releaseUsb() {
        // Forwards to releaseInput, which the @Override shows is declared by the Consumer
        // interface.
        releaseInput();
    }

    @Override
    void releaseInput();

    @Override
    void close();
}
