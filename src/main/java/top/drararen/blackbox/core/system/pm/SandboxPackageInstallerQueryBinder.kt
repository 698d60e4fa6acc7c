/*
 * Answers package-installer binder calls from one sandboxed package with empty, read-only results
 * and rejects everything else. onTransact first checks that the caller runs under the host uid and
 * that its pid belongs to the bound package in user 0. It then turns the transaction code into a
 * method name through the reflected Stub table. Session queries get an empty list slice or a null
 * session, and callback registration is acknowledged without keeping the binder.
 */
package top.drararen.blackbox.core.system.pm

import android.os.Binder
import android.os.Parcel
import android.os.Parcelable
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.system.ArboxParcelCompat
import top.drararen.blackbox.core.system.BProcessManagerService

class SandboxPackageInstallerQueryBinder(
    private val packageName: String
) : Binder() {

    init {
        // A null owner with this descriptor lets descriptor queries on the binder succeed while no
        // local interface object is returned.
        attachInterface(null, DESCRIPTOR)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // The descriptor query is passed to the base class before any caller checks, so that it
        // works for every caller.
        if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags)
        val response = requireNotNull(reply)
        data.enforceInterface(DESCRIPTOR)
        val process = BProcessManagerService.get().findProcessByPid(Binder.getCallingPid())
        if (Binder.getCallingUid() != BlackBoxCore.getHostUid() ||
            process?.info?.packageName != packageName || process.userId != 0) {
            throw SecurityException("Installer caller mismatch")
        }

        // Codes missing from the reflected table are refused here, so unknown methods and
        // package-changing methods all end in SecurityException.
        when (operations[code] ?: throw SecurityException("Package changes require the sandbox management UI")) {
            "getMySessions" -> {
                if (data.readString() != packageName) throw SecurityException("Installer package mismatch")
                enforceUser(data.readInt())
                ArboxParcelCompat.enforceNoDataAvail(data)
                response.writeListSlice()
            }
            "getAllSessions" -> {
                enforceUser(data.readInt())
                ArboxParcelCompat.enforceNoDataAvail(data)
                response.writeListSlice()
            }
            "getStagedSessions" -> {
                ArboxParcelCompat.enforceNoDataAvail(data)
                response.writeListSlice()
            }
            "getSessionInfo" -> {
                data.readInt()
                ArboxParcelCompat.enforceNoDataAvail(data)
                response.writeNoException()
                response.writeTypedObject(null, 0)
            }
            "registerCallback", "unregisterCallback" -> {
                data.readStrongBinder()
                // Only registerCallback carries a user id after the binder, so unregisterCallback
                // reads just the binder.
                if (operations[code] == "registerCallback") enforceUser(data.readInt())
                ArboxParcelCompat.enforceNoDataAvail(data)
                response.writeNoException()
            }
            else -> throw SecurityException("Package changes require the sandbox management UI")
        }
        return true
    }


    private fun enforceUser(userId: Int) {
        // Accepts user 0 or the host user; for example, if the host user is 10, then 0 and 10 pass
        // and 11 throws.
        if (userId != 0 && userId != BlackBoxCore.getHostUserId()) throw SecurityException("Installer user mismatch")
    }

    private fun Parcel.writeListSlice() {
        val slice = listSlice.newInstance(emptyList<Any>())
        writeNoException()
        writeTypedObject(slice as android.os.Parcelable, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
    }

    private companion object {
        const val DESCRIPTOR = "android.content.pm.IPackageInstaller"
        val listSlice by lazy {
            Class.forName("android.content.pm.ParceledListSlice").getConstructor(List::class.java)
        }
        // Transaction code -> method name, read from the stub's TRANSACTION_ fields
        val operations by lazy {
            // Each int field TRANSACTION_x maps its value to "x"; for example,
            // TRANSACTION_getAllSessions becomes "getAllSessions".
            Class.forName("$DESCRIPTOR\$Stub").declaredFields
                .filter { it.name.startsWith("TRANSACTION_") && it.type == Int::class.javaPrimitiveType }
                .associate { field -> field.apply { isAccessible = true }.getInt(null) to field.name.removePrefix("TRANSACTION_") }
        }
    }
}
