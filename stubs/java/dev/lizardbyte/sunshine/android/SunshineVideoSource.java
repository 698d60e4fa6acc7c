// Stand-in for the Sunshine Android host library's SunshineVideoSource (encoder surface input).
package dev.lizardbyte.sunshine.android;

import android.view.Surface;

public interface SunshineVideoSource {
    void start(Surface surface, int width, int height, int frameRate);

    void stop();
}
