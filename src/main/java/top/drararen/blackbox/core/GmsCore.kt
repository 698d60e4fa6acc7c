package top.drararen.blackbox.core

import top.drararen.blackbox.core.system.pm.BPackageManagerService

/** Google's apps and services, which guests get from inside the sandbox, never from the host. */
object GmsCore {
    private val GOOGLE_PACKAGES = setOf(
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.android.vending",
    )

    @JvmStatic
    fun isGoogleAppOrService(packageName: String?): Boolean =
        packageName != null && (packageName in GOOGLE_PACKAGES || packageName.startsWith("com.google.android.gms."))

    /** True when a Google package installed in the sandbox provides the authority. */
    @JvmStatic
    fun ownsSandboxAuthority(authority: String?): Boolean =
        isGoogleAppOrService(BPackageManagerService.get().resolveContentProvider(authority, 0, 0)?.packageName)
}
