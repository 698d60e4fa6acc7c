package top.drararen.blackbox.entity.pm

/** A package installed in the sandbox for one user. */
data class InstalledPackage(
    val userId: Int,
    val packageName: String?,
)
