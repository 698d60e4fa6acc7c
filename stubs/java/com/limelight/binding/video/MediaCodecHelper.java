// Stand-in for Moonlight's com.limelight.binding.video.MediaCodecHelper; remembers the GL renderer
// name the decoder is set up for.
package com.limelight.binding.video;

import android.content.Context;

public class MediaCodecHelper {
    static volatile String glRenderer;

    public static void initialize(Context context, String glRenderer) {
        MediaCodecHelper.glRenderer = glRenderer;
    }
}
