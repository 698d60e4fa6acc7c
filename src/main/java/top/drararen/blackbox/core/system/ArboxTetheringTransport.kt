/*
 * Answers the tethering support query locally instead of forwarding it. It checks that the caller
 * names the virtual or host package, then reports the TETHER_ERROR_UNSUPPORTED value, read from
 * TetheringManager by reflection, to the supplied listener.
 */
package top.drararen.blackbox.core.system

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException

import top.drararen.blackbox.BlackBoxCore

internal object ArboxTetheringTransport {
    const val DESCRIPTOR = "android.net.ITetheringConnector"
    const val TRANSACTION_IS_SUPPORTED = 1

    /**
     * The request must hold exactly a caller package, a second string that is read and ignored,
     * and a listener binder. A null binder, extra bytes, a foreign caller or a listener with
     * another descriptor each throw, and getOrThrow rethrows them unchanged. When reply is null
     * nothing is written back.
     */
    @Throws(RemoteException::class)
    fun querySupport(data: Parcel, reply: Parcel?, packageName: String): Boolean = runCatching {
        data.enforceInterface(DESCRIPTOR)
        val callerPackage = data.readString()
        data.readString()
        val listenerBinder = requireNotNull(data.readStrongBinder())
        ArboxParcelCompat.enforceNoDataAvail(data)
        if (callerPackage != packageName && callerPackage != BlackBoxCore.getHostPkg()) {
            throw SecurityException("Tethering caller mismatch")
        }
        check(listenerBinder.interfaceDescriptor == "android.net.IIntResultListener")
        val listener = Class.forName("android.net.IIntResultListener\$Stub")
            .getMethod("asInterface", IBinder::class.java)
            .invoke(null, listenerBinder)
        val unsupported = Class.forName("android.net.TetheringManager")
            .getField("TETHER_ERROR_UNSUPPORTED")
            .getInt(null)
        Class.forName("android.net.IIntResultListener")
            .getMethod("onResult", Int::class.javaPrimitiveType)
            .invoke(listener, unsupported)
        reply?.writeNoException()
        true
    }.getOrThrow()

}
