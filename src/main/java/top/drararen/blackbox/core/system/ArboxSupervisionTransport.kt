/*
 * Answers the supervision-manager enabled query by asking the platform service for the host user's
 * active supervision app, and reports enabled when that package is non-null.
 */
package top.drararen.blackbox.core.system

import android.os.Parcel
import top.drararen.blackbox.BlackBoxCore

internal object ArboxSupervisionTransport {
    private const val DESCRIPTOR = "android.app.supervision.ISupervisionManager"
    private val platform = ArboxBinderForwarder("supervision", DESCRIPTOR)
    /**
     * The transaction code is read from the platform stub's field by reflection on first use, so a
     * platform without that field fails at the first query.
     */
    private val activeAppCode by lazy {
        Class.forName("android.app.supervision.ISupervisionManager\$Stub")
            .getDeclaredField("TRANSACTION_getActiveSupervisionAppPackage")
            .apply { isAccessible = true }
            .getInt(null)
    }

    fun activePackageForUser(requestedUser: Int, virtualUserId: Int): String? {
        val hostUserId = BlackBoxCore.getHostUserId()
        // Only the virtual or host user may be asked about; e.g. with virtual user 10 and host 0,
        // a request for 5 throws, while both allowed ids query the host user.
        if (requestedUser != virtualUserId && requestedUser != hostUserId) {
            throw SecurityException("Cannot query supervision for another user")
        }

        val request = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            request.writeInterfaceToken(DESCRIPTOR)
            request.writeInt(hostUserId)
            if (!platform.transactPlatformCode(activeAppCode, request, reply, 0)) {
                throw IllegalStateException("System supervision service rejected the active app query")
            }
            reply.readException()
            return reply.readString()
        } finally {
            reply.recycle()
            request.recycle()
        }
    }

    fun isEnabled(data: Parcel, reply: Parcel, virtualUserId: Int): Boolean {
        try {
            // Reads from the parcel's current position; unlike the other transports it does not
            // rewind first.
            data.enforceInterface(DESCRIPTOR)
            val requestedUser = data.readInt()
            data.enforceNoDataAvail()
            val enabled = activePackageForUser(requestedUser, virtualUserId) != null
            reply.writeNoException()
            reply.writeBoolean(enabled)
        } catch (error: Exception) {
            // Security exceptions reach the caller unchanged; any other exception is wrapped.
            reply.writeException(error as? SecurityException
                ?: IllegalStateException("Unable to query system supervision", error))
        }
        return true
    }
}
