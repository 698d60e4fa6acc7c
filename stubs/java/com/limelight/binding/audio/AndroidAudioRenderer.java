// Stand-in for Moonlight's com.limelight.binding.audio.AndroidAudioRenderer; no audio is played.
package com.limelight.binding.audio;

import android.content.Context;

public class AndroidAudioRenderer {
    public AndroidAudioRenderer(Context context, boolean enableAudioFx) {
    }
}
