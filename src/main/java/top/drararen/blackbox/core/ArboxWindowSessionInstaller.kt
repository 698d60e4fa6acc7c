package top.drararen.blackbox.core

import android.os.IBinder
import android.view.WindowManager

/** The window sessions of the host activities that hosted (embedded) guest windows belong to. */
object ArboxWindowSessionInstaller {
    private val parents = HashMap<IBinder, Any>()

    /** Remembers the parent's window session for the hosted window's token (before Android 13). */
    @JvmStatic
    @Synchronized
    fun registerHostedParent(token: IBinder?, session: Any) {
        if (token != null) parents[token] = session
    }

    @JvmStatic
    @Synchronized
    fun unregisterHostedParent(token: IBinder?) {
        parents.remove(token)
    }

    @JvmStatic
    @Synchronized
    fun parentSession(token: IBinder?): Any? = parents[token]

    /** Hosted windows are shown inside the desktop, so a guest cannot mark them secure. */
    @JvmStatic
    fun clearSecureFlag(params: WindowManager.LayoutParams) {
        params.flags = params.flags and WindowManager.LayoutParams.FLAG_SECURE.inv()
    }
}
