package com.nortevo.arglass

import android.content.Context
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import com.nortevo.arglass.driver.CompositeGlassesDriver
import com.nortevo.arglass.driver.DriverSession
import com.nortevo.arglass.driver.GlassesDriverRegistry
import java.io.Closeable
import java.util.concurrent.Executor

/**
 * Open glasses: the driver session that [GlassesDriverRegistry] chose for the model, with the
 * model as that session resolved it.
 */
class ArGlassesSession internal constructor(
    val glasses: ConnectedGlasses,
    internal val driverSession: DriverSession,
) : Closeable {
    val model: GlassesModel get() = driverSession.resolvedModel ?: glasses.model

    fun queryDisplayProfile(): GlassesDisplayProfile? = driverSession.queryDisplayProfile()

    fun setDisplayProfile(profile: GlassesDisplayProfile): Boolean = driverSession.setDisplayProfile(profile)

    override fun close() = driverSession.close()

    internal companion object {
        /**
         * Software glasses open through their driver directly; USB glasses (with any companion
         * devices) through the driver's USB overloads.
         */
        @Throws(InterruptedException::class)
        fun open(
            context: Context,
            glasses: ConnectedGlasses,
            feature: SessionFeature,
            executor: Executor,
            listener: ArGlassesListener,
        ): ArGlassesSession {
            val driver = GlassesDriverRegistry.driver(glasses.model)
            val primary = glasses.usbDevice
                ?: return ArGlassesSession(glasses, driver.openSoftware(glasses, feature, executor, listener))
            val usbManager = context.getSystemService(UsbManager::class.java)
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            val session = if (driver is CompositeGlassesDriver) {
                driver.openComposite(connectivity, usbManager, glasses.devices, glasses.model, feature, executor, listener)
            } else {
                driver.open(connectivity, usbManager, primary, glasses.model, feature, executor, listener)
            }
            return ArGlassesSession(glasses, session)
        }
    }
}
