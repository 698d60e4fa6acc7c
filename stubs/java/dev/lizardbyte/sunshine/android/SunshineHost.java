// Stand-in for the Sunshine Android host library's SunshineHost (the GameStream host program). The
// host itself is not rebuilt: start() fails with its own message, as no streaming host runs here, so
// the host is never running; the sources, sink, listener and PIN handed to it are not used.
package dev.lizardbyte.sunshine.android;

import java.io.File;

public final class SunshineHost implements AutoCloseable {
    private final SunshineHostConfig config;

    public SunshineHost(SunshineHostConfig config) {
        this.config = config;
    }

    public void setVideoSource(SunshineVideoSource source) {
    }

    public void setAudioSource(SunshineAudioSource source) {
    }

    public void setInputSink(SunshineInputSink sink) {
    }

    public void setListener(SunshineHostListener listener) {
    }

    public void start() {
        throw new IllegalStateException("No streaming host runs on this host (Sunshine host stand-in)");
    }

    public boolean isRunning() {
        return false;
    }

    /** The host's TLS certificate (PEM); no host here ever makes one. */
    public File getCertificateFile() {
        return new File(config.stateDir, "cert.pem");
    }

    public void submitPin(String pin) {
    }

    @Override
    public void close() {
    }
}
