/*
 * Intercepts alarm set and remove binder calls, rebuilds each parcel and forwards it to the system
 * alarm service. For set, the caller's leading package string is replaced by the host package, and
 * every other field keeps its order. For remove, both fields are copied unchanged. Each handled
 * call increments the shared counter. A failure becomes an IllegalStateException reply, and true
 * is returned. Other codes return false without counting.
 */
package top.drararen.blackbox.core.system

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.IBinder
import android.os.Parcel
import android.os.WorkSource

internal class ArboxAlarmManagerTransport(
    context: Context,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    private val hostPackageName = context.packageName
    private val realService: IBinder? = android.os.ServiceManager.getService("alarm")

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean = when (code) {
        // set
        1 -> handleSet(data, reply)
        // remove
        4 -> handleRemove(data, reply)
        else -> false
    }

    private fun handleSet(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            // The guest's package string is discarded; the host package is written in its place
            // when the parcel is forwarded.
            data.readString()
            val type = data.readInt()
            val triggerAtMillis = data.readLong()
            val windowMillis = data.readLong()
            val intervalMillis = data.readLong()
            val flags = data.readInt()
            val operation = data.readTypedObject(PendingIntent.CREATOR)
            val listener = data.readStrongBinder()
            val listenerTag = data.readString()
            val workSource = data.readTypedObject(WorkSource.CREATOR)
            val alarmClock = data.readTypedObject(AlarmManager.AlarmClockInfo.CREATOR)
            // Trailing bytes abort the call before anything is forwarded.
            enforceNoDataAvail(data, "set")

            val forwarded = Parcel.obtain()
            forwarded.writeInterfaceToken(descriptor)
            forwarded.writeString(hostPackageName)
            forwarded.writeInt(type)
            forwarded.writeLong(triggerAtMillis)
            forwarded.writeLong(windowMillis)
            forwarded.writeLong(intervalMillis)
            forwarded.writeInt(flags)
            forwarded.writeTypedObject(operation, 0)
            forwarded.writeStrongBinder(listener)
            forwarded.writeString(listenerTag)
            forwarded.writeTypedObject(workSource, 0)
            forwarded.writeTypedObject(alarmClock, 0)
            forward(1, forwarded, reply)
        } catch (throwable: Throwable) {
            writeFailure(reply, throwable)
        }
    }

    private fun handleRemove(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            val operation = data.readTypedObject(PendingIntent.CREATOR)
            val listener = data.readStrongBinder()
            enforceNoDataAvail(data, "remove")

            val forwarded = Parcel.obtain()
            forwarded.writeInterfaceToken(descriptor)
            forwarded.writeTypedObject(operation, 0)
            forwarded.writeStrongBinder(listener)
            forward(4, forwarded, reply)
        } catch (throwable: Throwable) {
            writeFailure(reply, throwable)
        }
    }

    /**
     * Recycles the parcel it is given even on failure, so callers must not reuse it. The real
     * service fills reply directly, and a null service or a false transact throws
     * IllegalStateException.
     */
    private fun forward(code: Int, data: Parcel, reply: Parcel): Boolean = try {
        val service = realService
        check(service != null && ArboxBinderForwarder.transact(service, descriptor, code, data, reply, 0)) {
            "real alarm service rejected transaction $code"
        }
        true
    } finally {
        data.recycle()
    }

    private companion object {
        fun enforceNoDataAvail(data: Parcel, operation: String) {
            // require throws IllegalArgumentException, which the handler's catch turns into a
            // failure reply.
            require(data.dataAvail() == 0) { "unexpected trailing alarm $operation bytes=${data.dataAvail()}" }
        }

        /**
         * Every failure, SecurityException included, reaches the caller as IllegalStateException
         * carrying the original class name and message.
         */
        fun writeFailure(reply: Parcel, throwable: Throwable): Boolean {
            reply.writeException(
                IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"),
            )
            return true
        }
    }
}
