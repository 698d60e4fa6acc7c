package com.nortevo.arglass

/** One encoded (H.265 Annex B) frame read from a glasses camera. */
public class ArGlassCameraFrame(
    public val data: ByteArray,
    public val presentationTimeUs: Long,
) {
    private val nalTypes: List<Int> by lazy {
        buildList {
            var index = 0
            while (index + 3 < data.size) {
                // A start code is 00 00 01 (optionally after another 00); the NAL header follows.
                if (data[index] == 0.toByte() && data[index + 1] == 0.toByte() && data[index + 2] == 1.toByte()) {
                    add((data[index + 3].toInt() shr 1) and 0x3f)
                    index += 3
                } else index++
            }
        }
    }

    /** Carries VPS, SPS or PPS (NAL types 32-34). */
    public val codecConfig: Boolean get() = nalTypes.any { it in 32..34 }

    /** Carries an IRAP picture (NAL types 16-23). */
    public val keyFrame: Boolean get() = nalTypes.any { it in 16..23 }
}
