/*
 * Wraps a system content provider binder so that sandboxed guest processes reach the real provider
 * under the host's identity. onTransact first offers Settings secure/global traffic to a local
 * SandboxSettingsProvider keyed by the caller's android ID. Otherwise it rebuilds the parcel
 * header with the host package or AttributionSource, copies the remaining arguments, and forwards
 * them to the original binder, or through Shizuku for privileged Settings puts. Settings call()
 * traffic also passes through handleGuestSettings and applyPrivilegedSettingsOverlay, which share
 * one process-wide overlay map so that values written through Shizuku are returned on later gets.
 */
package top.drararen.blackbox.core.system

import android.content.AttributionSource
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException

import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.ArctrlSandboxPackages
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.utils.Slog
import top.drararen.blackbox.utils.compat.AttributionSourceCompat

/**
 * authority selects the special cases ("settings" routing and overlays, "downloads" query
 * narrowing). tolerateDeniedReadCalls turns a SecurityException from a call() into an empty
 * result. A non-null guestPackage binds this transport to one sandbox package and user, and any
 * other caller is rejected.
 */
@Suppress("DEPRECATION", "LocalVariableName", "MagicNumber", "ConstantConditions")
class ArboxSystemProviderTransport(
    private val authority: String,
    private val original: IBinder,
    private val tolerateDeniedReadCalls: Boolean,
    private val guestPackage: String? = null,
    private val guestUserId: Int = -1,
) : Binder() {
    init {
        // With a null owner, queryLocalInterface finds no local object for this descriptor, so
        // clients go through transact and reach onTransact.
        attachInterface(null, DESCRIPTOR)
    }
    /**
     * Built only when the first Settings transaction is actually routed to the sandbox.
     */
    private val sandboxSettings by lazy { SandboxSettingsProvider() }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Answered locally, so the wrapper reports the IContentProvider descriptor without
        // contacting the original binder.
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply?.writeString(DESCRIPTOR)
            return true
        }
        return try {
            // Only when routing returns false does the transaction fall through to the normal
            // forwarding paths below.
            if (authority == "settings" &&
                routeSandboxSettings(code, data, reply, flags)
            ) {
                return true
            }
            // From S, AttributionSource replaced the calling package string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                forwardModernProviderTransaction(code, data, reply, flags)
            } else {
                forwardLegacyProviderTransaction(code, data, reply, flags)
            }
        } catch (error: RemoteException) {
            throw error
        } catch (error: SecurityException) {
            // The SecurityException is written into the reply so the client sees it as a normal
            // provider exception. For oneway calls there is no reply, so it is rethrown.
            reply?.writeException(error) ?: throw error
            true
        } catch (error: Throwable) {
            // Every other failure, such as an unreadable parcel, a rejected batch or an
            // unregistered caller, reaches the client as an IllegalStateException in the reply.
            // Without a reply it becomes a RemoteException with the original as its cause.
            Slog.w(TAG, "Reject malformed system provider transaction code=$code error=${error.javaClass.simpleName}: ${error.message}")
            reply?.writeException(
                IllegalStateException("${error.javaClass.simpleName}: ${error.message}"),
            )
                ?: throw RemoteException("Malformed system provider transaction code=$code")
                    .also { it.initCause(error) }
            true
        }
    }

    fun original(): IBinder = original

    fun toleratesDeniedReadCalls(): Boolean = tolerateDeniedReadCalls

    /**
     * Returns true when the sandbox provider handled the transaction and false when it should be
     * forwarded instead. Exceptions thrown here are converted by onTransact.
     */
    private fun routeSandboxSettings(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == APPLY_BATCH_TRANSACTION) {
            throw UnsupportedOperationException("Sandbox Settings batches are unsupported")
        }
        // Tells whether the incoming header carries a caller identity that must be skipped and
        // later rewritten for this code.
        val modern = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasModernAttributionSource(code)
        } else {
            hasLegacyCallingPackage(code)
        }
        // Only call() and the URI-based codes in this set are candidates. Any other code is
        // forwarded untouched.
        if (code != CALL_TRANSACTION &&
            code !in setOf(
            GET_TYPE_TRANSACTION,
            GET_TYPE_ASYNC_TRANSACTION,
            GET_TYPE_ANONYMOUS_ASYNC_TRANSACTION,
                GET_STREAM_TYPES_TRANSACTION,
                QUERY_TRANSACTION,
                INSERT_TRANSACTION,
                DELETE_TRANSACTION,
                UPDATE_TRANSACTION,
                BULK_INSERT_TRANSACTION,
                OPEN_FILE_TRANSACTION,
                OPEN_ASSET_FILE_TRANSACTION,
                OPEN_TYPED_ASSET_FILE_TRANSACTION,
                CANONICALIZE_TRANSACTION,
                UNCANONICALIZE_TRANSACTION,
                REFRESH_TRANSACTION,
                CHECK_URI_PERMISSION_TRANSACTION,
                CANONICALIZE_ASYNC_TRANSACTION,
                UNCANONICALIZE_ASYNC_TRANSACTION,
            )
        ) return false
        // Remembered so the finally block can hand the parcel back at the same position, even
        // after an early false return.
        val argumentPosition = data.dataPosition()
        val sandboxData = Parcel.obtain()
        return try {
            // enforceInterface throws SecurityException on a wrong token. onTransact turns that
            // into a reply exception.
            data.setDataPosition(0)
            data.enforceInterface(DESCRIPTOR)
            // The else belongs to the inner if. Before S the header is one calling-package string,
            // plus a second string from API 30. When modern is false, nothing is skipped.
            if (modern) if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AttributionSource.CREATOR.createFromParcel(data)
            } else {
                data.readString()
                if (Build.VERSION.SDK_INT >= 30) {
                    data.readString()
                }
            }
            // Everything from here on is the method's own arguments. They are copied byte for byte
            // into the rebuilt parcel.
            val callPosition = data.dataPosition()
            // For call() the first string is skipped and the second is the method. "GET_secure" or
            // "PUT_global" is routed, while "GET_system" returns false and is forwarded.
            if (code == CALL_TRANSACTION) {
                data.readString()
                data.readString()?.takeIf {
                    it.endsWith("_secure") || it.endsWith("_global")
                } ?: return false
            } else {
                val uri = Uri.CREATOR.createFromParcel(data)
                if (uri.authority?.substringAfter('@') != "settings" ||
                    uri.pathSegments.firstOrNull() !in setOf("secure", "global")
                ) return false
            }
            // Type lookups need no per-package identity, so no android ID is resolved for them.
            val isQuery = code == GET_TYPE_TRANSACTION ||
                code == GET_TYPE_ASYNC_TRANSACTION ||
                code == GET_TYPE_ANONYMOUS_ASYNC_TRANSACTION ||
                code == GET_STREAM_TYPES_TRANSACTION
            val androidId = if (isQuery) null else androidId()
            // With no registered sandbox process, only the host's own uid on an unbound transport
            // falls back to forwarding. Any other caller is rejected.
            if (!isQuery && androidId == null) {
                return if (guestPackage == null &&
                    Binder.getCallingUid() == BlackBoxCore.getHostUid()
                ) {
                    false
                } else {
                    throw IllegalStateException("Unregistered sandbox Settings caller")
                }
            }
            // Rebuilds the header with the host identity and the real caller's pid. On API 30 the
            // second legacy string is written as null.
            sandboxData.writeInterfaceToken(DESCRIPTOR)
            if (modern) if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AttributionSourceCompat.source(
                    BlackBoxCore.getHostUid(),
                    BlackBoxCore.getHostPkg(),
                    Binder.getCallingPid(),
                ).writeToParcel(sandboxData, 0)
            } else {
                sandboxData.writeString(BlackBoxCore.getHostPkg())
                if (Build.VERSION.SDK_INT >= 30) sandboxData.writeString(null)
            }
            sandboxData.appendFrom(
                data,
                callPosition,
                data.dataSize() - callPosition,
            )
            // The sandbox provider's Boolean result becomes the routing result.
            sandboxSettings.transact(
                code,
                sandboxData,
                reply,
                flags,
                androidId,
            )
        } finally {
            // Runs on every exit, including early returns, so the forwarding paths receive the
            // parcel where the binder left it.
            sandboxData.recycle()
            data.setDataPosition(argumentPosition)
        }
    }

    /**
     * Resolves the calling pid to a sandbox process and returns that package and user's android
     * ID. Returns null only when no process is found and the transport is not bound to a guest.
     * Every other failure throws SecurityException.
     */
    private fun androidId(): String? {
        val process = BProcessManagerService.get()
            .findProcessByPid(Binder.getCallingPid())
        if (process == null) {
            if (guestPackage != null) {
                throw SecurityException("Unregistered sandbox Settings caller")
            }
            return null
        }
        val packageName = process.packageName
        if (guestPackage != null &&
            (guestPackage != packageName || guestUserId != process.userId)
        ) {
            throw SecurityException(
                "Settings provider belongs to another sandbox package/user",
            )
        }
        return BPackageManagerService.get().getAndroidId(packageName, process.userId)
            ?: throw SecurityException("Sandbox Settings package/user is no longer installed")
    }

    private fun transactOriginal(
        code: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int,
        privilegedSettingsWrite: Boolean,
    ): Boolean {
        // Privileged Settings writes go through a Shizuku-wrapped copy of the original binder. If
        // wrapping fails, the transaction fails with a RemoteException.
        val target = if (privilegedSettingsWrite) {
            try {
                ArboxShizukuSystemService.wrapBinder(BlackBoxCore.getContext(), original)
                    .also { Slog.i(TAG, "Forward privileged settings write through Shizuku") }
            } catch (error: Exception) {
                throw RemoteException("Shizuku settings provider unavailable")
                    .also { it.initCause(error) }
            }
        } else {
            original
        }
        // Forwards directly unless denied call() results must be masked, which needs a reply to
        // inspect.
        if (!tolerateDeniedReadCalls || code != CALL_TRANSACTION || reply == null) {
            return target.transact(code, data, reply, flags)
        }
        // The provider writes into a scratch parcel so its exception header can be checked before
        // anything reaches the client.
        val inspected = Parcel.obtain()
        return try {
            val result = target.transact(code, data, inspected, flags)
            inspected.setDataPosition(0)
            try {
                // A parcelled SecurityException is replaced by success with an empty bundle, so
                // the client reads the setting as absent.
                inspected.readException()
            } catch (error: SecurityException) {
                Slog.i(
                    TAG,
                    "Treat denied vendor system-provider call as missing setting: ${error.message}",
                )
                reply.writeNoException()
                reply.writeBundle(Bundle())
                return true
            }
            inspected.setDataPosition(0)
            // When no SecurityException was found, the whole scratch reply, exception header
            // included, is copied unchanged to the client.
            reply.appendFrom(inspected, 0, inspected.dataSize())
            result
        } finally {
            inspected.recycle()
        }
    }

    /**
     * Pre-S path. The calling package is a plain string, and the caller's binder identity is left
     * as it is.
     */
    private fun forwardLegacyProviderTransaction(
        code: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int,
    ): Boolean {
        val forwarded = Parcel.obtain()
        return try {
            data.setDataPosition(0)
            data.enforceInterface(DESCRIPTOR)
            // Both peeks skip the header themselves and restore the position. They must run before
            // the header string is consumed below.
            val privileged = isPrivilegedSettingsWriteAfterCallingPackage(code, data)
            val call = peekSettingsCallAfterCallingPackage(code, data)
            // A locally answered guest Settings call never reaches the real provider.
            if (handleGuestSettings(call, reply)) return true
            forwarded.writeInterfaceToken(DESCRIPTOR)
            // Only the first header string is replaced. On API 30 the second string stays in data
            // and is copied verbatim by forwardProviderArguments.
            if (hasLegacyCallingPackage(code)) {
                data.readString()
                forwarded.writeString(
                    if (privileged) {
                        ArboxShizukuSystemService.callingPackageForService(BlackBoxCore.getContext())
                    } else {
                        BlackBoxCore.getHostPkg()
                    },
                )
            }
            forwardProviderArguments(code, data, forwarded)
            // The overlay is applied after the reply exists, either remembering a successful
            // privileged put or rewriting a get.
            transactOriginal(code, forwarded, reply, flags, privileged).also {
                applyPrivilegedSettingsOverlay(call, privileged, reply)
            }
        } finally {
            forwarded.recycle()
        }
    }

    /**
     * S and later path. The header is an AttributionSource, which is replaced rather than edited.
     */
    private fun forwardModernProviderTransaction(
        code: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int,
    ): Boolean {
        val forwarded = Parcel.obtain()
        return try {
            data.setDataPosition(0)
            data.enforceInterface(DESCRIPTOR)
            // The guest's attribution is replaced by the host's (or Shizuku's for privileged writes).
            val caller = if (hasModernAttributionSource(code)) {
                // The guest's AttributionSource is read only to move past it. Its contents are
                // discarded.
                AttributionSource.CREATOR.createFromParcel(data)
                // The peek now starts just after the AttributionSource, at the call() arguments.
                // Codes without an attribution leave caller null, and nothing is written for them.
                val privilegedWrite = isPrivilegedSettingsWrite(code, data)
                val uid = if (privilegedWrite) {
                    ArboxShizukuSystemService.callingUidForService(BlackBoxCore.getContext())
                } else {
                    BlackBoxCore.getHostUid()
                }
                val packageName = if (privilegedWrite) {
                    ArboxShizukuSystemService.callingPackageForService(BlackBoxCore.getContext())
                } else {
                    BlackBoxCore.getHostPkg()
                }
                AttributionSourceCompat.source(
                    uid,
                    packageName,
                    if (privilegedWrite) -1 else android.os.Process.myPid(),
                )
            } else {
                null
            }
            // Evaluated at the same position as the check above, so both agree for codes that
            // carry an AttributionSource.
            val privileged = isPrivilegedSettingsWrite(code, data)
            val call = peekSettingsCall(code, data)
            if (handleGuestSettings(call, reply)) return true
            // Inside this block, Binder.getCallingUid and getCallingPid report this process
            // instead of the guest. The finally block restores the guest identity.
            val identity = Binder.clearCallingIdentity()
            try {
                forwarded.writeInterfaceToken(DESCRIPTOR)
                caller?.writeToParcel(
                    forwarded,
                    0,
                )
                forwardProviderArguments(code, data, forwarded)
                transactOriginal(code, forwarded, reply, flags, privileged).also {
                    applyPrivilegedSettingsOverlay(call, privileged, reply)
                }
            } finally {
                Binder.restoreCallingIdentity(identity)
            }
        } finally {
            forwarded.recycle()
        }
    }

    /**
     * Copies the remaining arguments from data's current position. The only exception is a
     * downloads query, which is narrowed from all_downloads to my_downloads.
     */
    private fun forwardProviderArguments(code: Int, data: Parcel, forwarded: Parcel) {
        // Queries of all_downloads are narrowed to my_downloads.
        if (authority == "downloads" &&
            code == QUERY_TRANSACTION
        ) {
            // On API 30 the query parcel has one more string before the URI, and it is copied
            // first.
            if (Build.VERSION.SDK_INT == 30) forwarded.writeString(data.readString())
            val uriPosition = data.dataPosition()
            Uri.CREATOR.createFromParcel(data)?.let { uri ->
                if (uri.authority?.substringAfter('@') == authority &&
                    uri.encodedPath == "/all_downloads"
                ) {
                    uri.buildUpon()
                        .encodedPath("/my_downloads")
                        .build()
                        .writeToParcel(forwarded, 0)
                } else {
                    // Rewinds so the unchanged URI is copied by the appendFrom below.
                    data.setDataPosition(uriPosition)
                }
            } ?: data.setDataPosition(uriPosition)
        }
        // dataAvail is the size minus the position, so this copies exactly the unread rest.
        forwarded.appendFrom(data, data.dataPosition(), data.dataAvail())
    }

    private fun applyPrivilegedSettingsOverlay(
        call: SettingsCall?,
        privileged: Boolean,
        reply: Parcel?,
    ) {
        // Applies only to Settings call() traffic that has a reply.
        if (call == null || reply == null) return
        val dataPosition = reply.dataPosition()
        try {
            // Only successful replies update or rewrite the overlay.
            reply.setDataPosition(0)
            // readException throws if the provider returned an exception. In that case the overlay
            // is neither updated nor applied.
            reply.readException()
        } catch (error: RuntimeException) {
            return
        } finally {
            reply.setDataPosition(dataPosition)
        }
        val key = call.overlayKey() ?: return
        if (call.isPut && privileged) {
            // ConcurrentHashMap cannot store null, so a put without a value is remembered as the
            // tombstone.
            PRIVILEGED_SETTINGS_OVERLAY[key] = call.value ?: OVERLAY_TOMBSTONE
            Slog.i(TAG, "Remember privileged settings overlay method=${call.method} name=${call.name}")
        } else if (call.isGet) {
            // A tombstone rewrites the reply to an empty bundle, so the setting reads as absent. A
            // stored string replaces whatever the provider returned.
            PRIVILEGED_SETTINGS_OVERLAY[key]?.let { overlay ->
                rewriteSettingsGetReply(reply, overlay.takeUnless { it === OVERLAY_TOMBSTONE } as String?)
            }
        }
    }

    /**
     * Returns true when the reply has been written here and the real provider must not be called.
     * Only callers found as sandbox processes are handled.
     */
    private fun handleGuestSettings(call: SettingsCall?, reply: Parcel?): Boolean {
        if (call == null || reply == null) return false
        val caller = BProcessManagerService.get().findProcessByPid(Binder.getCallingPid())
            ?: return false
        // GET_config answers with an empty bundle, and LIST_config with an empty map under
        // "value". Any other _config method throws, and onTransact turns that into a reply
        // exception.
        if (call.method.endsWith("_config")) {
            val extras = Bundle()
            when (call.method) {
                "GET_config" -> Unit
                "LIST_config" -> extras.putSerializable("value", HashMap<String, String>())
                else -> throw SecurityException("Sandbox DeviceConfig is read-only")
            }
            reply.writeNoException()
            reply.writeBundle(extras)
            return true
        }
        // Only launcher packages with keys starting "xreal." or "xreal_" use the per-guest store.
        // Everything else is forwarded.
        if (!ArctrlSandboxPackages.isArLauncher(caller.packageName) ||
            (!call.name.startsWith("xreal.") && !call.name.startsWith("xreal_"))
        ) return false
        val qualified = "${caller.userId}:${caller.packageName}:${call.overlayKey() ?: return false}"
        return when {
            // A put stores the value and reports success with an empty bundle. A get answers from
            // the store, where null gives an empty bundle. Other methods fall through to
            // forwarding.
            call.isPut -> {
                SandboxSettings.putLauncher(qualified, call.value)
                reply.writeNoException()
                reply.writeBundle(Bundle())
                true
            }
            call.isGet -> {
                rewriteSettingsGetReply(reply, SandboxSettings.getLauncher(qualified))
                true
            }
            else -> false
        }
    }

    /**
     * Expects data to be positioned just after the AttributionSource, as in the modern forwarding
     * path.
     */
    private fun isPrivilegedSettingsWrite(code: Int, data: Parcel): Boolean =
        code == CALL_TRANSACTION &&
            authority == "settings" &&
            callerUsesShizuku() &&
            isPutCallAtCurrentPosition(data)

    /**
     * Expects data positioned just after the interface token. It skips the legacy header itself
     * and always restores the position.
     */
    private fun isPrivilegedSettingsWriteAfterCallingPackage(code: Int, data: Parcel): Boolean {
        if (code != CALL_TRANSACTION || authority != "settings" || !callerUsesShizuku()) {
            return false
        }
        val position = data.dataPosition()
        return try {
            if (hasLegacyCallingPackage(code)) {
                data.readString()
                if (Build.VERSION.SDK_INT >= 30) data.readString()
            }
            isPutCallAtCurrentPosition(data)
        } finally {
            data.setDataPosition(position)
        }
    }

    private fun peekSettingsCall(code: Int, data: Parcel): SettingsCall? =
        if (code == CALL_TRANSACTION && authority == "settings") {
            peekSettingsCallAtCurrentPosition(data)
        } else {
            null
        }

    private fun peekSettingsCallAfterCallingPackage(code: Int, data: Parcel): SettingsCall? {
        if (code != CALL_TRANSACTION || authority != "settings") return null
        val position = data.dataPosition()
        return try {
            if (hasLegacyCallingPackage(code)) {
                data.readString()
                if (Build.VERSION.SDK_INT >= 30) data.readString()
            }
            peekSettingsCallAtCurrentPosition(data)
        } finally {
            data.setDataPosition(position)
        }
    }

    /**
     * value is taken from the extras bundle under "value". It is null for gets and for bundles
     * without that key.
     */
    class SettingsCall(val method: String, val name: String, extras: Bundle?) {
        val value: String? = extras?.getString(SETTINGS_VALUE_KEY)
        val isPut get() = method.startsWith("PUT_")
        val isGet get() = method.startsWith("GET_")

        fun overlayKey(): String? = method.indexOf('_').takeIf {
            it > 0 && it != method.lastIndex
        }?.let {
            "${method.substring(it + 1)}\u0000$name"
        }
    }

    private companion object {
        const val TAG = "ArboxSystemProvider"
        const val DESCRIPTOR = "android.content.IContentProvider"
        const val SETTINGS_VALUE_KEY = "value"
        /**
         * Shared by every transport in the process. It holds either String values or
         * OVERLAY_TOMBSTONE.
         */
        val PRIVILEGED_SETTINGS_OVERLAY = ConcurrentHashMap<String, Any>()
        /**
         * Compared by identity to mark a privileged put that had no value.
         */
        val OVERLAY_TOMBSTONE = Any()
        /**
         * The parsing helpers below decide header layout from these codes. They are listed out of
         * numeric order.
         */
        const val QUERY_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 0
        const val GET_TYPE_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 1
        const val INSERT_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 2
        const val DELETE_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 3
        const val UPDATE_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 9
        const val APPLY_BATCH_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 19
        const val CALL_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 20
        const val GET_STREAM_TYPES_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 21
        const val OPEN_TYPED_ASSET_FILE_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 22
        const val BULK_INSERT_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 12
        const val OPEN_FILE_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 13
        const val OPEN_ASSET_FILE_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 14
        const val GET_TYPE_ASYNC_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 28
        const val CANONICALIZE_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 24
        const val UNCANONICALIZE_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 25
        const val REFRESH_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 26
        const val CHECK_URI_PERMISSION_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 27
        const val GET_TYPE_ANONYMOUS_ASYNC_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 31
        const val CANONICALIZE_ASYNC_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 29
        const val UNCANONICALIZE_ASYNC_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 30

        /**
         * False when the process service has no pin state for the calling pid.
         */
        fun callerUsesShizuku(): Boolean =
            BProcessManagerService.get()
                .sandboxPinStateForCaller(Binder.getCallingPid())
                ?.isUsingShizuku == true

        /**
         * From UPSIDE_DOWN_CAKE, type lookups also carry an AttributionSource.
         */
        fun hasModernAttributionSource(code: Int): Boolean =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                (
                    code == GET_TYPE_TRANSACTION ||
                        code == GET_TYPE_ASYNC_TRANSACTION ||
                        code == GET_STREAM_TYPES_TRANSACTION
                    )) ||
                code == QUERY_TRANSACTION ||
                code == INSERT_TRANSACTION ||
                code == DELETE_TRANSACTION ||
                code == UPDATE_TRANSACTION ||
                code == BULK_INSERT_TRANSACTION ||
                code == OPEN_FILE_TRANSACTION ||
                code == OPEN_ASSET_FILE_TRANSACTION ||
                code == APPLY_BATCH_TRANSACTION ||
                code == CALL_TRANSACTION ||
                code == OPEN_TYPED_ASSET_FILE_TRANSACTION ||
                code == CANONICALIZE_TRANSACTION ||
                code == UNCANONICALIZE_TRANSACTION ||
                code == REFRESH_TRANSACTION ||
                code == CHECK_URI_PERMISSION_TRANSACTION ||
                code == CANONICALIZE_ASYNC_TRANSACTION ||
                code == UNCANONICALIZE_ASYNC_TRANSACTION

        /**
         * Codes whose pre-S parcel starts with a calling-package string. The type lookups, their
         * async variants and CHECK_URI_PERMISSION have no such string.
         */
        fun hasLegacyCallingPackage(code: Int): Boolean =
            code == QUERY_TRANSACTION ||
                code == INSERT_TRANSACTION ||
                code == DELETE_TRANSACTION ||
                code == UPDATE_TRANSACTION ||
                code == BULK_INSERT_TRANSACTION ||
                code == OPEN_FILE_TRANSACTION ||
                code == OPEN_ASSET_FILE_TRANSACTION ||
                code == APPLY_BATCH_TRANSACTION ||
                code == CALL_TRANSACTION ||
                code == OPEN_TYPED_ASSET_FILE_TRANSACTION ||
                code == CANONICALIZE_TRANSACTION ||
                code == UNCANONICALIZE_TRANSACTION ||
                code == REFRESH_TRANSACTION

        /**
         * True only when the parcel parses as a call whose method starts with "PUT_".
         */
        fun isPutCallAtCurrentPosition(data: Parcel): Boolean =
            peekSettingsCallAtCurrentPosition(data)?.isPut == true

        /**
         * Reads call()'s authority, method, name and extras, then always rewinds. Any parse
         * failure or a null method gives null, while a null name becomes "".
         */
        fun peekSettingsCallAtCurrentPosition(data: Parcel): SettingsCall? {
            val position = data.dataPosition()
            return try {
                // Skips the authority argument of call().
                data.readString()
                val method = data.readString()
                val name = data.readString()
                SettingsCall(method.orEmpty(), name.orEmpty(), data.readBundle())
                    .takeIf { method != null }
            } catch (error: Throwable) {
                null
            } finally {
                data.setDataPosition(position)
            }
        }

        /**
         * Discards whatever the provider wrote and replaces it with a success header and a bundle.
         * A null value leaves the bundle empty, which a Settings getter reads as absent.
         */
        fun rewriteSettingsGetReply(reply: Parcel, value: String?) {
            reply.setDataSize(0)
            reply.setDataPosition(0)
            reply.writeNoException()
            reply.writeBundle(Bundle().apply { value?.let { putString(SETTINGS_VALUE_KEY, it) } })
        }
    }
}
