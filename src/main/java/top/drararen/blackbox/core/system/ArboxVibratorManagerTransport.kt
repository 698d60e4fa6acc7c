/*
 * Answers vibrator manager binder transactions locally, as if the device had no vibrators. Codes
 * go to small handlers that each count the transaction, rewind and verify the interface token, and
 * read and drop any int arguments. They reply with an empty ID array, zero, null, false or nothing
 * at all. Unknown codes return false so the caller can route them elsewhere, and exceptions are
 * reported in the reply as IllegalStateException.
 */
package top.drararen.blackbox.core.system

import android.os.Parcel
import android.os.Parcelable

internal class ArboxVibratorManagerTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    /**
     * Several codes share a handler: 5, 6 and 7 all reply false, while 8 and 9 reply with only the
     * no-exception header.
     */
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean =
        when (code) {
            1 -> handleGetVibratorIds(data, reply)
            TRANSACTION_GET_CAPABILITIES -> handleGetCapabilities(data, reply)
            TRANSACTION_GET_VIBRATOR_INFO -> handleGetVibratorInfo(data, reply)
            TRANSACTION_IS_VIBRATING -> handleIsVibrating(data, reply)
            5, 6, 7 -> handleBooleanFalse(data, reply)
            8, 9 -> handleNoOp(data, reply)
            TRANSACTION_QUERY_MOTOR_INFO -> handleQueryMotorInfo(data, reply)
            else -> false
        }

    private fun handleGetVibratorIds(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            enforce(data)
            reply.writeNoException()
            // An empty array, so clients find no vibrator IDs to query further.
            reply.writeIntArray(intArrayOf())
            true
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
            true
        }
    }

    private fun handleGetVibratorInfo(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            enforce(data)
            // The vibrator ID argument is consumed but ignored; the reply is always a null info
            // object.
            data.readInt()
            reply.writeNoException()
            reply.writeTypedObject(null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            true
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
            true
        }
    }

    private fun handleGetCapabilities(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            enforce(data)
            reply.writeNoException()
            // Zero reports that no capability bits are set.
            reply.writeInt(0)
            true
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
            true
        }
    }

    private fun handleIsVibrating(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            enforce(data)
            // The vibrator ID is skipped; no vibrator is ever reported as running.
            data.readInt()
            reply.writeNoException()
            reply.writeBoolean(false)
            true
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
            true
        }
    }

    private fun handleBooleanFalse(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            enforce(data)
            reply.writeNoException()
            reply.writeBoolean(false)
            true
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
            true
        }
    }

    private fun handleQueryMotorInfo(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            enforce(data)
            data.readInt()
            data.readInt()
            // Unlike the other handlers, this one checks for trailing bytes itself. For example, a
            // third int would leave 4 bytes available and produce a failure reply.
            require(data.dataAvail() == 0) { "unexpected trailing queryMotorInfo bytes=${data.dataAvail()}" }
            reply.writeNoException()
            reply.writeInt(0)
            true
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
            true
        }
    }

    /**
     * Used for calls without a return value: only the no-exception header is written, so the
     * client sees success.
     */
    private fun handleNoOp(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            enforce(data)
            reply.writeNoException()
            true
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
            true
        }
    }

    private fun enforce(data: Parcel) {
        // Rewinds so the token check starts at the beginning, whatever position the parcel arrived
        // with.
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
    }

    private fun writeException(reply: Parcel, throwable: Throwable) {
        // Reports the exception's simple class name and message; the original exception type does
        // not cross to the caller.
        reply.writeException(IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"))
    }

    companion object {
        private const val TRANSACTION_GET_CAPABILITIES = 2
        private const val TRANSACTION_GET_VIBRATOR_INFO = 3
        private const val TRANSACTION_IS_VIBRATING = 4
        private const val TRANSACTION_QUERY_MOTOR_INFO = 15
    }
}
