// Stand-in for the Sunshine Android host library's SunshineAudioFormat: PCM layout of one packet.
package dev.lizardbyte.sunshine.android;

public final class SunshineAudioFormat {
    private final int sampleRate;
    private final int channelCount;
    private final int frameSize;

    public SunshineAudioFormat(int sampleRate, int channelCount, int frameSize) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.frameSize = frameSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    /** Frames in one audio packet. */
    public int getFrameSize() {
        return frameSize;
    }

    /** Samples in one audio packet, over all channels. */
    public int sampleCount() {
        return frameSize * channelCount;
    }
}
