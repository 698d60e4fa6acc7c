package io.nortevo.arlinux.usbdisplay;

/** Told by UsbScreenService when its snapshot changes. */
oneway interface IUsbScreenListener {
    void onChanged();
}
