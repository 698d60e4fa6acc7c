package top.drararen.blackbox.fake.frameworks

import android.os.IBinder
import top.drararen.blackbox.core.system.location.BLocationManagerService
import top.drararen.blackbox.entity.location.BLocation

class BLocationManager : BlackManager<BLocationManagerService>() {
    override fun getServiceName(): String = "location_manager"

    fun getPattern(userId: Int, packageName: String?): Int = getService().getPattern(userId, packageName)

    fun getLocation(userId: Int, packageName: String?): BLocation? = getService().getLocation(userId, packageName)

    fun requestLocationUpdates(listener: IBinder?, packageName: String?, userId: Int) =
        getService().requestLocationUpdates(listener, packageName, userId)

    fun removeUpdates(listener: IBinder?) = getService().removeUpdates(listener)

    companion object {
        private val sLocationManager = BLocationManager()

        @JvmStatic
        fun get(): BLocationManager = sLocationManager
    }
}
