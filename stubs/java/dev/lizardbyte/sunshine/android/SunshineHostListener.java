// Stand-in for the Sunshine Android host library's SunshineHostListener.
package dev.lizardbyte.sunshine.android;

public interface SunshineHostListener {
    void onClientDisconnected(String clientName);

    void onEncoderError(String message);
}
