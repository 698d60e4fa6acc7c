/*
 * Builds the full native tuning array. The MediaTek entries from MediaTekDecoder come first,
 * followed by "key=value" strings for other vendors' low-latency parameters, chosen by codec-name
 * prefix.
 */
package com.limelight.codec;

import android.media.MediaCodecInfo;
import android.os.Build;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Vendor low-latency decoder options passed to the native decoder path. */
public final class StreamingDecoderTuning {
    private StreamingDecoderTuning() {
    }

    public static boolean isQualcomm(String codecName) {
        String name = codecName.toLowerCase(Locale.ROOT);
        return name.startsWith("omx.qcom.") || name.startsWith("c2.qti.");
    }

    public static Map<String, Integer> vendorOptions(String codecName) {
        Map<String, Integer> options = new LinkedHashMap<>();
        String name = codecName.toLowerCase(Locale.ROOT);

        // The Amazon check sits outside the vendor chain, so an omx.amlogic. decoder on an Amazon
        // device gets both vdec-lowlatency and vendor.low-latency.enable.
        if (Build.MANUFACTURER.equalsIgnoreCase("amazon")
                && (name.startsWith("omx.amlogic.") || name.startsWith("omx.amazon."))) {
            options.put("vdec-lowlatency", 1);
        }

        // At most one vendor branch applies to a name, and the LinkedHashMap keeps insertion
        // order, so the two HiSilicon entries stay req then rdy.
        if (isQualcomm(name)) {
            options.put("vendor.qti-ext-dec-low-latency.enable", 1);
        } else if (name.startsWith("omx.hisi.") || name.startsWith("c2.hisi.")) {
            options.put("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req", 1);
            options.put("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-rdy", -1);
        } else if (name.startsWith("omx.exynos.") || name.startsWith("c2.exynos.")) {
            options.put("vendor.rtc-ext-dec-low-latency.enable", 1);
        } else if (name.startsWith("omx.amlogic.") || name.startsWith("c2.amlogic.")) {
            options.put("vendor.low-latency.enable", 1);
        }

        return options;
    }

    public static String[] nativeTuning(String configuredName, MediaCodecInfo dedicatedInfo) {
        String[] mediaTek = MediaTekDecoder.nativeTuning(configuredName, dedicatedInfo);
        // vendorOptions lowercases the name and would throw on null, so a null name returns only
        // the MediaTek part.
        if (configuredName == null) {
            return mediaTek;
        }

        Map<String, Integer> vendor = vendorOptions(configuredName);
        // For example, "c2.qti.avc.decoder" with no dedicated info yields [null,
        // "vendor.qti-ext-dec-low-latency.enable=1"].
        String[] tuning = Arrays.copyOf(mediaTek, mediaTek.length + vendor.size());
        int index = mediaTek.length;
        for (Map.Entry<String, Integer> option : vendor.entrySet()) {
            tuning[index++] = option.getKey() + "=" + option.getValue();
        }
        return tuning;
    }
}
