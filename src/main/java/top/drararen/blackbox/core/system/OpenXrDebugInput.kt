package top.drararen.blackbox.core.system

/** The OpenXR broker's debug controller input. */
object OpenXrDebugInput {
    /** Axis count of the shared input snapshot (the broker's updates carry exactly this many). */
    const val AXES = 26

    /** Every axis at rest. */
    @JvmStatic
    fun defaultAxes(): FloatArray = FloatArray(AXES)
}
