// Stand-in for the Sunshine Android host library's SunshineHost (the GameStream host program). The
// host itself is not rebuilt: start() only marks it running, no client ever connects, so no video
// source is started and no input arrives; a PIN handed to it is kept for a pairing that never comes.
// close() stops the sources it was given and tells the listener.
package dev.lizardbyte.sunshine.android;

import java.io.File;

public final class SunshineHost implements AutoCloseable {
    private final SunshineHostConfig config;
    private SunshineVideoSource videoSource;
    private SunshineAudioSource audioSource;
    private SunshineInputSink inputSink;
    private SunshineHostListener listener;
    private volatile boolean running;
    private volatile String pendingPin;

    public SunshineHost(SunshineHostConfig config) {
        this.config = config;
    }

    public void setVideoSource(SunshineVideoSource source) {
        videoSource = source;
    }

    public void setAudioSource(SunshineAudioSource source) {
        audioSource = source;
    }

    public void setInputSink(SunshineInputSink sink) {
        inputSink = sink;
    }

    public void setListener(SunshineHostListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (!config.stateDir.isDirectory() && !config.stateDir.mkdirs()) {
            throw new IllegalStateException("Cannot create host state directory " + config.stateDir);
        }
        running = true;
    }

    public boolean isRunning() {
        return running;
    }

    /** The host's TLS certificate (PEM); it exists once the host has made one. */
    public File getCertificateFile() {
        return new File(config.stateDir, "cert.pem");
    }

    /** Accepts the PIN of the next client pairing request. */
    public void submitPin(String pin) {
        pendingPin = pin;
    }

    @Override
    public synchronized void close() {
        if (!running) {
            return;
        }
        running = false;
        pendingPin = null;
        if (videoSource != null) {
            videoSource.stop();
        }
        if (audioSource != null) {
            audioSource.stop();
        }
        if (listener != null) {
            listener.onClientDisconnected(config.hostName);
        }
    }
}
