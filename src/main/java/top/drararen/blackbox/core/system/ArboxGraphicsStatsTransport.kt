/*
 * Intercepts the graphics stats service's first transaction and forwards it to the real service
 * with the caller's package name replaced by the host package name. Every other code returns
 * false. The forwarded request is rebuilt in a fresh parcel, and the real service writes straight
 * into the caller's reply. Any failure, including a missing real service, becomes an exception in
 * the reply, and the method still returns true.
 */
package top.drararen.blackbox.core.system

import android.os.IBinder
import android.os.Parcel

internal class ArboxGraphicsStatsTransport(
    private val descriptor: String,
    private val hostPackageName: String,
    private val forwarder: ArboxBinderForwarder,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    fun onTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean = when (code) {
        IBinder.FIRST_CALL_TRANSACTION -> handleRequestBufferForProcess(data, reply, flags)
        else -> false
    }

    private fun handleRequestBufferForProcess(data: Parcel, reply: Parcel, flags: Int): Boolean {
        transactionCounter.increment()
        val request = Parcel.obtain()
        try {
            enforce(data)
            data.readString()
            val token = data.readStrongBinder()
            // Marks where the unread remainder begins, so appendOpaqueTail copies every byte after
            // the binder without having to parse it.
            val tailPosition = data.dataPosition()
            request.writeInterfaceToken(descriptor)
            // Only the caller package is replaced by the host package; the binder
            // and the rest of the parcel are forwarded unchanged.
            request.writeString(hostPackageName)
            request.writeStrongBinder(token)
            ArboxBinderForwarder.appendOpaqueTail(data, request, tailPosition)
            // If the forwarder reports false, nothing was written to the reply, so an exception is
            // written instead.
            if (!forwarder.transact(
                    IBinder.FIRST_CALL_TRANSACTION,
                    request,
                    reply,
                    flags,
                )
            ) {
                reply.writeException(IllegalStateException("graphicsstats real service missing"))
            }
        } catch (error: Throwable) {
            writeException(reply, error)
        } finally {
            request.recycle()
        }
        return true
    }

    private fun enforce(data: Parcel) {
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
    }

    private fun writeException(reply: Parcel, throwable: Throwable) {
        reply.writeException(IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"))
    }
}
