// Stand-in for Moonlight's com.limelight.nvstream.NvConnection. No stream protocol is spoken and no
// video or audio arrives: start() tells the listener so with its own message and reports the
// connection stage as failed; stop() has nothing to close; input calls are accepted and dropped.
package com.limelight.nvstream;

import android.content.Context;

import com.limelight.binding.audio.AndroidAudioRenderer;
import com.limelight.binding.video.MediaCodecDecoderRenderer;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.LimelightCryptoProvider;

import java.security.cert.X509Certificate;

public class NvConnection {
    private static final String STAGE = "connection";

    private final ComputerDetails.AddressTuple host;

    public NvConnection(Context context, ComputerDetails.AddressTuple host, int httpsPort, String uniqueId,
                        StreamConfiguration config, LimelightCryptoProvider cryptoProvider,
                        X509Certificate serverCert) {
        this.host = host;
    }

    public void start(AndroidAudioRenderer audioRenderer, MediaCodecDecoderRenderer videoRenderer,
                      NvConnectionListener connectionListener) {
        new Thread(() -> {
            connectionListener.stageStarting(STAGE);
            connectionListener.displayMessage("No Moonlight stream protocol on this host (NvConnection stand-in): "
                    + host.address + ":" + host.port);
            connectionListener.stageFailed(STAGE, 0, -1);
        }, "nvconnection-start").start();
    }

    public void stop() {
    }

    public void sendTouchEvent(byte eventType, int pointerId, float x, float y, float pressureOrDistance,
                               float contactAreaMajor, float contactAreaMinor, short rotation) {
    }

    public void sendKeyboardInput(short keyMap, byte keyDirection, byte modifier, byte flags) {
    }

    public void sendMousePosition(short x, short y, short referenceWidth, short referenceHeight) {
    }

    public void sendMouseButtonDown(byte mouseButton) {
    }

    public void sendMouseButtonUp(byte mouseButton) {
    }

    public void sendMouseHighResScroll(short scrollAmount) {
    }

    public void sendMouseHighResHScroll(short scrollAmount) {
    }

    public void sendControllerInput(short controllerNumber, short activeGamepadMask, int buttonFlags,
                                    byte leftTrigger, byte rightTrigger, short leftStickX, short leftStickY,
                                    short rightStickX, short rightStickY) {
    }
}
