/*
 * Stands in for a guest process's activity client controller binder. asBinder exposes a Binder
 * whose transactions all reach onTransact, which maps each raw code to a declared route number.
 * Lifecycle, finish, orientation and task-description routes first send the activity token to the
 * process policy binder and then forward to the real controller; orientation and task description
 * are rebuilt around the value the policy returns. Calling-activity and calling-package queries
 * are answered from the virtual activity manager alone, and codes with no declared route go to the
 * real controller by their platform code. The real controller is fetched from
 * realControllerProvider on every forward, and each routed call bumps the shared transaction
 * counter.
 */
package top.drararen.blackbox.core.system

import android.app.ActivityManager
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.ServiceManager

import kotlin.jvm.JvmStatic

import top.drararen.blackbox.core.ArboxBinderTransactionCodes
import top.drararen.blackbox.core.ArboxReplyParcels
import top.drararen.blackbox.core.system.am.BActivityManagerService

/**
 * Binder ABI filter for `android.app.IActivityClientController`. Lifecycle,
 * finish, orientation, task description and calling-identity calls are
 * routed through the process window policy or the virtual activity manager;
 * codes without a declared route are forwarded to the real controller.
 */
internal class ArboxActivityClientControllerTransport(
    private val realControllerProvider: RealControllerProvider,
    private val processPolicy: IBinder,
    private val userId: Int,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {

    /**
     * attachInterface with a null owner sets the descriptor but makes queryLocalInterface return
     * null, so even in-process callers go through transact and reach onTransact. Each call builds
     * a new Binder.
     */
    fun asBinder(): IBinder =
        object : Binder() {
            init {
                attachInterface(null, DESCRIPTOR)
            }

            override fun onTransact(
                code: Int,
                data: Parcel,
                reply: Parcel?,
                flags: Int,
            ): Boolean = this@ArboxActivityClientControllerTransport.onTransact(code, data, reply, flags)
        }

    /**
     * A null data parcel returns false. A declaredCode of 0 means the code has no declared route,
     * so it is forwarded by its raw platform code; a declared route that is not listed here
     * returns false.
     */
    fun onTransact(code: Int, data: Parcel?, reply: Parcel?, flags: Int): Boolean =
        if (data == null) false
        else runCatching {
            val declaredCode = ArboxBinderTransactionCodes.canonicalizeDeclaredRoute(DESCRIPTOR, code)
            when (declaredCode) {
                0 -> forwardPlatformToReal(code, data, reply, flags)
                ACTIVITY_RESUMED, ACTIVITY_DESTROYED ->
                    lifecycle(declaredCode, data, reply, flags)
                ON_BACK_PRESSED -> onBackPressed(data, reply, flags)
                SET_REQUESTED_ORIENTATION -> setRequestedOrientation(data, reply, flags)
                SET_TASK_DESCRIPTION -> setTaskDescription(data, reply, flags)
                FINISH_ACTIVITY, FINISH_ACTIVITY_WITH_KEY_EVENT ->
                    finishActivity(declaredCode, data, reply, flags)
                GET_CALLING_ACTIVITY, GET_CALLING_PACKAGE ->
                    getCallingIdentity(declaredCode, data, reply)
                else -> false
            }
        }.getOrElse { error ->
            val wrapped = IllegalStateException("${error.javaClass.simpleName}: ${error.message}")
            // Any failure is turned into an exception reply: for example, SecurityException with
            // message "x" reaches the caller as IllegalStateException "SecurityException: x" when
            // a reply parcel exists. The transaction still counts as handled.
            reply?.writeException(wrapped)
            true
        }

    private fun getCallingIdentity(code: Int, data: Parcel, reply: Parcel?): Boolean {
        // Without a reply parcel nothing can be answered, so the method returns false before the
        // transaction is counted.
        reply ?: return false
        transactionCounter.increment()
        data.setDataPosition(0)
        data.enforceInterface(DESCRIPTOR)
        val token = data.readStrongBinder()
        // Only the token is expected; extra bytes make done() throw, which onTransact turns into
        // an exception reply.
        done(data)
        // Both answers come from the virtual activity manager for this transport's userId; the
        // real controller is never asked.
        if (code == GET_CALLING_ACTIVITY) {
            val callingActivity = BActivityManagerService.get().getCallingActivity(token, userId)
            reply.writeNoException()
            reply.writeTypedObject(callingActivity, 0)
        } else {
            val callingPackage = BActivityManagerService.get().getCallingPackage(token, userId)
            reply.writeNoException()
            reply.writeString(callingPackage)
        }
        return true
    }

    private fun finishActivity(canonicalCode: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        transactionCounter.increment()
        data.setDataPosition(0)
        data.enforceInterface(DESCRIPTOR)
        val token = data.readStrongBinder()
        // The policy is told about the finish through operation 2 before the original parcel goes
        // to the real controller, so it hears of the finish even if the forward fails.
        notifyProcess(2, token, 0)
        return forwardToReal(canonicalCode, data, reply, flags)
    }

    private fun lifecycle(canonicalCode: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        transactionCounter.increment()
        data.setDataPosition(0)
        data.enforceInterface(DESCRIPTOR)
        val token = data.readStrongBinder()
        // ACTIVITY_RESUMED reports operation 3 and ACTIVITY_DESTROYED reports operation 4, both
        // with the value 0, which notifyProcess returns unused.
        notifyProcess(if (canonicalCode == ACTIVITY_RESUMED) 3 else 4, token, 0)
        return forwardToReal(canonicalCode, data, reply, flags)
    }

    private fun onBackPressed(data: Parcel, reply: Parcel?, flags: Int): Boolean {
        transactionCounter.increment()
        data.setDataPosition(0)
        // No interface check or policy call happens here; the parcel is rewound and forwarded
        // unchanged.
        return forwardToReal(ON_BACK_PRESSED, data, reply, flags)
    }

    private fun setRequestedOrientation(data: Parcel, reply: Parcel?, flags: Int): Boolean {
        transactionCounter.increment()
        data.setDataPosition(0)
        data.enforceInterface(DESCRIPTOR)
        val token = data.readStrongBinder()
        val orientation = data.readInt()
        // offset marks where the fields after the orientation begin; appendOpaqueTail copies them
        // across untouched, so only the orientation value changes.
        val offset = data.dataPosition()
        // The int the policy returns replaces the requested orientation in the forwarded parcel.
        val replacement = notifyProcess(5, token, orientation)
        val forwarded = Parcel.obtain()
        return try {
            forwarded.writeInterfaceToken(DESCRIPTOR)
            forwarded.writeStrongBinder(token)
            forwarded.writeInt(replacement)
            ArboxBinderForwarder.appendOpaqueTail(data, forwarded, offset)
            forwardToReal(SET_REQUESTED_ORIENTATION, forwarded, reply, flags)
        } finally {
            forwarded.recycle()
        }
    }

    private fun setTaskDescription(data: Parcel, reply: Parcel?, flags: Int): Boolean {
        transactionCounter.increment()
        data.setDataPosition(0)
        data.enforceInterface(DESCRIPTOR)
        val token = data.readStrongBinder()
        // A null description is read as null and sent to the policy as a null typed object.
        val description = data.readTypedObject(ActivityManager.TaskDescription.CREATOR)
        val offset = data.dataPosition()
        val request = Parcel.obtain()
        val policyReply = ArboxReplyParcels.create(request)
        val replacement = try {
            request.writeInterfaceToken(POLICY_DESCRIPTOR)
            request.writeTypedObject(description, 0)
            // Policy operation 6 takes the guest's task description and returns the one to
            // forward.
            processPolicy.transact(6, request, policyReply, 0)
            // If the policy reports an exception, it is thrown here and reaches onTransact's error
            // reply before anything is forwarded.
            policyReply.readException()
            policyReply.readTypedObject(ActivityManager.TaskDescription.CREATOR)
        } finally {
            policyReply.recycle()
            request.recycle()
        }

        val forwarded = Parcel.obtain()
        return try {
            // Rebuild the frame with the same token and replace only the
            // Task Description payload.
            forwarded.writeInterfaceToken(DESCRIPTOR)
            forwarded.writeStrongBinder(token)
            forwarded.writeTypedObject(replacement, 0)
            ArboxBinderForwarder.appendOpaqueTail(data, forwarded, offset)
            forwardToReal(SET_TASK_DESCRIPTION, forwarded, reply, flags)
        } finally {
            forwarded.recycle()
        }
    }

    private fun forwardPlatformToReal(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // The controller is resolved on each call, so a provider that returns null fails the call
        // with IllegalStateException, which becomes an exception reply.
        val controller = checkNotNull(realControllerProvider.get()) { "real activity client controller missing" }
        return ArboxBinderForwarder.transactPlatformCode(controller, code, data, reply, flags)
    }

    private fun forwardToReal(canonicalCode: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Unlike forwardPlatformToReal, this path passes the declared route number along with
        // DESCRIPTOR, not the raw incoming code.
        val controller = checkNotNull(realControllerProvider.get()) { "real activity client controller missing" }
        return ArboxBinderForwarder.transact(controller, DESCRIPTOR, canonicalCode, data, reply, flags)
    }

    // Operation 5 carries a value and returns the policy's replacement;
    // the other operations only report the token and return the value as is.
    private fun notifyProcess(operation: Int, token: IBinder?, value: Int): Int {
        val request = Parcel.obtain()
        val reply = ArboxReplyParcels.create(request)
        try {
            request.writeInterfaceToken(POLICY_DESCRIPTOR)
            request.writeStrongBinder(token)
            if (operation == 5) {
                request.writeInt(value)
            }
            // The policy call is synchronous with flags 0; an exception the policy reports
            // propagates to onTransact before any forwarding happens.
            processPolicy.transact(operation, request, reply, 0)
            reply.readException()
            return if (operation == 5) reply.readInt() else value
        } finally {
            reply.recycle()
            request.recycle()
        }
    }

    /**
     * Supplies the real controller on demand; a null result makes every forward through it fail.
     */
    fun interface RealControllerProvider {
        fun get(): IBinder?
    }

    companion object {
        @JvmStatic
        fun platformProvider(): RealControllerProvider =
            object : RealControllerProvider {
                // Resolves the controller again on every get() call; no result is cached.
                override fun get(): IBinder? = resolvePlatformController()
            }

        /**
         * Returns null when the activity_task service is absent, when the declared route has no
         * platform code (0), or when the transaction returns false. An exception reported in the
         * reply is thrown instead.
         */
        internal fun resolvePlatformController(): IBinder? {
            val activityTaskManager = ServiceManager.getService("activity_task") ?: return null
            val data = Parcel.obtain()
            val reply = ArboxReplyParcels.create(data)
            try {
                data.writeInterfaceToken("android.app.IActivityTaskManager")
                // Declared route that returns the activity client controller.
                val code = ArboxBinderTransactionCodes.platformCodeForDeclaredRoute(
                    "android.app.IActivityTaskManager",
                    17,
                )
                if (code == 0) return null
                if (!ArboxBinderForwarder.transactPlatformCode(activityTaskManager, code, data, reply, 0)) {
                    return null
                }
                reply.readException()
                return reply.readStrongBinder()
            } finally {
                reply.recycle()
                data.recycle()
            }
        }

        private fun done(data: Parcel) {
            // Throws IllegalArgumentException on unread bytes, which onTransact turns into an
            // exception reply.
            require(data.dataAvail() == 0) {
                "unexpected trailing ActivityClient parcel bytes=${data.dataAvail()}"
            }
        }

        /**
         * Interface token that is enforced on incoming parcels and written into rebuilt ones.
         */
        private const val DESCRIPTOR = "android.app.IActivityClientController"
        /**
         * The route constants below are declared route numbers, compared against what
         * canonicalizeDeclaredRoute returns; they are not raw platform transaction codes.
         */
        private const val ACTIVITY_RESUMED = 2
        private const val ACTIVITY_DESTROYED = 7
        private const val FINISH_ACTIVITY = 16
        private const val FINISH_ACTIVITY_WITH_KEY_EVENT = 17
        private const val ON_BACK_PRESSED = 67
        private const val GET_CALLING_ACTIVITY = 27
        private const val GET_CALLING_PACKAGE = 28
        private const val SET_REQUESTED_ORIENTATION = 34
        private const val SET_TASK_DESCRIPTION = 48
        /**
         * Interface token written on every request to processPolicy.
         */
        private const val POLICY_DESCRIPTOR = "arbox.IWindowPolicy"
    }
}
