package top.drararen.blackbox.utils.compat

object SystemPropertiesCompat {
    /** A system property through the hidden android.os.SystemProperties; the default when unreadable. */
    @JvmStatic
    fun get(key: String, def: String): String = runCatching {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java, String::class.java)
            .invoke(null, key, def) as String
    }.getOrDefault(def)
}
