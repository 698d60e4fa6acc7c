/*
 * Declares the JNI functions of the arctrl_mirror library used by the AirPlay client and
 * screen-mirror code. Most of them take a long handle first. AirPlayClient passes the value from
 * nativeCreateClient, while nativeCreateScreenMirror returns another long built from host,
 * encoder, pairing and receiver arguments plus four callback objects. Every member except
 * deriveHappyCastVideoKey is package-private.
 */
package com.nortevo.airplay;

import android.view.Surface;

import java.nio.ByteBuffer;

public final class AirPlayNative {
    static {
        // The library loads during class initialization, before any native method here can be
        // invoked.
        System.loadLibrary("arctrl_mirror");
    }

    private AirPlayNative() {
    }

    static native long nativeCreateClient(String host, int port);
    static native void nativeDestroyClient(long handle);

    static native void nativeConnect(long handle);
    static native void nativeSetIoTimeoutSeconds(long handle, int seconds);
    static native void nativeClose(long handle);
    static native void nativeStartScreenMirror(long handle);
    static native void nativeStopScreenMirror(long handle);
    static native void nativeDestroyScreenMirror(long handle);
    static native Surface nativePrepareScreenMirror(long handle, boolean requireNonPersistent);
    static native int[] nativeScreenMirrorVideoFormat(long handle);
    /**
     * Audio can be sent as a slice of a byte array, or through the variant below as a slice of a
     * ByteBuffer with an added long pts.
     */
    static native void nativeSendScreenMirrorAudio(
            long handle,
            byte[] data,
            int offset,
            int length);

    static native void nativeSendScreenMirrorAudioBuffer(
            long handle,
            ByteBuffer data,
            int offset,
            int length,
            long pts);
    /**
     * Settings are passed flat as primitives and strings, and the last four arguments are
     * AirPlayScreenMirror callback interfaces.
     */
    static native long nativeCreateScreenMirror(
            String host,
            int port,
            int width,
            int height,
            int bitRate,
            int fps,
            float iFrameIntervalSeconds,
            int bitRateMode,
            boolean disableBFrames,
            boolean prependSpsPpsToIdrFrames,
            boolean allowLowLatencyHints,
            boolean encoderPriorityEnabled,
            boolean operatingRateEnabled,
            float operatingRateFps,
            int statsIntervalFrames,
            String receiverProfile,
            String pairingPin,
            String savedPairingId,
            String savedEd25519PublicHex,
            String savedEd25519SeedHex,
            String handshakeTracePath,
            String receiverName,
            String receiverModel,
            String receiverRmodel,
            String receiverRaopModel,
            String receiverSourceVersion,
            String receiverFeaturesText,
            String receiverRaopFeaturesText,
            int receiverSelectedPort,
            int receiverRaopPort,
            int receiverMirrorPort,
            AirPlayScreenMirror.PairingPinProvider pairingPinProvider,
            AirPlayScreenMirror.PairingCredentialsListener pairingCredentialsListener,
            AirPlayScreenMirror.StatsListener statsListener,
            AirPlayScreenMirror.ErrorListener errorListener);
    static native byte[] nativeGetInfo(long handle);
    static native byte[] nativePairTransientRaw(long handle);
    static native void nativeStartHapPinPairing(long handle);
    /**
     * The only public declaration, callable from outside the package; it takes a byte array and a
     * handle and returns bytes.
     */
    public static native byte[] deriveHappyCastVideoKey(byte[] channelBind, long handle);
}
