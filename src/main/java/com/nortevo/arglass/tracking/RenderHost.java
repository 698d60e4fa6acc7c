package com.nortevo.arglass.tracking;

/** Context callbacks expected by the native renderer. */
public interface RenderHost {
    void requestRenderSurfaceStart(long instance);

    void onGlassesAction(int count, int keyCode, int mask, long timestamp);

    /** Preferred output display id; -1 by default. */
    default int preferredOutputDisplayId() {
        // -1 stays unless an implementation overrides this with a specific display id.
        return -1;
    }
}
