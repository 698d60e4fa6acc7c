/*
 * Intercepts the intent-sender calls of the activity manager binder interface for one virtual
 * package and user, and either rewrites them before they reach the real system service or answers
 * them from virtual records. onTransact accepts seven codes, counts each one, checks the interface
 * token and dispatches to one handler. When a sender is created, each intent is swapped for a host
 * proxy stub tagged with per-user, per-package categories, and the returned token is registered
 * with BActivityManagerService. Package and uid lookups check those registrations first, and
 * cancel checks ownership. Every forwarded call is rebuilt in a fresh parcel that is recycled in a
 * finally block.
 */
package top.drararen.blackbox.core.system

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

import top.drararen.blackbox.core.ArboxBinderTransactionCodes
import top.drararen.blackbox.core.ArboxParcelHelper
import top.drararen.blackbox.core.system.am.BActivityManagerService
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.proxy.ProxyBroadcastReceiver
import top.drararen.blackbox.proxy.ProxyManifest
import top.drararen.blackbox.proxy.ProxyPendingService
import top.drararen.blackbox.proxy.record.ProxyBroadcastRecord
import top.drararen.blackbox.proxy.record.ProxyPendingRecord

/**
 * launchTemplate supplies the base extras and the proxy process index. descriptor is both the
 * interface token that is checked and written and the key used to map codes to platform codes.
 */
