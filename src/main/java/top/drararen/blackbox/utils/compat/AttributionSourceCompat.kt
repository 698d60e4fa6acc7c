package top.drararen.blackbox.utils.compat

import android.content.AttributionSource
import android.os.Process
import top.drararen.blackbox.BlackBoxCore

object AttributionSourceCompat {
    /** An attribution source for the given uid and package, with the pid when one is given. */
    @JvmStatic
    @JvmOverloads
    fun source(uid: Int, packageName: String?, pid: Int = Process.INVALID_PID): AttributionSource =
        AttributionSource.Builder(uid).setPackageName(packageName).setPid(pid).build()

    /** The host app's own identity in this process. */
    @JvmStatic
    fun hostSource(): AttributionSource =
        source(BlackBoxCore.getHostUid(), BlackBoxCore.getHostPkg(), Process.myPid())
}
