package top.drararen.blackbox.core.system

import android.content.ComponentName
import android.content.Intent
import android.os.IBinder

/**
 * The hook for a headset maker's entitlement/verification service, which guest apps bind to check
 * their licence. The check stays in force: no such service is recognised here, so those binds take
 * the normal path, and nothing in the sandbox ever answers a guest as entitled or verified.
 */
internal object ArboxPicoVerify {
    /** The verification service the intent addresses; none is recognised. */
    fun serviceComponent(service: Intent?): ComponentName? = null

    /** Gives the guest's connection no service: the bind stays refused. */
    fun answerBind(connection: IBinder?, component: ComponentName, packageName: String, hostPackageName: String) {}

    /** True when the connection was answered here; none ever is. */
    fun handleUnbind(connection: IBinder): Boolean = false
}
