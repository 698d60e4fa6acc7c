package top.drararen.blackbox.entity.location

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock

/** A location the sandbox reports to a guest instead of the device's. */
data class BLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double = 0.0,
    val accuracy: Float = 1f,
) {
    fun convert2SystemLocation(): Location = Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        it.longitude = longitude
        it.altitude = altitude
        it.accuracy = accuracy
        it.time = System.currentTimeMillis()
        it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
}
