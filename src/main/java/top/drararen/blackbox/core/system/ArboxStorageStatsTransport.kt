/*
 * Answers three storage-stats queries with an empty StorageStats instead of real figures, after
 * checking the interface token and consuming the expected arguments. Errors are flattened into an
 * IllegalStateException in the reply, and the call still counts as handled.
 */
package top.drararen.blackbox.core.system

import android.app.usage.StorageStats
import android.os.Parcel
import android.os.Parcelable
import java.lang.reflect.InvocationTargetException

internal class ArboxStorageStatsTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter
) {
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean = when (code) {
        TRANSACTION_QUERY_STATS_FOR_PACKAGE, TRANSACTION_QUERY_STATS_FOR_UID, TRANSACTION_QUERY_STATS_FOR_USER -> {
            transactionCounter.increment()
            try {
                data.setDataPosition(0); data.enforceInterface(descriptor)
                // Arguments are read only to check the layout. It is a leading string, then a
                // package and an int for the package query or a single int for the uid and user
                // queries, then a trailing string; e.g. code 9 reads string, int, string.
                data.readString()
                if (code == TRANSACTION_QUERY_STATS_FOR_PACKAGE) { requirePackage(data.readString()); data.readInt() }
                else data.readInt()
                data.readString()
                ArboxParcelCompat.enforceNoDataAvail(data)
                reply.writeNoException(); reply.writeTypedObject(createEmptyStats(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            } catch (error: Throwable) { reply.writeException(IllegalStateException("${error.javaClass.simpleName}: ${error.message}")) }
            true
        }
        else -> false
    }

    private companion object {
        const val TRANSACTION_QUERY_STATS_FOR_PACKAGE = 7
        const val TRANSACTION_QUERY_STATS_FOR_UID = 9
        const val TRANSACTION_QUERY_STATS_FOR_USER = 10

        fun requirePackage(packageName: String?) { require(!packageName.isNullOrEmpty()) { "packageName is empty" } }

        @Throws(
            IllegalAccessException::class,
            InstantiationException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class,
        )
        /**
         * Built through the private no-argument constructor, so every field holds its default
         * value.
         */
        fun createEmptyStats(): StorageStats {
            val constructor = StorageStats::class.java.getDeclaredConstructor()
            constructor.isAccessible = true
            return constructor.newInstance()
        }
    }
}
