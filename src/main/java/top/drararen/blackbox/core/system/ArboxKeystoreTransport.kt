package top.drararen.blackbox.core.system

import android.os.Parcel
import android.os.Parcelable
import android.system.keystore2.KeyDescriptor

/**
 * Keeps the key entries stored under the host uid (the host's and other guests' aliases) out of
 * the guest's listings: the listing calls answer an empty store. Key use, creation and deletion go
 * on to the real keystore.
 */
internal class ArboxKeystoreTransport(
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    fun onTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        if (code != LIST_ENTRIES && code != GET_NUMBER_OF_ENTRIES && code != LIST_ENTRIES_BATCHED) {
            return false
        }
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(DESCRIPTOR)
            // Domain and namespace; the batched listing also carries the alias to start after.
            data.readInt()
            data.readLong()
            if (code == LIST_ENTRIES_BATCHED) data.readString()
            ArboxParcelCompat.enforceNoDataAvail(data)
            reply.writeNoException()
            if (code == GET_NUMBER_OF_ENTRIES) {
                reply.writeInt(0)
            } else {
                reply.writeTypedArray(emptyArray<KeyDescriptor>(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            }
        } catch (e: Throwable) {
            reply.writeException(IllegalStateException("${e.javaClass.simpleName}: ${e.message}"))
        }
        return true
    }

    /**
     * The numbers are the route table's canonical codes for these methods.
     */
    private companion object {
        const val DESCRIPTOR = "android.system.keystore2.IKeystoreService"
        const val LIST_ENTRIES = 1
        const val GET_NUMBER_OF_ENTRIES = 2
        const val LIST_ENTRIES_BATCHED = 3
    }
}
