package top.drararen.blackbox.core.system

import android.os.Build
import android.os.Parcel

/**
 * The guest may not read the host's serial number: both serial queries answer Build.UNKNOWN, as
 * the platform answers an app without the privileged phone-state permission.
 */
internal class ArboxDeviceIdentifiersTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        if (code != GET_SERIAL && code != GET_SERIAL_FOR_PACKAGE) return false
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            // The calling package and feature id are read only for the trailing-data check.
            if (code == GET_SERIAL_FOR_PACKAGE) {
                data.readString()
                data.readString()
            }
            ArboxParcelCompat.enforceNoDataAvail(data)
            reply.writeNoException()
            reply.writeString(Build.UNKNOWN)
        } catch (e: Throwable) {
            reply.writeException(IllegalStateException("${e.javaClass.simpleName}: ${e.message}"))
        }
        return true
    }

    /**
     * The numbers are the route table's canonical codes for these methods.
     */
    private companion object {
        const val GET_SERIAL = 1
        const val GET_SERIAL_FOR_PACKAGE = 2
    }
}
