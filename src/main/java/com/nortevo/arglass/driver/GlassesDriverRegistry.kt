/*
 * Keeps a fixed, ordered list of known drivers and a set of connection-change callbacks. identify
 * asks drivers in list order and returns the first non-null model, so an earlier driver wins when
 * two recognise the same device. discover concatenates every driver's results, and driver maps a
 * model back to its driver by id. Observers registered through observeConnections run on each
 * connectionsChanged call until the returned Closeable is closed.
 */
package com.nortevo.arglass.driver

import android.hardware.usb.UsbDevice

import com.nortevo.arglass.ConnectedGlasses
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.driver.arpara.ArparaDriver
import com.nortevo.arglass.driver.goovis.g3family.GoovisG3FamilyDriver
import com.nortevo.arglass.driver.grawoow.g530.GrawoowG530Driver
import com.nortevo.arglass.driver.luci.LuciDriver
import com.nortevo.arglass.driver.rayneo.airfamily.RayneoAirFamilyDriver
import com.nortevo.arglass.driver.rayneo.gtfamily.RayneoGtFamilyDriver
import com.nortevo.arglass.driver.rokid.air.RokidAirDriver
import com.nortevo.arglass.driver.rokid.max2.RokidMax2Driver
import com.nortevo.arglass.driver.simulated.SimulatedGlassesDriver
import com.nortevo.arglass.driver.viture.VitureCarinaDriver
import com.nortevo.arglass.driver.viture.VitureGen1Driver
import com.nortevo.arglass.driver.viture.VitureGen2Driver
import com.nortevo.arglass.driver.xreal.air2ultra.XrealAir2UltraDriver
import com.nortevo.arglass.driver.xreal.airfamily.XrealAirFamilyDriver
import com.nortevo.arglass.driver.xreal.light.XrealLightDriver
import com.nortevo.arglass.driver.xreal.onefamily.XrealOneFamilyDriver
import com.nortevo.arglass.driver.xreal.xbx.XrealXbxFamilyDriver

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

internal object GlassesDriverRegistry {
    private val drivers: List<GlassesDriver> =
        listOf(
            SimulatedGlassesDriver,
            XrealAirFamilyDriver,
            XrealAir2UltraDriver,
            XrealLightDriver,
            GrawoowG530Driver,
            RayneoAirFamilyDriver,
            RayneoGtFamilyDriver,
            VitureGen1Driver,
            VitureGen2Driver,
            VitureCarinaDriver,
            XrealXbxFamilyDriver,
            XrealOneFamilyDriver,
            RokidMax2Driver,
            RokidAirDriver,
            LuciDriver,
            ArparaDriver,
            GoovisG3FamilyDriver,
        )

    /**
     * Copy-on-write, so observers can be added or removed while connectionsChanged iterates; each
     * iteration works on a snapshot.
     */
    private val connectionObservers = CopyOnWriteArrayList<() -> Unit>()

    fun observeConnections(observer: () -> Unit): Closeable {
        connectionObservers.add(observer)
        // Removes the first equal entry, so registering the same lambda twice and closing once
        // leaves one registration.
        return Closeable { connectionObservers.remove(observer) }
    }

    fun connectionsChanged() {
        connectionObservers.forEach { observer -> observer.invoke() }
    }

    fun identify(device: UsbDevice): GlassesModel? = drivers.firstNotNullOfOrNull { it.identify(device) }

    fun discover(): List<ConnectedGlasses> = drivers.flatMap { it.discover() }

    /**
     * Throws NoSuchElementException if no driver has the model's driverId.
     */
    fun driver(model: GlassesModel): GlassesDriver = drivers.first { it.id == model.driverId }
}
