/*
 * Holds one immutable snapshot of the camera surface's phase, source, frame and byte counters and
 * surface size, and renders it as three or four lines of debug text.
 */
package com.nortevo.arglass

/** Status snapshot of the camera surface. */
public class ArGlassCameraSurfaceStatus @JvmOverloads constructor(
    public val phase: String,
    public val sourceName: String?,
    public val framesRead: Long,
    public val framesRendered: Long,
    public val codecConfigFrames: Long,
    public val keyFrames: Long,
    public val bytesRead: Long,
    public val lastFrameBytes: Int,
    public val detail: String?,
    public val surfaceWidth: Int = 0,
    public val surfaceHeight: Int = 0,
) {
    /** Formats the status as multi-line debug text. */
    public fun toDebugString(): String {
        // With no source name, a fixed placeholder label heads the text instead.
        val source = sourceName ?: "未打开摄像头"
        // A null or blank detail adds nothing; otherwise it goes on its own fourth line.
        val detailText = detail?.takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty()
        // Integer division floors bytes to whole KiB, so 3000 bytes shows as 2 KiB.
        return "$source：$phase\n" +
            "读 $framesRead 帧，显示 $framesRendered 帧，VPS/SPS/PPS=$codecConfigFrames，关键帧=$keyFrames\n" +
            "${bytesRead / 1024} KiB，last=$lastFrameBytes bytes$detailText"
    }
}
