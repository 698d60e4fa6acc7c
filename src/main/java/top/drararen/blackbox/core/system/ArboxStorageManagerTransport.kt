/*
 * Answers two storage-manager transaction codes locally instead of forwarding them. The
 * volume-list query is answered from the sandbox's own storage manager for the current virtual
 * user; the other code is acknowledged with no exception. Any other code returns false so the
 * caller handles it.
 */
package top.drararen.blackbox.core.system

import android.os.Parcel
import android.os.Parcelable
import android.os.storage.StorageVolume
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.BActivityThread

internal class ArboxStorageManagerTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter
) {
    /**
     * Rewinds before the token check so it never depends on how far the parcel was already read.
     */
    private fun enforce(data: Parcel) { data.setDataPosition(0); data.enforceInterface(descriptor) }

    private fun handleGetVolumeList(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        try {
            enforce(data)
            val uid = data.readInt()
            val packageName = data.readString()
            val flags = data.readInt()
            val volumes = BlackBoxCore.getBStorageManager()
                .getVolumeList(uid, packageName, flags, BActivityThread.getUserId())
            // A null list is sent as an empty array, so the caller always receives an array.
            reply.writeNoException(); reply.writeTypedArray(volumes ?: emptyArray<StorageVolume>(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        } catch (error: Throwable) { writeException(reply, error) }
        return true
    }

    private fun handleMkdirs(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        try {
            enforce(data)
            @Suppress("UNUSED_VARIABLE") val callingPackage = data.readString()
            @Suppress("UNUSED_VARIABLE") val path = data.readString()
            reply.writeNoException()
        } catch (error: Throwable) { writeException(reply, error) }
        return true
    }

    /**
     * Only the exception's class name and message survive; the caller always sees an
     * IllegalStateException.
     */
    private fun writeException(reply: Parcel, throwable: Throwable) {
        reply.writeException(IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"))
    }

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean = when (code) {
        30 -> handleGetVolumeList(data, reply)
        35 -> handleMkdirs(data, reply)
        else -> false
    }
}
