/*
 * Intercepts the six broadcast-related activity manager transactions a guest process sends, reads
 * each request parcel field by field, rewrites the fields that tie it to the guest (calling
 * package, user, export flags, target package) and sends a rebuilt parcel to the real "activity"
 * service. onTransact is the entry point for these codes: it rewinds the parcel, checks the
 * interface token and hands off to one handler per code. Each handler calls done() before building
 * its outgoing parcel, then calls forward() to send it. Receivers registered through this path are
 * recorded in an ArboxRegisteredReceiverDispatcher, and broadcastIntent calls its dispatch in
 * place of the platform when a broadcast is kept inside the guest. Every handled code bumps the
 * shared transaction counter, even when the request later fails.
 */
package top.drararen.blackbox.core.system

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.ServiceManager
import android.util.Log

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.ArboxBinderTransactionCodes
import top.drararen.blackbox.core.system.am.BActivityManagerService
import top.drararen.blackbox.proxy.record.ProxyBroadcastRecord

/**
 * virtualPackageName and userId identify the guest whose broadcasts may be contained. descriptor
 * is enforced on incoming parcels and written as the token of forwarded ones, and forward also
 * passes it when mapping local codes to platform codes.
 */
internal class ArboxActivityBroadcastTransport(
    context: Context,
    private val virtualPackageName: String?,
    private val userId: Int,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    private val context = context.applicationContext
    /**
     * Package name of the host app. It is written in place of the guest's calling package, and it
     * is the redirect target for intents the guest addresses to its own package.
     */
    private val hostPackageName = context.packageName
    /**
     * Looked up once at construction and may be null, in which case every forward() fails its
     * check and onTransact logs the error and reports the transaction as handled.
     */
    private val systemService = ServiceManager.getService("activity")
    private val receiverDispatcher = ArboxRegisteredReceiverDispatcher(context)

    /**
     * Pushes an intent into the receivers recorded by registerReceiver, matching with the intent's
     * own MIME type; a null intent is passed to the dispatcher as is, and the count it returns
     * comes straight from the dispatcher.
     */
    fun dispatchRegisteredReceivers(intent: Intent?): Int =
        receiverDispatcher.dispatch(intent, intent?.type)

    /**
     * Returns false for any code outside the six local broadcast codes so the caller can route it
     * elsewhere. For handled codes, any exception (token mismatch, trailing bytes rejected by
     * done(), a null reply for a broadcast, a rejected forward) is logged and the transaction
     * still reports true.
     */
    fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        return when (code) {
            REGISTER_RECEIVER,
            REGISTER_RECEIVER_WITH_FEATURE,
            UNREGISTER_RECEIVER,
            BROADCAST_INTENT,
            BROADCAST_INTENT_WITH_FEATURE,
            FINISH_RECEIVER -> {
                // Counted before parsing, so attempts that fail later are counted too.
                transactionCounter.increment()
                runCatching {
                    // Every handler reads from the start of the interface token, so the parcel is
                    // rewound in case the caller has already read from it.
                    data.setDataPosition(0)
                    data.enforceInterface(descriptor)
                    when (code) {
                        REGISTER_RECEIVER -> registerReceiver(data, reply, flags, false)
                        REGISTER_RECEIVER_WITH_FEATURE -> registerReceiver(data, reply, flags, true)
                        UNREGISTER_RECEIVER -> unregisterReceiver(data, reply, flags)
                        BROADCAST_INTENT -> broadcastIntent(data, reply, flags, false)
                        BROADCAST_INTENT_WITH_FEATURE -> broadcastIntent(data, reply, flags, true)
                        FINISH_RECEIVER -> finishReceiver(data, reply, flags)
                        else -> false
                    }
                }.onFailure { error ->
                    Log.e(
                        TAG,
                        "broadcast transaction failed code=$code flags=$flags reply=${reply != null}",
                        error
                    )
                }.getOrDefault(true)
            }
            else -> false
        }
    }

    private fun registerReceiver(
        data: Parcel,
        reply: Parcel?,
        flags: Int,
        withFeature: Boolean,
    ): Boolean {
        // Fields are read in the platform's wire order; in the feature variant, two feature IDs
        // follow the package name. The calling package (first string) and the string after the
        // filter are read only to advance the position.
        val caller = data.readStrongBinder()
        data.readString()
        val callerFeatureId = if (withFeature) data.readString() else null
        val receiverFeatureId = if (withFeature) data.readString() else null
        val receiver = data.readStrongBinder()
        val filter = data.readTypedObject(IntentFilter.CREATOR)
        data.readString()
        val requestedUserId = data.readInt()
        val receiverFlags = data.readInt()
        // done() requires the parcel to be fully consumed, so a layout with extra fields makes
        // this handler throw instead of forwarding a mis-parsed request.
        done(data)

        val forwarded = Parcel.obtain()
        return try {
            forwarded.writeInterfaceToken(descriptor)
            forwarded.writeStrongBinder(caller)
            // The guest's own package string is replaced with the host package, so the real
            // service sees the host as the registering caller.
            forwarded.writeString(hostPackageName)
            if (withFeature) {
                forwarded.writeString(callerFeatureId)
                forwarded.writeString(receiverFeatureId)
            }
            forwarded.writeStrongBinder(receiver)
            forwarded.writeTypedObject(filter, 0)
            // A null is written where the guest's string after the filter stood, so whatever the
            // guest sent there is not passed on.
            forwarded.writeString(null)
            // -1 is UserHandle.USER_ALL
            val forwardedUserId = if (requestedUserId == -1) {
                // Only the all-users value is rewritten, to the host user; an explicit id such as
                // 0 passes through unchanged.
                BlackBoxCore.getHostUserId()
            } else requestedUserId
            forwarded.writeInt(forwardedUserId)
            // Guarantees that one export bit is set before the real service sees the flags.
            forwarded.writeInt(ensureReceiverExportFlag(receiverFlags))
            // remember runs only after forward returns, and forward throws when the real service
            // rejects the call, so a failed registration is not recorded locally.
            forward(
                if (withFeature) REGISTER_RECEIVER_WITH_FEATURE else REGISTER_RECEIVER,
                forwarded,
                reply,
                flags
            ).also { receiverDispatcher.remember(receiver, filter) }
        } finally {
            forwarded.recycle()
        }
    }

    private fun unregisterReceiver(data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val receiver = data.readStrongBinder()
        done(data)
        // The receiver is forgotten locally before the real unregister, so it no longer receives
        // local dispatches even if the forward then throws.
        receiverDispatcher.forget(receiver)
        val forwarded = Parcel.obtain()
        return try {
            forwarded.writeInterfaceToken(descriptor)
            forwarded.writeStrongBinder(receiver)
            forward(UNREGISTER_RECEIVER, forwarded, reply, flags)
        } finally {
            forwarded.recycle()
        }
    }

    private fun broadcastIntent(
        data: Parcel,
        reply: Parcel?,
        flags: Int,
        withFeature: Boolean,
    ): Boolean {
        // The feature variant inserts callingFeatureId after the caller, plus two string arrays
        // after requiredPermissions; writeBroadcastParcel mirrors this exact order.
        val caller = data.readStrongBinder()
        val callingFeatureId = if (withFeature) data.readString() else null
        val intent = data.readTypedObject(Intent.CREATOR)
        val resolvedType = data.readString()
        val resultTo = data.readStrongBinder()
        val resultCode = data.readInt()
        val resultData = data.readString()
        val resultExtras = data.readTypedObject(Bundle.CREATOR)
        val requiredPermissions = data.createStringArray()
        val excludedPermissions = if (withFeature) data.createStringArray() else null
        val excludedPackages = if (withFeature) data.createStringArray() else null
        val appOp = data.readInt()
        val options = data.readTypedObject(Bundle.CREATOR)
        val ordered = data.readBoolean()
        val sticky = data.readBoolean()
        val requestedUserId = data.readInt()
        done(data)
        // A null reply throws here and onTransact logs it; every path below writes a result into
        // reply.
        checkNotNull(reply) { "synchronous broadcast transaction requires reply" }
        // A missing intent is answered locally with no exception and result 0, without reaching
        // the real service.
        if (intent == null) {
            reply.writeNoException()
            reply.writeInt(0)
            return true
        }

        // Both lookups are keyed by the binder calling pid of this incoming transaction.
        val usesShizuku = callerUsesShizuku()
        val callerProcess = BProcessManagerService.get().findProcessByPid(Binder.getCallingPid())
        // Contained path: an audio-becoming-noisy broadcast from a process that belongs to this
        // transport's guest package and user goes only to the locally recorded receivers and is
        // answered with result 0. The platform never sees it.
        if (isGuestOnlyProtectedBroadcast(intent) &&
            callerProcess != null &&
            callerProcess.info.packageName == virtualPackageName &&
            callerProcess.userId == userId
        ) {
            val receivers = receiverDispatcher.dispatch(intent, resolvedType)
            Log.i(
                TAG,
                "Contained protected guest broadcast action=${intent.action} receivers=$receivers"
            )
            reply.writeNoException()
            reply.writeInt(0)
            return true
        }

        // If the virtual activity manager returns a replacement intent, that stub is saved against
        // the original intent and user and is sent instead. Otherwise an intent whose package
        // equals virtualPackageName is copied and retargeted to hostPackageName, and any other
        // intent goes out unchanged.
        val controlledIntent = BActivityManagerService.get()
            .sendBroadcast(intent, resolvedType, userId)
            ?.also { stub ->
                ProxyBroadcastRecord.saveStub(stub, intent, userId)
            } ?: if (virtualPackageName != null && virtualPackageName == intent.`package`) {
                Intent(intent).apply { setPackage(hostPackageName) }
            } else intent

        val forwarded = Parcel.obtain()
        return try {
            writeBroadcastParcel(
                target = forwarded,
                withFeature = withFeature,
                caller = caller,
                callingFeatureId = callingFeatureId,
                intent = controlledIntent,
                resolvedType = resolvedType,
                resultTo = resultTo,
                resultCode = resultCode,
                resultData = resultData,
                resultExtras = resultExtras,
                requiredPermissions = requiredPermissions,
                excludedPermissions = excludedPermissions,
                excludedPackages = excludedPackages,
                appOp = appOp,
                options = options,
                ordered = ordered,
                sticky = sticky,
                userId = if (requestedUserId == -1) {
                    // As in registerReceiver, only the all-users value -1 is mapped to the host
                    // user.
                    BlackBoxCore.getHostUserId()
                } else requestedUserId,
            )
            val realCode = if (withFeature) BROADCAST_INTENT_WITH_FEATURE else BROADCAST_INTENT
            // Without Shizuku, the real service writes straight into the caller's reply.
            if (!usesShizuku) {
                return forward(realCode, forwarded, reply, flags)
            }
            // With Shizuku, the real reply goes into a scratch parcel first, so a
            // protected-broadcast denial can be inspected and replaced before the caller sees it.
            val realReply = Parcel.obtain()
            try {
                forward(realCode, forwarded, realReply, flags).also {
                    realReply.setDataPosition(0)
                    try {
                        // readException throws the exception the platform reported, if any; a
                        // clean reply falls through to the copy at the end.
                        realReply.readException()
                    } catch (denied: SecurityException) {
                        // On a denial, the original intent rather than controlledIntent is
                        // dispatched to the local receivers, and the caller gets success with
                        // result 0.
                        if (isProtectedBroadcastDenial(denied)) {
                            val receivers = receiverDispatcher.dispatch(intent, resolvedType)
                            Log.i(
                                TAG,
                                "Contained protected guest broadcast action=${intent.action} receivers=$receivers"
                            )
                            reply.writeNoException()
                            reply.writeInt(0)
                            return true
                        }
                        // Any other exception is passed back verbatim: the whole scratch reply is
                        // copied from offset 0, so the caller reads the exception header itself.
                        realReply.setDataPosition(0)
                        reply.appendFrom(realReply, 0, realReply.dataSize())
                        return it
                    } catch (other: RuntimeException) {
                        realReply.setDataPosition(0)
                        reply.appendFrom(realReply, 0, realReply.dataSize())
                        return it
                    }
                    // Success path: the platform's reply, including its result code, is copied
                    // whole into the caller's reply.
                    realReply.setDataPosition(0)
                    reply.appendFrom(realReply, 0, realReply.dataSize())
                }
            } finally {
                realReply.recycle()
            }
        } finally {
            forwarded.recycle()
        }
    }

    /**
     * Reads the finish frame only to check it and write it out again. The caller's reply and flags
     * are ignored, and the call always goes out one-way with no reply.
     */
    private fun finishReceiver(data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val receiver = data.readStrongBinder()
        val resultCode = data.readInt()
        val resultData = data.readString()
        val resultExtras = data.readTypedObject(Bundle.CREATOR)
        val abort = data.readBoolean()
        val deliveryFlags = data.readInt()
        done(data)

        val forwarded = Parcel.obtain()
        return try {
            forwarded.writeInterfaceToken(descriptor)
            forwarded.writeStrongBinder(receiver)
            forwarded.writeInt(resultCode)
            forwarded.writeString(resultData)
            forwarded.writeTypedObject(resultExtras, 0)
            forwarded.writeBoolean(abort)
            forwarded.writeInt(deliveryFlags)
            forward(FINISH_RECEIVER, forwarded, null, IBinder.FLAG_ONEWAY)
        } finally {
            forwarded.recycle()
        }
    }

    /**
     * Maps the local code to the platform's code for descriptor. It throws IllegalStateException
     * if the service is missing or the transaction returns false, and otherwise always returns
     * true, so a handler's true result only means the call was sent.
     */
    private fun forward(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val service = checkNotNull(systemService) { "real activity service missing" }
        val platformCode = ArboxBinderTransactionCodes.platformCode(descriptor, code)
        check(ArboxBinderForwarder.transact(service, descriptor, platformCode, data, reply, flags)) {
            "real activity service rejected code $code"
        }
        return true
    }

    /**
     * Feature-only fields are written only when withFeature is set, which matches the read order
     * in broadcastIntent; any change here must match that parse.
     */
    private fun writeBroadcastParcel(
        target: Parcel,
        withFeature: Boolean,
        caller: IBinder?,
        callingFeatureId: String?,
        intent: Intent?,
        resolvedType: String?,
        resultTo: IBinder?,
        resultCode: Int,
        resultData: String?,
        resultExtras: Bundle?,
        requiredPermissions: Array<String>?,
        excludedPermissions: Array<String>?,
        excludedPackages: Array<String>?,
        appOp: Int,
        options: Bundle?,
        ordered: Boolean,
        sticky: Boolean,
        userId: Int,
    ) {
        target.writeInterfaceToken(descriptor)
        target.writeStrongBinder(caller)
        if (withFeature) target.writeString(callingFeatureId)
        target.writeTypedObject(intent, 0)
        target.writeString(resolvedType)
        target.writeStrongBinder(resultTo)
        target.writeInt(resultCode)
        target.writeString(resultData)
        target.writeTypedObject(resultExtras, 0)
        target.writeStringArray(requiredPermissions)
        if (withFeature) {
            target.writeStringArray(excludedPermissions)
            target.writeStringArray(excludedPackages)
        }
        target.writeInt(appOp)
        target.writeTypedObject(options, 0)
        target.writeBoolean(ordered)
        target.writeBoolean(sticky)
        target.writeInt(userId)
    }

    /**
     * The codes below are this transport's local codes. onTransact checks them and forward
     * translates them; they are never sent to the real service as they are.
     */
    private companion object {
        const val TAG = "ArboxActivityBroadcast"
        const val REGISTER_RECEIVER = 10101
        const val REGISTER_RECEIVER_WITH_FEATURE = 10102
        const val UNREGISTER_RECEIVER = 10103
        const val BROADCAST_INTENT = 10104
        const val BROADCAST_INTENT_WITH_FEATURE = 10105
        const val FINISH_RECEIVER = 10106

        /**
         * A caller with no pin state counts as not using Shizuku, so it takes the direct-reply
         * path.
         */
        fun callerUsesShizuku(): Boolean =
            BProcessManagerService.get().sandboxPinStateForCaller(Binder.getCallingPid())?.isUsingShizuku ?: false

        /**
         * Throws IllegalArgumentException when unread bytes remain, which onTransact logs.
         */
        fun done(data: Parcel) {
            require(data.dataAvail() == 0) {
                "unexpected trailing Activity broadcast parcel bytes=${data.dataAvail()}"
            }
        }

        /**
         * Matches on the message text only, so a denial worded differently is handled like any
         * other exception and passed back to the caller.
         */
        fun isProtectedBroadcastDenial(denied: SecurityException): Boolean =
            denied.message?.contains("not allowed to send broadcast") == true

        /**
         * This single action is the only one kept inside the guest by the caller check in
         * broadcastIntent.
         */
        fun isGuestOnlyProtectedBroadcast(intent: Intent): Boolean =
            intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY

        /**
         * Examples: flags 0 become RECEIVER_NOT_EXPORTED; flags that already carry
         * RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED are returned unchanged. Other bits are kept
         * either way.
         */
        fun ensureReceiverExportFlag(flags: Int): Int =
            if (flags and (Context.RECEIVER_EXPORTED or Context.RECEIVER_NOT_EXPORTED) == 0) {
                flags or Context.RECEIVER_NOT_EXPORTED
            } else {
                flags
            }
    }
}
