package top.drararen.blackbox.app

/** Guest packages the sandbox treats specially. */
object ArctrlSandboxPackages {
    private const val AR_LAUNCHER = "ai.nreal.nebula"

    /** XREAL's AR launcher (Nebula), which drives the glasses' display modes. */
    @JvmStatic
    fun isArLauncher(packageName: String?): Boolean = packageName == AR_LAUNCHER
}
