// Stand-in for the Sunshine Android host library's SunshineAudioSource (PCM input of the host).
package dev.lizardbyte.sunshine.android;

public interface SunshineAudioSource {
    void start(SunshineAudioFormat format);

    /** Reads up to frameCount interleaved float frames; returns the frames read, -1 once stopped. */
    int read(float[] buffer, int frameCount);

    void stop();
}
