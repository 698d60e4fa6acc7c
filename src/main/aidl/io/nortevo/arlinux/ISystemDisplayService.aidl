package io.nortevo.arlinux;

import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import io.nortevo.arlinux.ISystemWindowPolicy;

// The shell-side display service (DisplayService) as the app sees it. Displays are ids of the
// virtual displays the service created for this caller.
interface ISystemDisplayService {
    int create(in Surface surface, int width, int height, int densityDpi, IBinder token, ISystemWindowPolicy policy);
    void resize(int display, in Surface surface, int width, int height, int densityDpi);
    void launch(int display, in Intent intent);
    void focus(int display);
    void motion(int display, in MotionEvent event);
    void key(int display, in KeyEvent event);
    void text(int display, String text);
    void closeApp(int display);
    Bundle accessibility(int display, in Bundle request);
    Bundle inputMethodState();
    void configureInputMethod(String component, boolean enabled, boolean active);
    void startPlaybackAudio(in String[] packages, int sampleRateHz, in ParcelFileDescriptor output);
    void stopPlaybackAudio();
    int resolveExternalOutputDisplay(int physicalId);
    boolean ownsKeyboardFocus();
    int uid();
    void attachHost(IBinder host);
    void shutdown();
}
