// Stand-in for Moonlight's com.limelight.binding.video.CrashListener (decoder crash callback).
package com.limelight.binding.video;

public interface CrashListener {
    void notifyCrash(Exception e);
}
