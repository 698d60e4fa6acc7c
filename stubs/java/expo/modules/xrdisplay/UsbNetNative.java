// Stand-in for expo.modules.xrdisplay.UsbNetNative (an Expo XR display module's user-space network
// over the glasses' USB link), which no registry serves. The USB network stack and the device are not
// rebuilt: no session starts, so every call reports that nothing is connected.
package expo.modules.xrdisplay;

public final class UsbNetNative {
    private UsbNetNative() {
    }

    /** A positive handle means started; this host has no USB network stack. */
    public static long start(int usbFd) {
        return -1L;
    }

    /** A positive id is a connection, 0 a timeout, -1 a refusal, anything lower unavailable. */
    public static long open(long handle, int port, int timeoutMs) {
        return -2L;
    }

    public static int read(long handle, long id, byte[] buffer, int offset, int length, int minimum, int timeoutMs) {
        return -1;
    }

    public static int write(long handle, long id, byte[] buffer, int offset, int length, int timeoutMs) {
        return -1;
    }

    public static void close(long handle, long id) {
    }

    public static void stop(long handle) {
    }
}
