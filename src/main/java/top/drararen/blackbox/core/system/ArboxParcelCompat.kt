/*
 * Provides parcel helpers for the Binder adapters. One rejects requests with unread trailing
 * bytes. The other writes a ServiceSpecificException, whose constructor is looked up reflectively
 * once and then cached.
 */
package top.drararen.blackbox.core.system

import android.os.Parcel

/** Small Parcel helpers shared by Blackbox Binder transport adapters. */
object ArboxParcelCompat {
    @JvmStatic
    fun enforceNoDataAvail(data: Parcel) {
        val remaining = data.dataAvail()
        require(remaining == 0) { "unexpected trailing parcel data: $remaining" }
    }

    private val serviceException by lazy {
        Class.forName("android.os.ServiceSpecificException")
            .asSubclass(Exception::class.java)
            .getConstructor(Int::class.javaPrimitiveType, String::class.java)
    }

    fun writeServiceException(reply: Parcel, code: Int, message: String) {
        reply.writeException(serviceException.newInstance(code, message))
    }
}
