/*
 * Puts a given binder into MediaRouter's static state after the application is bound. It reads
 * MediaRouter.sStatic, checks that the mMediaRouterService field is present, converts the binder
 * with the stub's asInterface and writes the result into that field. Every outcome is returned as
 * a short status string; exceptions are caught and never thrown to the caller.
 */
package top.drararen.blackbox.core

import android.os.IBinder
import black.android.media.IMediaRouterServiceStubStatic
import black.android.media.MediaRouterStatic
import black.android.media.MediaRouterStaticKitkatContext
import kotlin.jvm.JvmStatic
import top.drararen.blackreflection.BlackReflection

object ArboxMediaRouterInstaller {
    @JvmStatic
    fun installAfterBindApplication(proxy: IBinder?): String {
        if (proxy == null) return "skipped:null-proxy"
        return try {
            val static = BlackReflection.create(MediaRouterStatic::class.java, null, false).sStatic()
                ?: return "skipped:null-static"
            // A null from the check ends with skipped:no-field before anything is converted or
            // written.
            BlackReflection.create(MediaRouterStaticKitkatContext::class.java, static, false)
                ._check_mMediaRouterService()
                ?: return "skipped:no-field"
            val service = BlackReflection.create(IMediaRouterServiceStubStatic::class.java, null, false)
                .asInterface(proxy)
                ?: return "failed:null-interface"
            BlackReflection.create(MediaRouterStaticKitkatContext::class.java, static, false)
                ._set_mMediaRouterService(service)
            "installed"
        } catch (throwable: Throwable) {
            // The cause is reported when a reflective call has wrapped the real failure.
            val target = throwable.cause ?: throwable
            "failed:${target.javaClass.simpleName}:${target.message}"
        }
    }
}
