package top.drararen.blackbox

/** The core's registered guest lifecycle callbacks. */
object b_2 {
    @JvmStatic
    fun a(): List<Any> = BlackBoxCore.get().appLifecycleCallbacks
}
