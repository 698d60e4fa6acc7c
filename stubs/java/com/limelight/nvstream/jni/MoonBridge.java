// Stand-in for Moonlight's com.limelight.nvstream.jni.MoonBridge: only the protocol constants
// the callers use.
package com.limelight.nvstream.jni;

public class MoonBridge {
    public static final int VIDEO_FORMAT_H264 = 0x0001;
    public static final int AUDIO_CONFIGURATION_STEREO = 2; // channel count

    public static final byte LI_TOUCH_EVENT_DOWN = 0x01;
    public static final byte LI_TOUCH_EVENT_UP = 0x02;
    public static final byte LI_TOUCH_EVENT_MOVE = 0x03;
    public static final byte LI_TOUCH_EVENT_CANCEL_ALL = 0x07;

    public static final byte KEY_ACTION_DOWN = 0x03;
    public static final byte KEY_ACTION_UP = 0x04;

    public static final byte BUTTON_LEFT = 0x01;
    public static final byte BUTTON_MIDDLE = 0x02;
    public static final byte BUTTON_RIGHT = 0x03;
}
