/*
 * Intercepts a fixed set of activity-manager binder calls made by one guest package under one
 * virtual user, and answers each one locally, refuses it, or forwards it. onTransact checks the
 * code against handles, increments the shared transaction counter, rewinds the parcel and verifies
 * the interface token, then dispatches to a handler. Each handler reads its arguments in the
 * platform order and calls done before it writes a reply. A SecurityException thrown anywhere
 * reaches the caller as it is; any other throwable is wrapped in an IllegalStateException, and
 * true is returned so the call is treated as handled. Permission and URI decisions combine this
 * transport's package and user with lookups in BPackageManagerService, BProcessManagerService and
 * BAccountManagerService.
 */
package top.drararen.blackbox.core.system

import android.content.ComponentName
import android.content.ContentResolver
import android.content.Intent
import android.content.LocusId
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.Process
import android.util.Log

import black.android.content.pm.UserInfoStatic

import top.drararen.blackbox.core.ArboxBinderTransactionCodes
import top.drararen.blackbox.core.system.accounts.BAccountManagerService
import top.drararen.blackbox.core.system.am.BActivityManagerService
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackreflection.BlackReflection

internal class ArboxActivityQueryTransport(
    packageName: String?,
    private val userId: Int,
    private val hostUid: Int,
    private val policyBinder: IBinder?,
    private val descriptor: String,
    private val counter: ArboxPackageManagerTransport.TransactionCounter,
) {
    /**
     * A null package name becomes an empty string, so package comparisons below then match only an
     * empty name.
     */
    private val packageName = packageName.orEmpty()

    fun onTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        // Unknown codes return false before the counter or the parcel is touched, so the caller
        // can route them elsewhere.
        if (!handles(code)) return false
        counter.increment()
        try {
            // Rewinding to position 0 before the token check means the parcel is read from the
            // start even if something read it earlier.
            enforce(data)
            return when (code) {
                REGISTER_UID_OBSERVER -> registerUidObserver(data, reply)
                UNREGISTER_UID_OBSERVER -> unregisterUidObserver(data, reply)
                CHECK_PERMISSION -> checkPermission(data, reply)
                UPDATE_CONFIGURATION -> updateConfiguration(data, reply)
                CHECK_URI_PERMISSION -> checkUriPermission(data, reply)
                GRANT_URI_PERMISSION -> grantUriPermission(data, reply)
                SET_REQUESTED_ORIENTATION -> setRequestedOrientation(data, reply)
                GET_RUNNING_APP_PROCESSES -> getRunningAppProcesses(data, reply)
                GET_CURRENT_USER -> getCurrentUser(data, reply)
                CHECK_PERMISSION_FOR_DEVICE -> checkPermission(data, reply, deviceAware = true)
                // The virtual userId is reported here, not the host's user.
                GET_CURRENT_USER_ID -> {
                    done(data)
                    reply.writeNoException(); reply.writeInt(userId); true
                }
                GET_HISTORICAL_PROCESS_EXIT_REASONS -> getHistoricalProcessExitReasons(data, reply)
                SET_ACTIVITY_LOCUS_CONTEXT -> setActivityLocusContext(data, reply)
                ADD_PACKAGE_DEPENDENCY -> addPackageDependency(data, reply)
                FINISH_ACTIVITY -> finishActivity(data, reply, flags)
                // Bootstrap calls are absorbed: moving the position to the end of the data leaves
                // nothing unread, and an empty success reply is written without reaching the real
                // service.
                ATTACH_APPLICATION, FINISH_ATTACH_APPLICATION -> {
                    val methodCode = code
                    Log.i(
                        "ArboxActivityQuery",
                        "Consumed guest bootstrap ${ArboxBinderTransactionCodes.methodName(descriptor, methodCode)} package=$packageName",
                    )
                    data.setDataPosition(data.dataSize()); reply.writeNoException(); true
                }
                else -> false
            }
        } catch (throwable: Throwable) {
            // Only SecurityException keeps its type; for example, a NullPointerException from a
            // `!!` reaches the caller as IllegalStateException("NullPointerException: ...").
            reply.writeException(
                throwable as? SecurityException ?: IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}")
            )
            return true
        }
    }

    private fun registerUidObserver(data: Parcel, reply: Parcel): Boolean {
        // The arguments are read only to drain the parcel so that done passes; the call is then
        // always refused.
        data.readStrongBinder(); data.readInt(); data.readInt(); data.readString(); done(data)
        throw SecurityException("virtual processes cannot register system UID observers")
    }

    private fun unregisterUidObserver(data: Parcel, reply: Parcel): Boolean {
        data.readStrongBinder(); done(data)
        throw SecurityException("no system UID observer is owned by the virtual process")
    }

    private fun checkPermission(data: Parcel, reply: Parcel, deviceAware: Boolean = false): Boolean {
        val permission = data.readString(); val pid = data.readInt(); val uid = data.readInt()
        // The device-aware variant carries one extra trailing int, which is read and ignored.
        if (deviceAware) data.readInt()
        done(data)
        // A process lookup happens only for the ACCOUNT_MANAGER permission when the queried uid is
        // the host uid; the guest process is found by the binder calling pid.
        val caller = if (permission == "android.permission.ACCOUNT_MANAGER" && uid == hostUid) {
            BProcessManagerService.get().findProcessByPid(Binder.getCallingPid())
        } else null
        // The calling process must be this guest package in this virtual user, and the queried pid
        // must be either its own pid or this process's pid with the caller acting as the calling
        // authenticator. Example: caller.pid 1234 and a queried pid of 1234 grants the permission.
        val processGranted = caller != null &&
                caller.info.packageName == packageName &&
                caller.userId == userId &&
                (pid == caller.pid ||
                    (pid == Process.myPid() && BAccountManagerService.get().isCallingAuthenticator(caller)))
        // A non-null answer from PicoHandSessions.check decides the result on its own; only null
        // falls back to the process rule or the package's stored grant.
        val grant = PicoHandSessions.check(permission, packageName, userId, pid, uid) ?: (
            processGranted || isPermissionGranted(permission)
        )
        reply.writeNoException(); reply.writeInt(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)
        return true
    }

    private fun isPermissionGranted(permission: String?): Boolean =
        BPackageManagerService.get().isPermissionGrantedForPackage(packageName, permission, userId)

    private fun updateConfiguration(data: Parcel, reply: Parcel): Boolean {
        data.readTypedObject(Configuration.CREATOR); done(data)
        throw SecurityException("virtual processes cannot update system configuration")
    }

    private fun checkUriPermission(data: Parcel, reply: Parcel): Boolean {
        // Two ints are skipped. The local userId shadows the property, and ownsProvider compares
        // it with the transport's own user.
        val uri = data.readTypedObject(Uri.CREATOR); data.readInt(); val uid = data.readInt()
        data.readInt(); val userId = data.readInt(); data.readStrongBinder(); done(data)
        reply.writeNoException()
        reply.writeInt(if (ownsProvider(uri, uid, userId)) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)
        return true
    }

    private fun grantUriPermission(data: Parcel, reply: Parcel): Boolean {
        data.readStrongBinder(); val target = data.readString(); val uri = data.readTypedObject(Uri.CREATOR)
        val modes = data.readInt(); val userId = data.readInt(); done(data)
        // The grant passes only if all of these hold: a content URI; modes with at least one of
        // read or write and no other bit; a provider owned by this package under the host uid; and
        // a target that is the guest itself or matches the keyboard case. Example: READ plus the
        // persistable flag fails the third test. On success no grant is forwarded anywhere; only
        // an empty success reply is written.
        if (uri?.scheme != ContentResolver.SCHEME_CONTENT ||
            modes and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0 ||
            modes and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION).inv() != 0 ||
            !ownsProvider(uri, hostUid, userId) ||
            (target != packageName && !isBundledKeyboardSelfGrant(uri, target, modes))
        ) throw SecurityException("virtual processes cannot create system URI grants")
        reply.writeNoException(); return true
    }

    /**
     * True only for one hard-coded guest package and provider authority, with exactly read-only
     * mode and a target package installed in this virtual user.
     */
    private fun isBundledKeyboardSelfGrant(uri: Uri?, target: String?, modes: Int): Boolean = packageName ==
        "com.google.android.apps.youtube.vr.pico" &&
        uri?.authority == "com.google.android.vr.inputmethod.fileprovider.youtube" &&
        modes == Intent.FLAG_GRANT_READ_URI_PERMISSION &&
        target != null && BPackageManagerService.get().isInstalled(target, userId)

    private fun setRequestedOrientation(data: Parcel, reply: Parcel): Boolean {
        // The reply carries no value. Without a policy binder, sanitizeOrientation makes no IPC; a
        // failed policy call throws and becomes an exception reply.
        val binder = data.readStrongBinder(); val orientation = data.readInt(); done(data)
        sanitizeOrientation(binder, orientation)
        reply.writeNoException(); return true
    }

    private fun getRunningAppProcesses(data: Parcel, reply: Parcel): Boolean {
        done(data)
        // Only the processes that BActivityManagerService reports for this package and user are
        // returned; a null result gives an empty list.
        val processes = BActivityManagerService.get().getRunningAppProcesses(packageName, userId)?.mAppProcessInfoList
            ?: emptyList()
        reply.writeNoException(); reply.writeTypedList(processes, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true
    }

    private fun getCurrentUser(data: Parcel, reply: Parcel): Boolean {
        done(data)
        // A UserInfo is built by reflection with the virtual userId, a fixed name and
        // FLAG_PRIMARY; a null from the reflection throws on `!!` and becomes an exception reply.
        val userInfo = BlackReflection.create(UserInfoStatic::class.java, null, false)
            ._new(userId, "BlackBox", BlackReflection.create(UserInfoStatic::class.java, null, false).FLAG_PRIMARY()!!)!! as Parcelable
        reply.writeNoException()
        reply.writeTypedObject(userInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        return true
    }

    private fun getHistoricalProcessExitReasons(data: Parcel, reply: Parcel): Boolean {
        // The four arguments are discarded, and an empty ParceledListSlice is always returned.
        data.readString(); data.readInt(); data.readInt(); data.readInt(); done(data)
        reply.writeNoException(); reply.writeTypedObject(emptyParceledListSlice(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        return true
    }

    private fun setActivityLocusContext(data: Parcel, reply: Parcel): Boolean {
        val activity = data.readTypedObject(ComponentName.CREATOR); data.readTypedObject(LocusId.CREATOR)
        data.readStrongBinder(); done(data)
        // A null activity is accepted; a non-null one must belong to the guest package.
        if (activity != null && packageName != activity.packageName) {
            throw SecurityException("locus context does not belong to virtual package")
        }
        reply.writeNoException(); return true
    }

    /**
     * Returns the input unchanged when there is no policy binder. Otherwise it sends the token and
     * orientation to that binder and returns the int it replies with. A rejected transaction or a
     * remote exception is thrown to the caller.
     */
    private fun sanitizeOrientation(token: IBinder?, orientation: Int): Int {
        val binder = policyBinder ?: return orientation
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken("arbox.IWindowPolicy")
            data.writeStrongBinder(token)
            data.writeInt(orientation)
            check(binder.transact(5, data, reply, 0)) { "orientation policy rejected transaction" }
            reply.readException()
            return reply.readInt()
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    private fun addPackageDependency(data: Parcel, reply: Parcel): Boolean {
        // The dependency is accepted and dropped without being forwarded.
        data.readString(); done(data); reply.writeNoException(); return true
    }

    /**
     * Re-serialises the arguments into a fresh parcel and sends it to the system activity service
     * under the platform code mapped from FINISH_ACTIVITY. The caller's flags are passed through,
     * and the real service writes straight into reply. The forwarded parcel is recycled even if
     * the call fails.
     */
    private fun finishActivity(data: Parcel, reply: Parcel, flags: Int): Boolean {
        val token = data.readStrongBinder(); val code = data.readInt()
        val intent = data.readTypedObject(Intent.CREATOR); val stop = data.readInt(); done(data)
        val forwarded = Parcel.obtain()
        try {
            forwarded.writeInterfaceToken(descriptor)
            forwarded.writeStrongBinder(token)
            forwarded.writeInt(code)
            forwarded.writeTypedObject(intent, 0)
            forwarded.writeInt(stop)
            val service = checkNotNull(realService) { "real activity rejected finishActivity" }
            check(
                ArboxBinderForwarder.transact(
                    service,
                    descriptor,
                    ArboxBinderTransactionCodes.platformCode(descriptor, FINISH_ACTIVITY),
                    forwarded,
                    reply,
                    flags,
                ),
            ) { "real activity rejected finishActivity" }
            return true
        } finally {
            forwarded.recycle()
        }
    }

    private fun enforce(data: Parcel) {
        data.setDataPosition(0); data.enforceInterface(descriptor)
    }

    /**
     * True only when the URI has an authority, the uid is the host uid or the guest's app uid (-1
     * when the package is not found), the user equals this transport's user, and the authority
     * resolves to a provider of this package. Example: an authority that resolves to another
     * package returns false.
     */
    private fun ownsProvider(uri: Uri?, callingUid: Int, callingUserId: Int): Boolean {
        if (uri?.authority == null) return false
        val callerPackage = BPackageManagerService.get().getApplicationInfo(packageName, 0, userId)
        val callerUid = callerPackage?.uid ?: -1
        if ((callingUid != hostUid && callingUid != callerUid) || callingUserId != userId) return false
        val provider = BPackageManagerService.get().resolveContentProvider(uri.authority, 0, userId) ?: return false
        return packageName == provider.packageName
    }

    /**
     * Looked up once, when the instance is built; it stays null if the lookup returns nothing, and
     * finishActivity then fails.
     */
    private val realService: IBinder? = android.os.ServiceManager.getService("activity")

    /**
     * These are transport-level codes; FINISH_ACTIVITY is turned into the platform code by
     * ArboxBinderTransactionCodes before forwarding.
     */
    private companion object {
        const val REGISTER_UID_OBSERVER = 10201
        const val UNREGISTER_UID_OBSERVER = 10202
        const val CHECK_PERMISSION = 10203
        const val CHECK_PERMISSION_FOR_DEVICE = 10214
        const val UPDATE_CONFIGURATION = 10204
        const val CHECK_URI_PERMISSION = 10205
        const val GRANT_URI_PERMISSION = 10206
        const val SET_REQUESTED_ORIENTATION = 10207
        const val GET_RUNNING_APP_PROCESSES = 10208
        const val GET_CURRENT_USER = 10209
        const val GET_CURRENT_USER_ID = 10215
        const val GET_HISTORICAL_PROCESS_EXIT_REASONS = 10210
        const val SET_ACTIVITY_LOCUS_CONTEXT = 10211
        const val ATTACH_APPLICATION = 10212
        const val FINISH_ATTACH_APPLICATION = 10213
        const val ADD_PACKAGE_DEPENDENCY = 10001
        const val FINISH_ACTIVITY = 10003

        // Every handler calls this after its reads, so leftover-data checking happens in one
        // place.
        fun done(data: Parcel) = ArboxParcelCompat.enforceNoDataAvail(data)

        // ParceledListSlice is hidden platform API, so it is created through reflection with an
        // empty list.
        fun emptyParceledListSlice(): Parcelable = Class.forName(
            "android.content.pm.ParceledListSlice",
        ).getConstructor(List::class.java).newInstance(emptyList<Any>()) as Parcelable

        // This must list every branch of the dispatch in onTransact; a code missing from it is
        // never dispatched.
        fun handles(code: Int): Boolean = code == REGISTER_UID_OBSERVER ||
            code == UNREGISTER_UID_OBSERVER || code == CHECK_PERMISSION ||
            code == CHECK_PERMISSION_FOR_DEVICE || code == UPDATE_CONFIGURATION ||
            code == CHECK_URI_PERMISSION || code == GRANT_URI_PERMISSION ||
            code == SET_REQUESTED_ORIENTATION || code == GET_RUNNING_APP_PROCESSES ||
            code == GET_CURRENT_USER || code == GET_CURRENT_USER_ID ||
            code == GET_HISTORICAL_PROCESS_EXIT_REASONS ||
            code == SET_ACTIVITY_LOCUS_CONTEXT || code == ATTACH_APPLICATION ||
            code == FINISH_ATTACH_APPLICATION || code == ADD_PACKAGE_DEPENDENCY ||
            code == FINISH_ACTIVITY
    }
}
