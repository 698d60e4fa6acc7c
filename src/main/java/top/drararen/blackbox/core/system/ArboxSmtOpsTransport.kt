/*
 * Intercepts binder calls aimed at the smtops service and forwards them to the real one, swapping
 * the sandboxed app's package name for the host's. onTransact claims only the listed transaction
 * codes. For each claimed code it rewinds the incoming parcel, checks the interface token and
 * reads the arguments in wire order. It then builds a new parcel with the same layout and the
 * mapped package, and sends it through ArboxBinderForwarder. Failures are written into the reply
 * as an exception instead of propagating, so a claimed call always answers true.
 */
package top.drararen.blackbox.core.system

import android.os.Parcel
import android.os.ServiceManager
import top.drararen.blackbox.BlackBoxCore

internal class ArboxSmtOpsTransport(
    private val descriptor: String,
    private val virtualPackageName: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter
) {
    private val hostPackageName = BlackBoxCore.getHostPkg()
    /**
     * Looked up once at construction; if it is null, every forwarded call fails with an exception
     * written to the reply.
     */
    private val realService = ServiceManager.getService("smtops")

    /**
     * Layout: client binder, op code, uid, package; used by both the start and finish codes.
     */
    private fun forwardTokenOpUidPackage(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        val clientId = data.readStrongBinder()
        val opCode = data.readInt()
        val sourceUid = data.readInt()
        val packageName = data.readString()
        // Rejects trailing bytes, so a caller sending a longer layout fails instead of having
        // extra fields silently dropped.
        ArboxParcelCompat.enforceNoDataAvail(data)
        val realData = Parcel.obtain()
        try {
            realData.writeInterfaceToken(descriptor); realData.writeStrongBinder(clientId)
            realData.writeInt(opCode); realData.writeInt(sourceUid)
            realData.writeString(mapPackage(packageName))
            return transact(code, realData, reply, flags)
        } finally {
            realData.recycle()
        }
    }

    /**
     * Layout: op code, uid, package; shared by the note, check and default-mode codes.
     */
    private fun forwardOpUidPackage(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        val opCode = data.readInt()
        val sourceUid = data.readInt()
        val packageName = data.readString()
        ArboxParcelCompat.enforceNoDataAvail(data)
        val realData = Parcel.obtain()
        try {
            realData.writeInterfaceToken(descriptor); realData.writeInt(opCode)
            realData.writeInt(sourceUid); realData.writeString(mapPackage(packageName))
            return transact(code, realData, reply, flags)
        } finally {
            realData.recycle()
        }
    }

    /**
     * Layout: uid, package; used by the package-check code.
     */
    private fun forwardUidPackage(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        val sourceUid = data.readInt()
        val packageName = data.readString()
        ArboxParcelCompat.enforceNoDataAvail(data)
        val realData = Parcel.obtain()
        try {
            realData.writeInterfaceToken(descriptor); realData.writeInt(sourceUid)
            realData.writeString(mapPackage(packageName))
            return transact(code, realData, reply, flags)
        } finally {
            realData.recycle()
        }
    }

    /**
     * Layout: uid, package, int array; the array is passed through as read, a null array included.
     */
    private fun forwardGetOpsForPackage(data: Parcel, reply: Parcel, flags: Int): Boolean {
        val uid = data.readInt()
        val packageName = data.readString()
        val ops = data.createIntArray()
        ArboxParcelCompat.enforceNoDataAvail(data)
        val realData = Parcel.obtain()
        try {
            realData.writeInterfaceToken(descriptor); realData.writeInt(uid)
            realData.writeString(mapPackage(packageName)); realData.writeIntArray(ops)
            return transact(TRANSACTION_GET_OPS_FOR_PACKAGE, realData, reply, flags)
        } finally {
            realData.recycle()
        }
    }

    private fun forwardSetMode(data: Parcel, reply: Parcel, flags: Int): Boolean {
        // Here code is the op-code argument; the transaction code sent is fixed below.
        val code = data.readInt()
        val uid = data.readInt()
        val packageName = data.readString()
        val mode = data.readInt()
        ArboxParcelCompat.enforceNoDataAvail(data)
        val realData = Parcel.obtain()
        try {
            realData.writeInterfaceToken(descriptor); realData.writeInt(code)
            realData.writeInt(uid); realData.writeString(mapPackage(packageName))
            realData.writeInt(mode)
            return transact(TRANSACTION_SET_MODE, realData, reply, flags)
        } finally {
            realData.recycle()
        }
    }

    /**
     * Layout: op code, uid, pid, package.
     */
    private fun forwardNoteProcessOperation(data: Parcel, reply: Parcel, flags: Int): Boolean {
        val code = data.readInt()
        val uid = data.readInt()
        val pid = data.readInt()
        val packageName = data.readString()
        ArboxParcelCompat.enforceNoDataAvail(data)
        val realData = Parcel.obtain()
        try {
            realData.writeInterfaceToken(descriptor); realData.writeInt(code)
            realData.writeInt(uid); realData.writeInt(pid)
            realData.writeString(mapPackage(packageName))
            return transact(TRANSACTION_NOTE_PROCESS_OPERATION, realData, reply, flags)
        } finally {
            realData.recycle()
        }
    }

    /**
     * Only an exact match is replaced: for virtual package v and host h, v becomes h, while any
     * other name, or null, passes unchanged.
     */
    private fun mapPackage(packageName: String?): String? =
        if (virtualPackageName == packageName) hostPackageName else packageName

    /**
     * Turns a false result from the forwarder into an exception, so callers see either true or a
     * throw.
     */
    private fun transact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        val service = realService ?: throw IllegalStateException("smtops service unavailable")
        if (!ArboxBinderForwarder.transact(service, descriptor, code, data, reply, flags)) {
            throw IllegalStateException("smtops transaction rejected code=$code")
        }
        return true
    }

    fun onTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        // Unclaimed codes return false before the counter moves, leaving them to the caller's
        // other handling.
        if (!isHandled(code)) return false
        transactionCounter.increment()
        try {
            // Rewinds so the interface token is read from the start whatever the parcel's current
            // position.
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            return when (code) {
                TRANSACTION_NOTE_OPERATION, TRANSACTION_CHECK_OPERATION -> forwardOpUidPackage(code, data, reply, flags)
                TRANSACTION_START_OPERATION, TRANSACTION_FINISH_OPERATION -> forwardTokenOpUidPackage(code, data, reply, flags)
                TRANSACTION_CHECK_PACKAGE -> forwardUidPackage(code, data, reply, flags)
                TRANSACTION_GET_OPS_FOR_PACKAGE -> forwardGetOpsForPackage(data, reply, flags)
                TRANSACTION_SET_MODE -> forwardSetMode(data, reply, flags)
                TRANSACTION_GET_OP_DEFAULT_MODE -> forwardOpUidPackage(code, data, reply, flags)
                TRANSACTION_NOTE_PROCESS_OPERATION -> forwardNoteProcessOperation(data, reply, flags)
                else -> false
            }
        } catch (error: Throwable) {
            // Throwables that are not Exceptions are wrapped so writeException accepts them;
            // returning true marks the call as answered.
            reply.writeException(error as? Exception ?: IllegalStateException(error))
            return true
        }
    }

    /**
     * isHandled must list every code that the when in onTransact routes, or that branch is never
     * reached.
     */
    private companion object {
        const val TRANSACTION_CHECK_OPERATION = 1
        const val TRANSACTION_NOTE_OPERATION = 2
        const val TRANSACTION_START_OPERATION = 3
        const val TRANSACTION_FINISH_OPERATION = 4
        const val TRANSACTION_CHECK_PACKAGE = 8
        const val TRANSACTION_GET_OPS_FOR_PACKAGE = 10
        const val TRANSACTION_SET_MODE = 11
        const val TRANSACTION_GET_OP_DEFAULT_MODE = 14
        const val TRANSACTION_NOTE_PROCESS_OPERATION = 15

        fun isHandled(code: Int): Boolean = code in listOf(
            TRANSACTION_NOTE_OPERATION, TRANSACTION_CHECK_OPERATION,
            TRANSACTION_START_OPERATION, TRANSACTION_FINISH_OPERATION,
            TRANSACTION_CHECK_PACKAGE, TRANSACTION_GET_OPS_FOR_PACKAGE,
            TRANSACTION_SET_MODE, TRANSACTION_GET_OP_DEFAULT_MODE,
            TRANSACTION_NOTE_PROCESS_OPERATION
        )
    }
}
