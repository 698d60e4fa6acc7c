/*
 * Answers media session listener and session queries locally and forwards only createSession to
 * the real "media_session" service. The forwarded call uses the host package and host user id.
 * Argument layouts come from reflection on the interface class at construction: parameter types
 * for three query methods, and whether createSession has an extra String. onTransact checks the
 * query map first, then the create code, and returns false for anything else.
 */
package top.drararen.blackbox.core.system

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.ServiceManager

import top.drararen.blackbox.core.system.user.BUserHandle

internal class ArboxMediaSessionTransport(
    context: Context,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter
) {
    private val hostPackageName = context.packageName
    private val hostUserId = BUserHandle.getUserId(context.applicationInfo.uid)
    private val realService = ServiceManager.getService("media_session")
    /**
     * A code is mapped only if exactly one method has that name. If the method is missing or
     * overloaded, the code is left out, and that code then returns false.
     */
    private val sessionQueries = Class.forName(descriptor).methods
        .let { methods ->
            mapOf(
                TRANSACTION_ADD_SESSIONS_LISTENER to "addSessionsListener",
                TRANSACTION_REMOVE_SESSIONS_LISTENER to "removeSessionsListener",
                TRANSACTION_GET_SESSIONS to "getSessions"
            ).mapNotNull { (code, name) ->
                methods.singleOrNull { it.name == name }?.let { method -> code to method.parameterTypes }
            }
        }
        .toMap()
    /**
     * single throws when there is no createSession or more than one, so construction fails. The
     * flag is true only for exactly six parameters with a String second.
     */
    private val hasOverridePackage = Class.forName(descriptor).methods
        .single { it.name == "createSession" }
        .parameterTypes
        .let { types -> types.size == 6 && types[1] == String::class.java }

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        val queryParameters = sessionQueries[code]
        if (queryParameters != null) {
            transactionCounter.increment()
            try {
                data.enforceInterface(descriptor)
                // Reads each argument in declared order by its type, with any IInterface parameter
                // read as a binder. An unknown type raises an error.
                for (parameter in queryParameters) {
                    when {
                        IInterface::class.java.isAssignableFrom(parameter) ->
                            data.readStrongBinder()
                        parameter == ComponentName::class.java ->
                            data.readTypedObject(ComponentName.CREATOR)
                        parameter == String::class.java -> data.readString()
                        parameter == Int::class.javaPrimitiveType -> data.readInt()
                        parameter == Boolean::class.javaPrimitiveType -> data.readBoolean()
                        else -> error("Unsupported media session query parameter: ${parameter.name}")
                    }
                }
                enforceNoDataAvail(data)
                reply.writeNoException()
                // Only getSessions writes a result, and it is always an empty binder list. The
                // listener calls are just acknowledged.
                if (code == TRANSACTION_GET_SESSIONS) {
                    reply.writeBinderList(emptyList())
                }
            } catch (throwable: RuntimeException) {
                // Unlike the createSession path, the exception is written as it is rather than
                // wrapped. Only runtime exceptions are caught.
                reply.writeException(throwable)
            }
            return true
        }
        if (code != TRANSACTION_CREATE_SESSION) {
            return false
        }
        transactionCounter.increment()
        var forwardData: Parcel? = null
        var forwardReply: Parcel? = null
        try {
            val service = checkNotNull(realService) { "real media_session service unavailable" }
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            // The caller's package string is read and discarded. The host package name replaces it
            // below.
            data.readString()
            if (hasOverridePackage) data.readString()
            val callback = data.readStrongBinder()
            val tag = data.readString()
            val sessionInfo = data.readTypedObject(Bundle.CREATOR)
            // The caller's int is discarded, and hostUserId is written in its place.
            data.readInt()
            enforceNoDataAvail(data)
            forwardData = Parcel.obtain().apply {
                writeInterfaceToken(descriptor)
                writeString(hostPackageName)
                // When the extra String parameter exists, it is always sent as null.
                if (hasOverridePackage) writeString(null)
                writeStrongBinder(callback)
                writeString(tag)
                writeTypedObject(sessionInfo, 0)
                writeInt(hostUserId)
            }
            forwardReply = Parcel.obtain()
            val forwarded = ArboxBinderForwarder.transact(
                service,
                descriptor,
                code,
                forwardData,
                forwardReply,
                0
            )
            check(forwarded) { "real media_session rejected createSession" }
            // The real reply is copied as it is, exception header included.
            reply.appendFrom(forwardReply, 0, forwardReply.dataSize())
        } catch (throwable: Throwable) {
            reply.writeException(
                IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}")
            )
        } finally {
            forwardReply?.recycle()
            forwardData?.recycle()
        }
        return true
    }

    private companion object {
        /**
         * Create uses FIRST_CALL_TRANSACTION (1). The query codes are fixed numbers that don't
         * depend on that base.
         */
        const val TRANSACTION_CREATE_SESSION = IBinder.FIRST_CALL_TRANSACTION
        const val TRANSACTION_ADD_SESSIONS_LISTENER = 10223
        const val TRANSACTION_REMOVE_SESSIONS_LISTENER = 10224
        const val TRANSACTION_GET_SESSIONS = 10226

        fun enforceNoDataAvail(data: Parcel) {
            require(data.dataAvail() == 0) {
                "unexpected trailing parcel data: ${data.dataAvail()}"
            }
        }
    }
}
