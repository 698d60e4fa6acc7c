package top.drararen.blackbox.core.system

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.ParceledListSlice
import android.os.Parcel
import android.os.Parcelable
import android.os.UserHandle

import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.core.system.user.BUserHandle

/**
 * Answers launcher queries about apps installed in the sandbox from BPackageManagerService: their
 * launcher activity, whether they and their activities are enabled, and their application info.
 * Queries about other packages or other users, and every other call, return false and go on to
 * the real service. The numbers are the route table's canonical codes.
 */
internal class ArboxLauncherAppsTransport(
    applicationContext: Context,
    private val userId: Int,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    private val hostUserId = BUserHandle.getUserId(applicationContext.applicationInfo.uid)
    private val packages = BPackageManagerService.get()

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        if (code !in TRANSACTION_GET_LAUNCHER_ACTIVITIES..TRANSACTION_GET_APPLICATION_INFO) return false
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
        // The calling package is read and dropped.
        data.readString()
        val component = if (code == TRANSACTION_RESOLVE_LAUNCHER_ACTIVITY_INTERNAL ||
            code == TRANSACTION_IS_ACTIVITY_ENABLED
        ) data.readTypedObject(ComponentName.CREATOR) else null
        val packageName = if (component != null) component.packageName else data.readString()
        val flags = if (code == TRANSACTION_GET_APPLICATION_INFO) data.readInt() else 0
        val user = data.readTypedObject(UserHandle.CREATOR)
        // Both the sandbox user and the host user the guest runs under are the sandbox's own.
        if (packageName == null || user == null ||
            (user.identifier != userId && user.identifier != hostUserId) ||
            !packages.isInstalled(packageName, userId)
        ) return false
        transactionCounter.increment()
        try {
            ArboxParcelCompat.enforceNoDataAvail(data)
            val activity = component?.let { packages.getActivityInfo(it, 0, userId) }
            // Built before the reply header, so a failure leaves only the exception in the reply.
            val result: Any? = when (code) {
                TRANSACTION_GET_LAUNCHER_ACTIVITIES -> ParceledListSlice(
                    listOfNotNull(launcherActivity(packageName)?.let { launcherInfo(it, user) })
                )
                TRANSACTION_RESOLVE_LAUNCHER_ACTIVITY_INTERNAL -> activity?.let { launcherInfo(it, user) }
                TRANSACTION_IS_PACKAGE_ENABLED -> true
                TRANSACTION_IS_ACTIVITY_ENABLED -> activity?.isEnabled == true
                else -> packages.getApplicationInfo(packageName, flags, userId)
            }
            reply.writeNoException()
            if (result is Boolean) {
                reply.writeBoolean(result)
            } else {
                reply.writeTypedObject(result as Parcelable?, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            }
        } catch (e: Throwable) {
            reply.writeException(IllegalStateException("${e.javaClass.simpleName}: ${e.message}"))
        }
        return true
    }

    private fun launcherActivity(packageName: String): ActivityInfo? = packages.resolveActivity(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName),
        0,
        null,
        userId
    )?.activityInfo

    // A sandbox app is fully installed: not loading, progress 1.
    private fun launcherInfo(activity: ActivityInfo, user: UserHandle) =
        LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0L), user)

    private companion object {
        const val TRANSACTION_GET_LAUNCHER_ACTIVITIES = 1
        const val TRANSACTION_RESOLVE_LAUNCHER_ACTIVITY_INTERNAL = 2
        const val TRANSACTION_IS_PACKAGE_ENABLED = 3
        const val TRANSACTION_IS_ACTIVITY_ENABLED = 4
        const val TRANSACTION_GET_APPLICATION_INFO = 5
    }
}
