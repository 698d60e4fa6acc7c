package io.nortevo.arlinux.usbdisplay;

import io.nortevo.arlinux.usbdisplay.IUsbScreenListener;

/** Binder interface of UsbScreenService, used by UsbScreens across processes. */
interface IUsbScreenService {
    Bundle snapshot();
    void requestPermission(String device);
    void selectDisplay(int displayId);
    void listen(IUsbScreenListener listener);
    void unlisten(IUsbScreenListener listener);
    void completeHandoff();
}
