package top.drararen.blackbox.utils.compat

import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import top.drararen.blackbox.BlackBoxCore

object ContextCompat {
    /**
     * Makes a guest context speak to the system as the host: its ContextImpl's package names and
     * its content resolver's package become the host package.
     */
    @JvmStatic
    fun fix(context: Context?) {
        var base = context
        while (base is ContextWrapper) base = base.baseContext
        if (base == null) return
        val host = BlackBoxCore.getHostPkg()
        for (name in arrayOf("mBasePackageName", "mOpPackageName")) {
            setField(base, name, host)
        }
        fixContentResolverPackage(base.contentResolver)
    }

    @JvmStatic
    fun fixContentResolverPackage(resolver: ContentResolver): ContentResolver {
        setField(resolver, "mPackageName", BlackBoxCore.getHostPkg())
        return resolver
    }

    private fun setField(target: Any, name: String, value: Any?) {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            val field = runCatching { type!!.getDeclaredField(name) }.getOrNull()
            if (field != null) {
                runCatching {
                    field.isAccessible = true
                    field.set(target, value)
                }
                return
            }
            type = type.superclass
        }
    }
}
