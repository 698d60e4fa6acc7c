package top.drararen.blackbox.app

import java.lang.reflect.Field

/** Field access on guest and framework objects that may or may not declare the field. */
object ArctrlSandboxReflection {
    /** The field declared by the class or a superclass, accessible; null when none declares it. */
    @JvmStatic
    fun findField(type: Class<*>?, name: String): Field? {
        var current = type
        while (current != null) {
            try {
                return current.getDeclaredField(name).also { it.isAccessible = true }
            } catch (_: NoSuchFieldException) {
                current = current.superclass
            }
        }
        return null
    }

    @JvmStatic
    fun setIntFieldIfPresent(target: Any, name: String, value: Int) {
        findField(target.javaClass, name)?.setInt(target, value)
    }

    @JvmStatic
    fun setBooleanFieldIfPresent(target: Any, name: String, value: Boolean) {
        findField(target.javaClass, name)?.setBoolean(target, value)
    }

    @JvmStatic
    fun getFloatFieldIfPresent(target: Any, name: String, fallback: Float): Float =
        findField(target.javaClass, name)?.getFloat(target) ?: fallback
}
