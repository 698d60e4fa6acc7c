/*
 * Owns one native AirPlay client handle. The constructor creates it, every operation checks it
 * through requireOpen before forwarding to AirPlayNative, and close tears it down.
 */
package com.nortevo.airplay;

public final class AirPlayClient implements AutoCloseable {
    /**
     * Zero means closed; otherwise this holds whatever nativeCreateClient returned.
     */
    private long handle;

    public AirPlayClient(String host, int port) {
        handle = AirPlayNative.nativeCreateClient(host, port);
    }

    public void connect() {
        AirPlayNative.nativeConnect(requireOpen());
    }

    public void setIoTimeoutSeconds(int seconds) {
        AirPlayNative.nativeSetIoTimeoutSeconds(requireOpen(), seconds);
    }

    public byte[] getInfo() {
        return AirPlayNative.nativeGetInfo(requireOpen());
    }

    public byte[] pairTransientRaw() {
        return AirPlayNative.nativePairTransientRaw(requireOpen());
    }

    public void startHapPinPairing() {
        AirPlayNative.nativeStartHapPinPairing(requireOpen());
    }

    @Override
    public void close() {
        long current = handle;
        // Zeroing the field before the native calls turns repeated close calls into no-ops, and
        // nativeClose always runs before nativeDestroyClient.
        handle = 0;
        if (current != 0) {
            AirPlayNative.nativeClose(current);
            AirPlayNative.nativeDestroyClient(current);
        }
    }

    /**
     * Throws IllegalStateException once the client is closed, so native calls never receive a zero
     * handle from here.
     */
    private long requireOpen() {
        long current = handle;
        if (current == 0) {
            throw new IllegalStateException("AirPlayClient is closed");
        }
        return current;
    }
}
