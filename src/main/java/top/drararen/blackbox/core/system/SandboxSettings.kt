package top.drararen.blackbox.core.system

import android.content.Context
import top.drararen.blackbox.BlackBoxCore

/**
 * Settings the sandbox keeps for its guests instead of the device's: the AR launcher's own keys
 * ("user:package:table/name") and the guests' secure and global settings ("table/name").
 */
object SandboxSettings {
    private val store
        get() = BlackBoxCore.getContext().getSharedPreferences("sandbox_settings", Context.MODE_PRIVATE)

    @JvmStatic
    fun getLauncher(key: String): String? = store.getString("launcher:$key", null)

    @JvmStatic
    fun putLauncher(key: String, value: String?) {
        store.edit().apply { if (value == null) remove("launcher:$key") else putString("launcher:$key", value) }.apply()
    }

    @JvmStatic
    fun get(table: String, name: String): String? = store.getString("$table/$name", null)

    @JvmStatic
    fun contains(table: String, name: String): Boolean = store.contains("$table/$name")

    @JvmStatic
    fun put(table: String, name: String, value: String?) {
        store.edit().putString("$table/$name", value).apply()
    }

    @JvmStatic
    fun remove(table: String, name: String) {
        store.edit().remove("$table/$name").apply()
    }
}
