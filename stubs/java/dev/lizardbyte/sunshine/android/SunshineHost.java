// Stand-in for the Sunshine Android host library's SunshineHost (the GameStream host program). The
// host itself is not rebuilt: start() makes the state directory and then fails with its own message,
// as no streaming host runs here, so the host is never running, no client connects, no video source
// is started and no input arrives. close() drops a PIN that was handed to it.
package dev.lizardbyte.sunshine.android;

import java.io.File;

public final class SunshineHost implements AutoCloseable {
    private final SunshineHostConfig config;
    private SunshineVideoSource videoSource;
    private SunshineAudioSource audioSource;
    private SunshineInputSink inputSink;
    private SunshineHostListener listener;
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
        throw new IllegalStateException("No streaming host runs on this host (Sunshine host stand-in)");
    }

    public boolean isRunning() {
        return false;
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
        pendingPin = null;
    }
}
