/*
 * Stands in for the PersistentDataBlock Binder service, so no call reaches the real service. Each
 * of codes 1 to 7 gets a fixed reply after the interface token is checked. Each handled call bumps
 * the shared counter once. A failed token check writes an IllegalStateException into the reply,
 * but the call still counts as handled. Any other code returns false.
 */
package top.drararen.blackbox.core.system

import android.os.Parcel

/**
 * Returns fixed defaults for PersistentDataBlock transactions instead of forwarding to the real
 * service.
 */
internal class ArboxPersistentDataBlockTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    /**
     * Only the token is checked; any arguments after it are never read or validated.
     */
    private fun enforce(data: Parcel) {
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
    }

    private fun writeException(reply: Parcel, throwable: Throwable) {
        reply.writeException(IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"))
    }

    /**
     * Every handler follows this shape: count, check the token, write the fixed reply, and return
     * true whether or not the check passed.
     */
    private fun handleBoolean(data: Parcel, reply: Parcel, value: Boolean): Boolean {
        transactionCounter.increment()
        try {
            enforce(data)
            reply.writeNoException()
            reply.writeBoolean(value)
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
        }
        return true
    }

    private fun handleInt(data: Parcel, reply: Parcel, value: Int): Boolean {
        transactionCounter.increment()
        try {
            enforce(data)
            reply.writeNoException()
            reply.writeInt(value)
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
        }
        return true
    }

    private fun handleLong(data: Parcel, reply: Parcel, value: Long): Boolean {
        transactionCounter.increment()
        try {
            enforce(data)
            reply.writeNoException()
            reply.writeLong(value)
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
        }
        return true
    }

    private fun handleVoid(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        try {
            enforce(data)
            reply.writeNoException()
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
        }
        return true
    }

    /**
     * The reply is a length-prefixed byte array of length zero, not a null array.
     */
    private fun handleRead(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        try {
            enforce(data)
            reply.writeNoException()
            // Empty block payload.
            reply.writeByteArray(ByteArray(0))
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
        }
        return true
    }

    /**
     * Fixed replies by code: 1 gives -1, 4 gives 0, 5 gives 0L, 7 gives false, 2 gives an empty
     * byte array, and 3 and 6 return no value.
     */
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean = when (code) {
        1 -> handleInt(data, reply, -1)
        2 -> handleRead(data, reply)
        3 -> handleVoid(data, reply)
        4 -> handleInt(data, reply, 0)
        5 -> handleLong(data, reply, 0L)
        6 -> handleVoid(data, reply)
        7 -> handleBoolean(data, reply, false)
        else -> false
    }
}
