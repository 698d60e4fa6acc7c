// Stand-in for Moonlight's com.limelight.preferences.PreferenceConfiguration: stream settings read
// from the default shared preferences.
package com.limelight.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceConfiguration {
    public enum FormatOption {
        AUTO,
        FORCE_HEVC,
        FORCE_H264
    }

    public int width;
    public int height;
    public int fps;
    public FormatOption videoFormat;
    public int framePacing;

    public static PreferenceConfiguration readPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        PreferenceConfiguration config = new PreferenceConfiguration();
        String resolution = prefs.getString("list_resolution", "1280x720");
        int split = resolution.indexOf('x');
        config.width = Integer.parseInt(resolution.substring(0, split));
        config.height = Integer.parseInt(resolution.substring(split + 1));
        config.fps = Integer.parseInt(prefs.getString("list_fps", "60"));
        config.videoFormat = FormatOption.valueOf(prefs.getString("video_format", FormatOption.AUTO.name()));
        config.framePacing = prefs.getInt("frame_pacing", 0);
        return config;
    }

    /** Kbps: 10 Mbps for 1280x720 at 30 fps, growing with the pixel count and half as fast with fps. */
    public static int getDefaultBitrate(String resString, String fpsString) {
        int split = resString.indexOf('x');
        long pixels = (long) Integer.parseInt(resString.substring(0, split))
                * Integer.parseInt(resString.substring(split + 1));
        double fpsFactor = 1 + (Integer.parseInt(fpsString) - 30) / 60.0;
        return (int) Math.round(10000 * (pixels / (1280.0 * 720.0)) * Math.max(fpsFactor, 0.5));
    }
}
