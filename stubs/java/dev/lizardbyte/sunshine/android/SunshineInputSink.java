// Stand-in for the Sunshine Android host library's SunshineInputSink (input that clients send).
package dev.lizardbyte.sunshine.android;

public interface SunshineInputSink {
    void onTouch(int eventType, int rotation, int pointerId, float x, float y, float pressure,
                 float major, float minor);

    void onAbsoluteMouse(float x, float y, float width, float height);

    void onRelativeMouse(int dx, int dy);

    void onMouseButton(int button, boolean release);

    void onMouseScroll(int vertical, int horizontal);

    void onKeyboard(int windowsKeyCode, boolean release, int flags);

    void onUnicode(String text);

    void onGamepadConnection(int controller, boolean connected);

    void onGamepad(int controller, int buttons, int lt, int rt, int lsX, int lsY, int rsX, int rsY);
}
