package top.drararen.blackbox.utils.compat

import android.os.Bundle
import android.os.IBinder

object BundleCompat {
    @JvmStatic
    fun putBinder(bundle: Bundle, key: String, binder: IBinder?) {
        bundle.putBinder(key, binder)
    }

    @JvmStatic
    fun getBinder(bundle: Bundle?, key: String): IBinder? = bundle?.getBinder(key)
}
