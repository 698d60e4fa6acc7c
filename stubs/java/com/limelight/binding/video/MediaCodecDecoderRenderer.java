// Stand-in for Moonlight's com.limelight.binding.video.MediaCodecDecoderRenderer. It decodes
// nothing; it finds whether the device has an H.264 decoder and keeps the surface it would render to.
package com.limelight.binding.video;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.view.Surface;

import com.limelight.preferences.PreferenceConfiguration;

public class MediaCodecDecoderRenderer {
    private static final int COLOR_SPACE_REC_709 = 1;
    private static final int COLOR_RANGE_LIMITED = 0;

    private final boolean avcSupported;
    private Surface renderSurface;

    public MediaCodecDecoderRenderer(Context context, PreferenceConfiguration prefs, CrashListener crashListener,
                                     int consecutiveCrashCount, boolean meteredData, boolean requestedHdr,
                                     String glRenderer, Object perfListener) {
        boolean found = false;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                found |= type.equalsIgnoreCase("video/avc");
            }
        }
        avcSupported = found;
    }

    public boolean isAvcSupported() {
        return avcSupported;
    }

    public void setRenderSurface(Surface renderSurface) {
        this.renderSurface = renderSurface;
    }

    public int getPreferredColorSpace() {
        return COLOR_SPACE_REC_709;
    }

    public int getPreferredColorRange() {
        return COLOR_RANGE_LIMITED;
    }
}
