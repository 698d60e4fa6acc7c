/*
 * Answers some usage stats transactions locally, with no real service involved. Codes 1 through 7
 * and 10001 get a null typed object, 10002 gets the int 10, and every other code returns false.
 */
package top.drararen.blackbox.core.system

import android.os.Parcel
import android.os.Parcelable

internal class ArboxUsageStatsTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {

    /**
     * Handled codes always return true, with the counter already incremented. If the interface
     * token does not match descriptor, reply gets an IllegalStateException naming the cause
     * instead of a result.
     */
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean = when {
        isEmptyResultQuery(code) -> {
            transactionCounter.increment()
            runCatching {
                data.setDataPosition(0)
                data.enforceInterface(descriptor)
                reply.writeNoException()
                reply.writeTypedObject(null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            }.onFailure { throwable ->
                reply.writeException(
                    IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"),
                )
            }
            true
        }

        code == 10002 -> {
            transactionCounter.increment()
            runCatching {
                data.setDataPosition(0)
                data.enforceInterface(descriptor)
                reply.writeNoException()
                // standby bucket: active
                reply.writeInt(10)
            }.onFailure { throwable ->
                reply.writeException(
                    IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"),
                )
            }
            true
        }

        else -> false
    }

    /**
     * Range is inclusive, so 1 and 7 match while 0 and 8 fall through to the other branches.
     */
    private fun isEmptyResultQuery(code: Int): Boolean = code == 10001 ||
        code in 1..7
}
