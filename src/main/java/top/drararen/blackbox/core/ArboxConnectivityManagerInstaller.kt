package top.drararen.blackbox.core

import android.content.Context
import android.os.IBinder

/** Points the process's ConnectivityManager at the sandbox's connectivity proxy. */
object ArboxConnectivityManagerInstaller {
    @JvmStatic
    fun installAfterBindApplication(context: Context?, proxy: IBinder?): String {
        if (proxy == null) return "skipped:null-proxy"
        return try {
            val service = Class.forName("android.net.IConnectivityManager\$Stub")
                .getDeclaredMethod("asInterface", IBinder::class.java).invoke(null, proxy)
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE)
            var patched = 0
            if (manager != null) {
                val field = manager.javaClass.getDeclaredField("mService")
                field.isAccessible = true
                field.set(manager, service)
                patched++
            }
            "success=true;patched=$patched;serviceManagerCache=" +
                ArboxFrameworkServiceCache.install(Context.CONNECTIVITY_SERVICE, proxy)
        } catch (throwable: Throwable) {
            val target = throwable.cause ?: throwable
            "success=false;stage=install;message=${target.javaClass.simpleName}:${target.message}"
        }
    }
}
