/*
 * Answers three ContextHub transaction codes locally and never contacts a real service.
 * Registering a callback replies 0 and keeps nothing, the handle query returns an empty int array,
 * and the info query returns a null typed object. Each branch counts the call, checks the
 * interface token and rejects unread arguments. Any failure is written into the reply as an
 * IllegalStateException.
 */
package top.drararen.blackbox.core.system

import android.os.Parcel

/**
 * Answers ContextHub transactions locally: no hub handles, no hub info, and callbacks are not registered.
 */
internal class ArboxContextHubTransport(private val descriptor: String, private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter) {

    /**
     * Returns true for the three known codes even when the reply holds an error; any other code
     * returns false without being counted.
     */
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean =
        when (code) {
            TRANSACTION_REGISTER_CALLBACK -> {
                transactionCounter.increment()
                try {
                    // The callback binder is read and dropped; nothing is registered.
                    data.setDataPosition(0)
                    data.enforceInterface(descriptor)
                    data.readStrongBinder()
                    enforceNoTrailingData(data)
                    reply.writeNoException()
                    // After the no-exception header, a single int 0 is written as the result.
                    reply.writeInt(0)
                } catch (t: Throwable) {
                    reply.writeException(IllegalStateException("${t.javaClass.simpleName}: ${t.message}"))
                }
                true
            }

            TRANSACTION_GET_CONTEXT_HUB_HANDLES -> {
                transactionCounter.increment()
                try {
                    data.setDataPosition(0)
                    data.enforceInterface(descriptor)
                    enforceNoTrailingData(data)
                    reply.writeNoException()
                    // An empty array reports no hubs, whatever the caller expects.
                    reply.writeIntArray(IntArray(0))
                } catch (t: Throwable) {
                    reply.writeException(IllegalStateException("${t.javaClass.simpleName}: ${t.message}"))
                }
                true
            }

            TRANSACTION_GET_CONTEXT_HUB_INFO -> {
                transactionCounter.increment()
                try {
                    data.setDataPosition(0)
                    data.enforceInterface(descriptor)
                    // The int argument is read and ignored, so every requested handle gets the
                    // same null answer.
                    data.readInt()
                    enforceNoTrailingData(data)
                    reply.writeNoException()
                    // A null typed object is written as a zero marker, which the caller reads back
                    // as null.
                    reply.writeTypedObject(null, 0)
                } catch (t: Throwable) {
                    reply.writeException(IllegalStateException("${t.javaClass.simpleName}: ${t.message}"))
                }
                true
            }

            else -> false
        }

    private companion object {
        const val TRANSACTION_REGISTER_CALLBACK = 1
        const val TRANSACTION_GET_CONTEXT_HUB_HANDLES = 2
        const val TRANSACTION_GET_CONTEXT_HUB_INFO = 3

        /**
         * A leftover byte means the argument layout did not match, and require turns it into an
         * error reply through the catch blocks above.
         */
        fun enforceNoTrailingData(data: Parcel) {
            require(data.dataAvail() == 0) { "unexpected trailing parcel data" }
        }
    }
}
