/*
 * Works out MediaTek-specific decoder tuning from a codec name. dedicatedVariant looks for a
 * hardware ".lowlatency" twin of a C2 decoder, and supports checks that twin against a stream's
 * size and rate. nativeTuning then puts the twin's name, or null, ahead of the low-latency switch
 * keys from options. On Android S and later, options(String) opens a short-lived probe codec so
 * that options(MediaCodec, String) can query vendor parameters, and it releases the probe in a
 * finally block.
 */
package com.limelight.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** MediaTek C2/OMX decoder probing and vendor tuning. */
public final class MediaTekDecoder {
    /**
     * Package-visible legacy switch, added only for OMX MediaTek names; StreamingDecoderTuning
     * writes the same literal for some Amazon decoders.
     */
    static final String VDEC_LOW_LATENCY_KEY = "vdec-lowlatency";

    private static final String[] NO_OPTIONS = new String[0];
    /**
     * Candidate C2 vendor keys, checked in this order; each one is kept only if the codec
     * advertises it as an integer parameter.
     */
    private static final String[] LOW_LATENCY_KEYS = {
            "vendor.mtk.c2.mode.game",
            "vendor.mtk.c2.mode.lowlatency",
            "vendor.mtk.vdec.low-latency.mode",
            "vendor.mtk.vdec.ultra-low-latency",
            "vendor.low-latency.enable",
    };

    private MediaTekDecoder() {
    }

    /**
     * Case-insensitive prefix test that throws on a null name, which is why options(String)
     * screens out null first.
     */
    public static boolean matches(String codecName) {
        String name = codecName.toLowerCase(Locale.ROOT);
        return name.startsWith("c2.mtk.") || name.startsWith("omx.mtk.");
    }

    /**
     * Looks up the hardware ".lowlatency" variant of a MediaTek C2 decoder that has video
     * capabilities for the given MIME type.
     */
    public static MediaCodecInfo dedicatedVariant(String codecName, String mimeType) {
        if (codecName == null) {
            return null;
        }

        String lowercase = codecName.toLowerCase(Locale.ROOT);
        // Only C2 MediaTek decoders get a twin, and a name that already ends in ".lowlatency"
        // (exact case) is not extended again.
        if (!lowercase.startsWith("c2.mtk.") || codecName.endsWith(".lowlatency")) {
            return null;
        }

        String variantName = codecName + ".lowlatency";
        // The scan covers every codec, encoders included, so mismatched names and encoders are
        // filtered by hand; the first match that is not skipped decides the result even when it
        // lacks video capabilities.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!info.getName().equalsIgnoreCase(variantName) || info.isEncoder()) {
                continue;
            }
            // From Android Q on, software-only or non-accelerated entries are skipped; on older
            // releases any decoder with the name is accepted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && (!info.isHardwareAccelerated() || info.isSoftwareOnly())) {
                continue;
            }

            try {
                MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mimeType);
                return capabilities.getVideoCapabilities() == null ? null : info;
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        return null;
    }

    public static boolean supports(MediaCodecInfo info, String mimeType, int width, int height, int fps) {
        if (info == null) {
            return false;
        }

        try {
            MediaCodecInfo.VideoCapabilities video = info.getCapabilitiesForType(mimeType)
                    .getVideoCapabilities();
            // A positive fps checks size and frame rate together, while zero or a negative value
            // checks size only; for example, 1920x1080 at 0 fps calls only isSizeSupported(1920,
            // 1080).
            return fps > 0
                    ? video.areSizeAndRateSupported(width, height, fps)
                    : video.isSizeSupported(width, height);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Slot 0 holds the dedicated name or null, followed by the option keys of whichever codec will
     * run. Before Android S, "omx.mtk.video.decoder.avc" with no dedicated info gives [null,
     * "vdec-lowlatency"], and a non-MediaTek name gives [null].
     */
    public static String[] nativeTuning(String configuredName, MediaCodecInfo dedicatedInfo) {
        String dedicatedName = dedicatedInfo == null ? null : dedicatedInfo.getName();
        String[] options = options(dedicatedName != null ? dedicatedName : configuredName);
        String[] tuning = new String[options.length + 1];
        tuning[0] = dedicatedName;
        System.arraycopy(options, 0, tuning, 1, options.length);
        return tuning;
    }

    private static boolean usesLegacyKey(String codecName) {
        String name = codecName.toLowerCase(Locale.ROOT);
        return name.startsWith("omx.mtk.");
    }

    public static String[] options(String codecName) {
        if (codecName == null || !matches(codecName)) {
            return NO_OPTIONS;
        }

        // getSupportedVendorParameters exists only from Android S, so older releases skip creating
        // a probe codec.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return options(null, codecName);
        }

        MediaCodec probe = null;
        try {
            probe = MediaCodec.createByCodecName(codecName);
            return options(probe, codecName);
        } catch (IOException | RuntimeException e) {
            Log.w("StreamingDecoder", "Cannot query " + codecName, e);
            return options(null, codecName);
        } finally {
            // Release runs on every path, and a release failure is only logged, so it cannot
            // replace the computed result.
            if (probe != null) {
                try {
                    probe.release();
                } catch (RuntimeException e) {
                    Log.w("StreamingDecoder", "Cannot release " + codecName, e);
                }
            }
        }
    }

    public static String[] options(MediaCodec codec, String codecName) {
        if (!matches(codecName)) {
            return NO_OPTIONS;
        }

        ArrayList<String> switches = new ArrayList<>();
        if (usesLegacyKey(codecName)) {
            switches.add(VDEC_LOW_LATENCY_KEY);
        }

        // With a null codec or before Android S, only the legacy key can be returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && codec != null) {
            try {
                List<String> supported = codec.getSupportedVendorParameters();
                for (String key : LOW_LATENCY_KEYS) {
                    if (!supported.contains(key)) {
                        continue;
                    }

                    MediaCodec.ParameterDescriptor descriptor = codec.getParameterDescriptor(key);
                    if (descriptor == null
                            || descriptor.getType() != android.media.MediaFormat.TYPE_INTEGER) {
                        continue;
                    }

                    switches.add(key);
                }
            } catch (RuntimeException e) {
                Log.w("StreamingDecoder", "Cannot read vendor switches for " + codecName, e);
            }
        }

        return switches.toArray(new String[0]);
    }
}
