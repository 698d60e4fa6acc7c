package top.drararen.blackbox.core.system.location

import android.os.IBinder
import top.drararen.blackbox.core.system.ISystemService
import top.drararen.blackbox.entity.location.BLocation

/**
 * The sandbox's location settings per user and package: a pattern (0 = the device's location,
 * otherwise the stored one) and the stored location; keeps the listeners that asked for updates.
 */
class BLocationManagerService private constructor() : ISystemService {
    private val patterns = HashMap<String, Int>()
    private val locations = HashMap<String, BLocation>()
    private val listeners = HashMap<IBinder, String>()

    override fun systemReady() {}

    private fun key(userId: Int, packageName: String?) = "$userId:$packageName"

    fun getPattern(userId: Int, packageName: String?): Int = synchronized(this) { patterns[key(userId, packageName)] ?: 0 }

    fun setPattern(userId: Int, packageName: String?, pattern: Int) = synchronized(this) {
        patterns[key(userId, packageName)] = pattern
    }

    fun getLocation(userId: Int, packageName: String?): BLocation? = synchronized(this) { locations[key(userId, packageName)] }

    fun setLocation(userId: Int, packageName: String?, location: BLocation?) = synchronized(this) {
        if (location == null) locations.remove(key(userId, packageName)) else locations[key(userId, packageName)] = location
    }

    fun requestLocationUpdates(listener: IBinder?, packageName: String?, userId: Int) {
        if (listener != null) synchronized(this) { listeners[listener] = key(userId, packageName) }
    }

    fun removeUpdates(listener: IBinder?) {
        synchronized(this) { listeners.remove(listener) }
    }

    companion object {
        private val sService = BLocationManagerService()

        @JvmStatic
        fun get(): BLocationManagerService = sService
    }
}
