package com.nortevo.arglass.tracking;

import android.view.Display;

/** Context callbacks expected by the native renderer. */
public interface RenderHost {
    void requestRenderSurfaceStart(long instance);

    void onGlassesAction(int count, int keyCode, int mask, long timestamp);

    /** Preferred output display id; none by default. */
    default int preferredOutputDisplayId() {
        return Display.INVALID_DISPLAY;
    }
}
