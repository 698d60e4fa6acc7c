/*
 * Handles a fixed set of telephony.registry listener transaction codes by rebuilding each call's
 * arguments, sending them to the real service found through ServiceManager, and copying its reply
 * back. The argument layout comes from TelephonyRegistryAbi, which reads ITelephonyRegistry's
 * parameter types by reflection once per instance, and rewriteByRuntimeShape re-encodes arguments
 * in that order with each String replaced by the host package name. Bytes past the last known
 * parameter are appended unchanged. onTransact returns false for other codes and turns any failure
 * into an exception written to the reply.
 */
package top.drararen.blackbox.core.system

import android.content.Context
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import android.os.ServiceManager

/**
 * Forwards telephony.registry listener transactions to the real service,
 * substituting the host package name for String arguments.
 */
internal class ArboxTelephonyRegistryTransport(
    context: Context,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    /**
     * Written in place of every String argument, so the real service sees the host package.
     */
    private val hostPackageName = context.packageName
    private val abi = TelephonyRegistryAbi.detect()
    /**
     * Looked up once; if null, every handled transaction replies with an exception.
     */
    private val realService = ServiceManager.getService("telephony.registry")

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        // Handled codes are 1 to 4, 10001 and 10002; e.g. code 5 returns false without
        // incrementing the counter, leaving the transaction to the caller.
        if (code !in TRANSACTION_ADD_SUBSCRIPTIONS_LISTENER..TRANSACTION_LISTEN_WITH_EVENT_LIST &&
            code != TRANSACTION_LISTEN &&
            code != TRANSACTION_LISTEN_FOR_SUBSCRIBER
        ) {
            return false
        }
        transactionCounter.increment()
        val forwarded = Parcel.obtain()
        val authorityReply = Parcel.obtain()
        try {
            val service = realService ?: throw IllegalStateException(
                "real telephony.registry service unavailable"
            )
            // Rewinds so the header check and argument reads start from the beginning, whatever
            // position the caller left.
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            rewriteByRuntimeShape(methodName(code), data, forwarded)
            // Must follow the rewrite: whatever the known parameters did not consume is copied
            // after them in order.
            appendRemaining(data, forwarded)
            val appliedByRealService = ArboxBinderForwarder.transact(
                service,
                descriptor,
                code,
                forwarded,
                authorityReply,
                0,
            )
            // A false result from the forwarder becomes a failure, so the caller receives an
            // exception instead of an empty reply.
            if (!appliedByRealService) {
                throw IllegalStateException("real telephony.registry rejected listener transaction")
            }
            reply.appendFrom(authorityReply, 0, authorityReply.dataSize())
        } catch (failure: Throwable) {
            reply.writeException(
                IllegalStateException("${failure::class.java.simpleName}: ${failure.message}")
            )
        } finally {
            // Both temporary parcels are recycled on every path; the caller's data and reply are
            // left to the caller.
            authorityReply.recycle()
            forwarded.recycle()
        }
        return true
    }

    /**
     * Re-encodes the arguments following the parameter types of the
     * framework's ITelephonyRegistry method, replacing String arguments
     * with the host package name.
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    private fun rewriteByRuntimeShape(methodName: String, data: Parcel, forwarded: Parcel) {
        // Null when reflection did not find the method, for example when the ITelephonyRegistry
        // class was absent and the map is empty.
        val parameterTypes = abi.params(methodName)
            ?: throw IllegalStateException("telephony.registry method unavailable: $methodName")
        forwarded.writeInterfaceToken(descriptor)
        // Parameters are read from data in declaration order, so each branch must consume exactly
        // what was written for that type or every later argument shifts.
        parameterTypes.forEach { type ->
            when {
                type == String::class.java -> {
                    // The caller's String is read only to advance past it and is discarded.
                    data.readString()
                    forwarded.writeString(hostPackageName)
                }
                type == Int::class.javaPrimitiveType -> forwarded.writeInt(data.readInt())
                type == Boolean::class.javaPrimitiveType ->
                    forwarded.writeBoolean(data.readBoolean())
                type == Long::class.javaPrimitiveType -> forwarded.writeLong(data.readLong())
                type == IntArray::class.java -> forwarded.writeIntArray(data.createIntArray())
                type == IBinder::class.java || IInterface::class.java.isAssignableFrom(type) ->
                    forwarded.writeStrongBinder(data.readStrongBinder())
                Parcelable::class.java.isAssignableFrom(type) -> {
                    // Read and written as a nullable typed object using the class's own CREATOR,
                    // so a null argument stays null.
                    forwarded.writeTypedObject(data.readTypedObject(parcelableCreator(type)), 0)
                }
                else -> throw IllegalStateException(
                    "unsupported telephony.registry parameter $methodName:${type.name}"
                )
            }
        }
    }

    class TelephonyRegistryAbi(
        private val parameterTypes: Map<String, Array<Class<*>>>,
    ) {
        fun params(methodName: String): Array<Class<*>>? = parameterTypes[methodName]

        companion object {
            /**
             * Any reflection failure is swallowed, leaving an empty or partial map instead of
             * throwing during construction.
             */
            fun detect(): TelephonyRegistryAbi {
                val values = HashMap<String, Array<Class<*>>>()
                runCatching {
                    Class.forName("com.android.internal.telephony.ITelephonyRegistry")
                        .declaredMethods
                        .forEach { method ->
                            when (method.name) {
                                "addOnSubscriptionsChangedListener",
                                "addOnOpportunisticSubscriptionsChangedListener",
                                "removeOnSubscriptionsChangedListener",
                                "listenWithEventList",
                                "listenForSubscriber",
                                "listen" -> values[method.name] = method.parameterTypes
                            }
                        }
                }
                return TelephonyRegistryAbi(values)
            }
        }
    }

    private companion object {
        const val TRANSACTION_ADD_SUBSCRIPTIONS_LISTENER = 1
        const val TRANSACTION_ADD_OPPORTUNISTIC_LISTENER = 2
        const val TRANSACTION_REMOVE_SUBSCRIPTIONS_LISTENER = 3
        const val TRANSACTION_LISTEN_WITH_EVENT_LIST = 4
        const val TRANSACTION_LISTEN = 10001
        const val TRANSACTION_LISTEN_FOR_SUBSCRIBER = 10002

        /**
         * Maps each handled code to the name used to look up parameters; onTransact filters codes
         * first, so the else branch is not reached from there.
         */
        fun methodName(code: Int): String = when (code) {
            TRANSACTION_ADD_SUBSCRIPTIONS_LISTENER -> "addOnSubscriptionsChangedListener"
            TRANSACTION_ADD_OPPORTUNISTIC_LISTENER ->
                "addOnOpportunisticSubscriptionsChangedListener"
            TRANSACTION_REMOVE_SUBSCRIPTIONS_LISTENER ->
                "removeOnSubscriptionsChangedListener"
            TRANSACTION_LISTEN_WITH_EVENT_LIST -> "listenWithEventList"
            TRANSACTION_LISTEN -> "listen"
            TRANSACTION_LISTEN_FOR_SUBSCRIBER -> "listenForSubscriber"
            else -> throw IllegalArgumentException("unsupported telephony.registry code $code")
        }

        fun appendRemaining(source: Parcel, target: Parcel) {
            // dataAvail counts bytes from the current position to the end; e.g. 8 bytes left after
            // the last known parameter are copied and the source is advanced past them.
            val remaining = source.dataAvail()
            if (remaining <= 0) return
            target.appendFrom(source, source.dataPosition(), remaining)
            source.setDataPosition(source.dataPosition() + remaining)
        }

        @Suppress("UNCHECKED_CAST")
        @Throws(IllegalAccessException::class, NoSuchFieldException::class)
        fun parcelableCreator(type: Class<*>): Parcelable.Creator<Parcelable> =
            type.getField("CREATOR").get(null)!! as Parcelable.Creator<Parcelable>
    }
}
