/*
 * Answers clipboard binder transactions with empty results: both clip queries reply with a null
 * object, the has-clip query replies false, and other codes return false with nothing written.
 * Each handled call bumps the shared counter, checks the interface token, and turns any failure
 * into an IllegalStateException in the reply.
 */
package top.drararen.blackbox.core.system

import android.os.Parcel
import android.os.Parcelable

class ArboxClipboardTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    fun onTransact(
        code: Int,
        data: Parcel,
        reply: Parcel,
    ): Boolean =
        when (code) {
            CODE_GET_PRIMARY_CLIP, CODE_GET_RECENT_CLIPS -> writeEmptyParcelable(data, reply)
            CODE_HAS_PRIMARY_CLIP -> writeNoPrimaryClip(data, reply)
            else -> false
        }

    private fun writeEmptyParcelable(
        data: Parcel,
        reply: Parcel,
    ): Boolean {
        transactionCounter.increment()
        try {
            // Rewinds so enforceInterface reads the interface token from the start even if data
            // was read before.
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            reply.writeNoException()
            reply.writeTypedObject(null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        } catch (e: Throwable) {
            reply.writeException(IllegalStateException("${e.javaClass.simpleName}: ${e.message}"))
        }
        // Returning true even after a failure marks the transaction handled, so the written
        // exception reaches the caller.
        return true
    }

    private fun writeNoPrimaryClip(
        data: Parcel,
        reply: Parcel,
    ): Boolean {
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            reply.writeNoException()
            reply.writeBoolean(false)
        } catch (e: Throwable) {
            reply.writeException(IllegalStateException("${e.javaClass.simpleName}: ${e.message}"))
        }
        return true
    }

    private companion object {
        const val CODE_GET_PRIMARY_CLIP = 10004
        const val CODE_HAS_PRIMARY_CLIP = 10006
        const val CODE_GET_RECENT_CLIPS = 10005
    }
}
