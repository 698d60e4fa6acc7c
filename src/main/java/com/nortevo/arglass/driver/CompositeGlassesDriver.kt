package com.nortevo.arglass.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager

import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.SessionFeature

import java.util.concurrent.Executor

/**
 * Driver whose session spans a primary USB device plus companion devices.
 */
internal interface CompositeGlassesDriver : GlassesDriver {
    /**
     * Picks, from every attached device, those to be opened together with the primary.
     */
    fun companionDevices(allDevices: Collection<UsbDevice>, primary: UsbDevice): List<UsbDevice>

    /**
     * Implementations must override this overload, because the ConnectivityManager overload below
     * falls back to it by default.
     */
    fun openComposite(
        usbManager: UsbManager,
        devices: List<UsbDevice>,
        model: GlassesModel,
        feature: SessionFeature,
        executor: Executor,
        listener: ArGlassesListener,
    ): DriverSession

    /**
     * Overload that also receives the ConnectivityManager; by default it ignores it and
     * delegates to the USB-only overload.
     */
    fun openComposite(
        connectivityManager: ConnectivityManager?,
        usbManager: UsbManager,
        devices: List<UsbDevice>,
        model: GlassesModel,
        feature: SessionFeature,
        executor: Executor,
        listener: ArGlassesListener,
    ): DriverSession = openComposite(
        usbManager = usbManager,
        devices = devices,
        model = model,
        feature = feature,
        executor = executor,
        listener = listener,
    )
}