internal class ArboxActivityIntentSenderTransport(
    context: Context,
    private val packageName: String,
    private val userId: Int,
    private val launchTemplate: Intent?,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    private val hostPackageName = context.packageName
    private val hostUid = context.applicationInfo.uid
    /**
     * Looked up once at construction. If the lookup throws or returns null, every forwarded call
     * fails with "real activity missing".
     */
    private val systemService = systemService("activity")

    fun onTransact(
        code: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int,
    ): Boolean {
        // Other codes return false before the counter is touched or the parcel is read.
        if (
            code != GET_INTENT_SENDER &&
            code != GET_INTENT_SENDER_WITH_FEATURE &&
            code != GET_INFO_FOR_INTENT_SENDER &&
            code != SEND_INTENT_SENDER &&
            code != GET_PACKAGE_FOR_INTENT_SENDER &&
            code != GET_UID_FOR_INTENT_SENDER &&
            code != CANCEL_INTENT_SENDER
        ) {
            return false
        }
        transactionCounter.increment()
        return try {
            // Rewinding to the start lets enforceInterface read the token even if the caller has
            // already moved the data position.
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            when (code) {
                GET_INTENT_SENDER,
                GET_INTENT_SENDER_WITH_FEATURE,
                -> getIntentSender(code, data, reply, flags)

                SEND_INTENT_SENDER -> sendIntentSender(data, reply, flags)
                GET_INFO_FOR_INTENT_SENDER -> getInfoForIntentSender(data, reply, flags)
                GET_PACKAGE_FOR_INTENT_SENDER -> getPackageForIntentSender(data, reply, flags)
                GET_UID_FOR_INTENT_SENDER -> getUidForIntentSender(data, reply, flags)
                CANCEL_INTENT_SENDER -> cancelIntentSender(data, reply, flags)
                else -> false
            }
        } catch (throwable: Throwable) {
            // The message joins the simple class name and the message, for example
            // "NullPointerException: null". Returning true still marks the call as handled, so the
            // caller sees the exception in the reply.
            reply?.writeException(IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"))
            true
        }
    }

    private fun getIntentSender(
        code: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int,
    ): Boolean {
        // Fields are read in wire order. The feature string is present only for the WITH_FEATURE
        // code, so one reader serves both codes.
        val stubType = data.readInt()
        // The calling package is replaced by the host package when forwarding.
        @Suppress("DEPRECATION")
        data.readString()
        val feature = if (code == GET_INTENT_SENDER_WITH_FEATURE) data.readString() else null
        val token = data.readStrongBinder()
        val resultWho = data.readString()
        val requestCode = data.readInt()
        val intents = data.createTypedArray(Intent.CREATOR)
        val resolvedTypes = data.createStringArray()
        val intentFlags = data.readInt()
        val options = data.readTypedObject(Bundle.CREATOR)
        val requestUserId = data.readInt()
        // done rejects leftover bytes, so a layout mismatch throws and becomes the error reply in
        // onTransact.
        done(data)

        // A foreground service sender is registered as a plain service sender (4).
        val pendingType =
            if (stubType == INTENT_SENDER_FOREGROUND_SERVICE) {
                // For example, stubType 5 becomes 4 here. The foreground choice survives only as
                // the boolean extra set in the service branch.
                4
            } else {
                stubType
            }
        // Each non-null intent that matches a branch is replaced in place by a stub. Null entries
        // and intents matching no branch are sent unchanged.
        intents?.indices?.forEach { index ->
            val original = intents[index] ?: return@forEach
            // cloneFilter keeps the action, data, type, component and categories but not the
            // extras, so the stub carries no virtual payload. The original intent is kept through
            // saveStub.
            val center = original.cloneFilter()
            center.selector = null
            center.setPackage(hostPackageName)
            // Sender types: 2 activity, 1 broadcast, 4 service.
            when {
                pendingType == 2 -> {
                    // Template extras are merged into the original before it is saved, so the
                    // launched activity receives them.
                    prepareIntent(original)
                    center.component =
                        ComponentName(
                            hostPackageName,
                            ProxyManifest.getProxyPendingActivity(proxyProcessIndex()),
                        )
                    ProxyPendingRecord.saveStub(center, original, this.userId)
                }

                pendingType == 1 -> {
                    center.component = ComponentName(hostPackageName, ProxyBroadcastReceiver::class.java.name)
                    ProxyBroadcastRecord.saveStub(center, original, this.userId)
                }

                // The service branch applies only when the virtual package manager resolves the
                // intent. Otherwise the intent falls to else and is left unchanged.
                pendingType == 4 &&
                    isVirtualServiceIntent(original, resolvedTypes, index) -> {
                    center.component = ComponentName(hostPackageName, ProxyPendingService::class.java.name)
                    ProxyPendingRecord.saveStub(center, original, this.userId)
                    center.putExtra(
                        "_B_|_P_foreground_",
                        stubType == INTENT_SENDER_FOREGROUND_SERVICE,
                    )
                }

                else -> return@forEach
            }
            // The categories make each stub unique per user, virtual package and target, because
            // intent sender matching compares categories. For example, user 0 and package com.x
            // give "top.drararen.blackbox.pending.sender.0.com.x", plus a ".component:" entry
            // holding the URI-encoded flattened component.
            val senderCategory = "top.drararen.blackbox.pending.sender.$userId.$packageName"
            center.addCategory(senderCategory)
            original.component?.let { component ->
                center.addCategory(
                    "$senderCategory.component:${Uri.encode(component.flattenToString())}",
                )
            }
            original.getPackage()?.let { target ->
                center.addCategory(
                    "$senderCategory.package:${Uri.encode(target)}",
                )
            }
            // Writing the stub back into the array puts it into the forwarded parcel.
            intents[index] = center
        }

        val forwarded = Parcel.obtain()
        val response = ArboxParcelHelper.obtainReply(forwarded)
        return try {
            forwarded.writeInterfaceToken(descriptor)
            // pendingType is forwarded, not stubType, so a foreground request reaches the platform
            // as a plain service sender.
            forwarded.writeInt(pendingType)
            forwarded.writeString(hostPackageName)
            if (code == GET_INTENT_SENDER_WITH_FEATURE) {
                forwarded.writeString(feature)
            }
            forwarded.writeStrongBinder(token)
            forwarded.writeString(resultWho)
            forwarded.writeInt(requestCode)
            forwarded.writeTypedArray(intents, 0)
            forwarded.writeStringArray(resolvedTypes)
            forwarded.writeInt(intentFlags)
            forwarded.writeTypedObject(options, 0)
            forwarded.writeInt(requestUserId)
            forward(code, forwarded, response, flags)
            // readException rethrows a remote error, which onTransact turns into an error reply.
            response.readException()
            val target = response.readStrongBinder()
            target?.let {
                // Registers the token under the virtual package, host uid and virtual user, so
                // later package, uid and info lookups report the virtual creator. A null token is
                // not registered.
                BActivityManagerService.get().getIntentSender(
                    it,
                    packageName,
                    hostUid,
                    this.userId,
                )
            }
            // The reply mirrors the platform layout: a no-exception header followed by the binder.
            reply!!.writeNoException()
            reply.writeStrongBinder(target)
            true
        } finally {
            response.recycle()
            forwarded.recycle()
        }
    }

    private fun sendIntentSender(
        data: Parcel,
        reply: Parcel?,
        flags: Int,
    ): Boolean {
        val forwarded = Parcel.obtain()
        return try {
            forwarded.writeInterfaceToken(descriptor)
            // Only the interface token is rewritten. The remaining bytes are copied verbatim, and
            // the position is moved to the end to mark the input as consumed.
            forwarded.appendFrom(data, data.dataPosition(), data.dataAvail())
            data.setDataPosition(data.dataSize())
            // The caller's reply is passed straight through, so the platform writes the answer
            // directly.
            forward(SEND_INTENT_SENDER, forwarded, reply, flags)
        } finally {
            forwarded.recycle()
        }
    }

    private fun getInfoForIntentSender(
        data: Parcel,
        reply: Parcel?,
        flags: Int,
    ): Boolean {
        val token = data.readStrongBinder()
        done(data)
        val forwarded = Parcel.obtain()
        val response = ArboxParcelHelper.obtainReply(forwarded)
        return try {
            forwarded.writeInterfaceToken(descriptor)
            forwarded.writeStrongBinder(token)
            forward(GET_INFO_FOR_INTENT_SENDER, forwarded, response, flags)
            response.readException()
            // The creator is looked up by reflection from the class name string.
            val info =
                readTypedObject(
                    response,
                    "android.app.ActivityManager\$PendingIntentInfo",
                )
            val realPackage = BActivityManagerService.get().getPackageForIntentSender(token, userId)
            val realUid = BActivityManagerService.get().getUidForIntentSender(token, userId)
            reply!!.writeNoException()
            // With a virtual record, the reply holds 1 as the non-null marker, then the package,
            // uid, immutability flag and sender type. Otherwise the platform's info, including
            // null, is written unchanged.
            if (info != null && realPackage != null && realUid >= 0) {
                // Same layout as a typed PendingIntentInfo, with the virtual creator filled in.
                reply.writeInt(1)
                reply.writeString(realPackage)
                reply.writeInt(realUid)
                // The getters are called by reflection. A missing method or a failed cast throws
                // and is reported through onTransact.
                reply.writeBoolean(invoke(info, "isImmutable") as Boolean)
                reply.writeInt(invoke(info, "getIntentSenderType") as Int)
            } else {
                reply.writeTypedObject(info, 0)
            }
            true
        } finally {
            response.recycle()
            forwarded.recycle()
        }
    }

    private fun getPackageForIntentSender(
        data: Parcel,
        reply: Parcel?,
        flags: Int,
    ): Boolean {
        val token = data.readStrongBinder()
        done(data)
        // The virtual record is checked first. When it returns null, the platform answers through
        // the caller's reply. This local packageName shadows the property.
        val packageName = BActivityManagerService.get().getPackageForIntentSender(token, userId)
        if (packageName != null) {
            reply!!.writeNoException()
            reply.writeString(packageName)
            return true
        }
        val forwarded = Parcel.obtain()
        return try {
            forwarded.writeInterfaceToken(descriptor)
            forwarded.writeStrongBinder(token)
            forward(GET_PACKAGE_FOR_INTENT_SENDER, forwarded, reply, flags)
        } finally {
            forwarded.recycle()
        }
    }

    private fun getUidForIntentSender(
        data: Parcel,
        reply: Parcel?,
        flags: Int,
    ): Boolean {
        val token = data.readStrongBinder()
        done(data)
        // A negative uid means there is no virtual record, so the platform's uid is returned
        // instead.
        val uid = BActivityManagerService.get().getUidForIntentSender(token, userId)
        if (uid >= 0) {
            reply!!.writeNoException()
            reply.writeInt(uid)
            return true
        }
        val forwarded = Parcel.obtain()
        return try {
            forwarded.writeInterfaceToken(descriptor)
            forwarded.writeStrongBinder(token)
            forward(GET_UID_FOR_INTENT_SENDER, forwarded, reply, flags)
        } finally {
            forwarded.recycle()
        }
    }

    private fun cancelIntentSender(
        data: Parcel,
        reply: Parcel?,
        flags: Int,
    ): Boolean {
        val token = data.readStrongBinder()
        done(data)
        val callerPackage = BActivityManagerService.get().getPackageForIntentSender(token, userId)
        // Tokens with no virtual record are forwarded without this check. A token recorded for
        // another virtual package throws, and the error is reported through onTransact.
        if (callerPackage != null && packageName != callerPackage) {
            throw SecurityException("intent sender does not belong to virtual package")
        }
        val forwarded = Parcel.obtain()
        return try {
            forwarded.writeInterfaceToken(descriptor)
            forwarded.writeStrongBinder(token)
            forward(CANCEL_INTENT_SENDER, forwarded, reply, flags)
        } finally {
            forwarded.recycle()
        }
    }

    private fun forward(
        code: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int,
    ): Boolean {
        val service = systemService ?: throw IllegalStateException("real activity missing")
        // The internal code is mapped to the platform transaction number for this descriptor.
        // check throws if transact returns false.
        val platformCode = ArboxBinderTransactionCodes.platformCode(descriptor, code)
        check(ArboxBinderForwarder.transact(service, descriptor, platformCode, data, reply, flags)) {
            "real activity rejected code $code"
        }
        return true
    }

    private fun isVirtualServiceIntent(
        intent: Intent,
        resolvedTypes: Array<String?>?,
        index: Int,
    ): Boolean {
        // getOrNull tolerates a missing or shorter resolvedTypes array by passing a null type.
        val resolvedType = resolvedTypes?.getOrNull(index)
        return BPackageManagerService
            .get()
            .resolveService(intent, 0, resolvedType, userId) != null
    }

    private fun prepareIntent(intent: Intent) {
        // Without template extras the intent is left untouched. The original extras are added
        // last, so they win on a key clash: template {a=1, b=2} and intent {b=3} give {a=1, b=3}.
        val baseExtras = launchTemplate?.extras ?: return
        val originalExtras = intent.extras
        val extras = Bundle(baseExtras)
        originalExtras?.let(extras::putAll)
        intent.replaceExtras(extras)
    }

    /**
     * Falls back to 0 when the template or the extra is missing.
     */
    private fun proxyProcessIndex(): Int = launchTemplate?.getIntExtra("_B_|_arctrl_caller_bpid_", 0) ?: 0

    @Suppress("DEPRECATION", "deprecation")
    private companion object {
        const val GET_INTENT_SENDER = 10301
        const val SEND_INTENT_SENDER = 10304
        const val CANCEL_INTENT_SENDER = 10002
        const val GET_INTENT_SENDER_WITH_FEATURE = 10302
        const val GET_INFO_FOR_INTENT_SENDER = 10303
        const val GET_PACKAGE_FOR_INTENT_SENDER = 10305
        const val GET_UID_FOR_INTENT_SENDER = 10306
        const val INTENT_SENDER_FOREGROUND_SERVICE = 5

        /**
         * getMethod finds only public methods, here with no arguments.
         */
        fun invoke(
            receiver: Any,
            methodName: String,
        ): Any? = receiver.javaClass.getMethod(methodName).invoke(receiver)

        fun done(data: Parcel) {
            require(data.dataAvail() == 0) {
                "unexpected trailing ActivityManager parcel bytes=${data.dataAvail()}"
            }
        }

        fun readTypedObject(
            data: Parcel,
            className: String,
        ): Parcelable? {
            @Suppress("UNCHECKED_CAST")
            val creator =
                Class.forName(className).getField("CREATOR").get(null)
                    as Parcelable.Creator<Parcelable>
            return data.readTypedObject(creator)
        }

        /**
         * runCatching turns a failed hidden-API call into null.
         */
        fun systemService(name: String): IBinder? =
            runCatching {
                android.os.ServiceManager.getService(name)
            }.getOrNull()
    }
}
