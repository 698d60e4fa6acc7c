/*
 * Intercepts three role-manager transactions for one guest package and user: 2 (role held), 3
 * (role holders as user) and 15 (browser role holder). Browser-role queries are answered from the
 * sandbox's own browser package. On SDK 36 and later, supervision holders come from
 * ArboxSupervisionTransport. All other queries are rebuilt and forwarded to the real service
 * through ArboxBinderForwarder, with the guest package name swapped for the host's on the way out
 * and swapped back on the way in. Every handled code bumps the shared counter, and failures become
 * a reply exception instead of propagating.
 */
package top.drararen.blackbox.core.system

import android.os.Build
import android.os.Parcel

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.system.pm.BPackageManagerService

internal class ArboxRoleManagerTransport(
    private val descriptor: String,
    virtualPackageName: String?,
    private val virtualUserId: Int,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    private val virtualPackageName = virtualPackageName.orEmpty()
    private val hostPackageName = BlackBoxCore.getHostPkg()
    /**
     * All forwarded requests go out through this one forwarder, under the "role" service name.
     */
    private val forwarder = ArboxBinderForwarder("role", descriptor)

    fun onTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        if (!isHandled(code)) return false
        transactionCounter.increment()
        // The catch covers parsing, the local answers and the remote call, and writeFailure still
        // reports the code as handled.
        return try {
            when (code) {
                2 -> isRoleHeld(data, reply, flags)
                3 -> getRoleHoldersAsUser(data, reply, flags)
                15 -> getBrowserRoleHolder(data, reply, flags)
                else -> false
            }
        } catch (e: Throwable) {
            writeFailure(reply, e)
        }
    }

    private fun getBrowserRoleHolder(data: Parcel, reply: Parcel, flags: Int): Boolean {
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
        // Only the virtual user has a sandbox browser. Any other user id gets a null string.
        val userId = data.readInt()
        ArboxParcelCompat.enforceNoDataAvail(data)
        reply.writeNoException()
        reply.writeString(sandboxBrowser(userId))
        return true
    }

    private fun getRoleHoldersAsUser(data: Parcel, reply: Parcel, flags: Int): Boolean {
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
        val roleName = data.readString()
        val userId = data.readInt()
        if (roleName == "android.app.role.BROWSER") {
            ArboxParcelCompat.enforceNoDataAvail(data)
            reply.writeNoException()
            reply.writeStringList(listOfNotNull(sandboxBrowser(userId)))
            return true
        }
        // On BAKLAVA (36) and later, supervision holders come from ArboxSupervisionTransport instead of
        // the real service.
        if (roleName == "android.app.role.SUPERVISION" &&
            Build.VERSION.SDK_INT >= 36
        ) {
            data.enforceNoDataAvail()
            val holder = ArboxSupervisionTransport.activePackageForUser(userId, virtualUserId)
            reply.writeNoException()
            reply.writeStringList(listOfNotNull(holder))
            return true
        }
        // This records the position after the consumed fields, so appendOpaqueTail copies whatever
        // follows them byte for byte.
        val dataPosition = data.dataPosition()
        val request = Parcel.obtain()
        val response = Parcel.obtain()
        return try {
            // A fresh request is written instead of reusing data, because the forwarded parcel
            // must be built from the values read above.
            request.writeInterfaceToken(descriptor)
            request.writeString(roleName)
            request.writeInt(userId)
            ArboxBinderForwarder.appendOpaqueTail(data, request, dataPosition)
            // False means the forwarder could not deliver the call, and that false is passed up as
            // "not handled".
            if (!forwarder.transact(3, request, response, flags)) {
                false
            } else {
                // A remote exception is rethrown here, and onTransact's catch turns it into an
                // IllegalStateException reply.
                response.readException()
                val holders = response.createStringArrayList()
                reply.writeNoException()
                // The host package is renamed in the holder list. For example, [host, other]
                // becomes [guest, other].
                reply.writeStringList(mapToGuest(holders))
                true
            }
        } finally {
            response.recycle()
            request.recycle()
        }
    }

    private fun isRoleHeld(data: Parcel, reply: Parcel, flags: Int): Boolean {
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
        val roleName = data.readString()
        val packageName = data.readString()
        if (roleName == "android.app.role.BROWSER") {
            ArboxParcelCompat.enforceNoDataAvail(data)
            reply.writeNoException()
            // This compares against the browser of virtualUserId, not against a user read from the
            // parcel. A null packageName always yields false.
            reply.writeBoolean(packageName != null && packageName == sandboxBrowser(virtualUserId))
            return true
        }
        val dataPosition = data.dataPosition()
        val request = Parcel.obtain()
        val response = Parcel.obtain()
        return try {
            request.writeInterfaceToken(descriptor)
            request.writeString(roleName)
            // The guest's own package name is sent as the host package name, so the real service
            // is asked about the host.
            request.writeString(mapToHost(packageName))
            ArboxBinderForwarder.appendOpaqueTail(data, request, dataPosition)
            if (!forwarder.transact(2, request, response, flags)) {
                false
            } else {
                response.readException()
                val result = response.readBoolean()
                reply.writeNoException()
                reply.writeBoolean(result)
                true
            }
        } finally {
            response.recycle()
            request.recycle()
        }
    }

    /**
     * This returns null for any user other than the virtual one, and listOfNotNull then turns null
     * into an empty list.
     */
    private fun sandboxBrowser(userId: Int): String? =
        if (userId == virtualUserId) BPackageManagerService.get().getSandboxBrowserPackage(userId) else null

    private fun mapToHost(packageName: String?): String? =
        if (packageName == virtualPackageName) hostPackageName else packageName

    private fun mapToGuest(packageName: String?): String? =
        if (packageName == hostPackageName) virtualPackageName else packageName

    /**
     * A null list stays null. The list is copied and the original is left unchanged.
     */
    private fun mapToGuest(packages: ArrayList<String>?): ArrayList<String>? =
        packages?.mapTo(ArrayList(packages.size)) { mapToGuest(it) ?: it }

    private companion object {
        /**
         * This returns true, so a failed call still counts as handled and the exception goes to
         * the caller.
         */
        fun writeFailure(reply: Parcel, throwable: Throwable): Boolean {
            reply.writeException(IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"))
            return true
        }

        fun isHandled(code: Int): Boolean =
            code == 2 ||
                code == 3 ||
                code == 15
    }
}
