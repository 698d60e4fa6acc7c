/*
 * Defines the contract for a glasses driver: identify a USB device as a model, list glasses found
 * in software, and open a session over software or USB. Every member has a default, so a driver
 * overrides only what it supports. Open calls that are not overridden throw IllegalStateException
 * naming the driver id, and the ConnectivityManager overload forwards to the USB-only one.
 */
package com.nortevo.arglass.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager

import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.ConnectedGlasses
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.SessionFeature

import java.util.concurrent.Executor

internal interface GlassesDriver {
    /**
     * Compared with GlassesModel.driverId when the registry looks up a driver; the first driver
     * with a matching id wins.
     */
    val id: String

    /**
     * Null means this driver does not recognise the device, and the registry then asks the next
     * driver.
     */
    fun identify(device: UsbDevice): GlassesModel? = null

    fun discover(): List<ConnectedGlasses> = emptyList()

    /**
     * Returns ALL whatever singleBuffer is.
     */
    fun phoneAtwFeature(singleBuffer: Boolean): SessionFeature = SessionFeature.ALL

    fun openSoftware(
        glasses: ConnectedGlasses,
        feature: SessionFeature,
        executor: Executor,
        listener: ArGlassesListener,
    ): DriverSession {
        throw IllegalStateException("Driver $id does not support software connections")
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    @Throws(InterruptedException::class)
    fun open(
        usbManager: UsbManager,
        device: UsbDevice,
        model: GlassesModel,
        feature: SessionFeature,
        executor: Executor,
        listener: ArGlassesListener,
    ): DriverSession {
        throw IllegalStateException("Driver $id does not support USB connections")
    }

    /**
     * Overload that also receives the ConnectivityManager; by default it ignores it and
     * delegates to the USB-only overload.
     */
    @Throws(InterruptedException::class)
    fun open(
        connectivityManager: ConnectivityManager?,
        usbManager: UsbManager,
        device: UsbDevice,
        model: GlassesModel,
        feature: SessionFeature,
        executor: Executor,
        listener: ArGlassesListener,
    ): DriverSession = open(
        usbManager = usbManager,
        device = device,
        model = model,
        feature = feature,
        executor = executor,
        listener = listener,
    )
}
