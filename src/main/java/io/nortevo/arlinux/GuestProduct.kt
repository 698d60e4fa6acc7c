/*
 * Loads guest.properties from the guest assets, failing at construction if distributionId is
 * absent or empty, and checks that a rootfs holds every file listed in requiredFiles.
 */
package io.nortevo.arlinux

import java.io.File
import java.io.IOException
import java.util.Properties

class GuestProduct(assets: GuestAssets) {
    val values = Properties()

    init {
        assets.open("guest.properties").use(values::load)
        required("distributionId")
    }

    fun required(name: String): String =
        values.getProperty(name)?.takeIf { it.isNotEmpty() }
            ?: throw IOException("missing guest property: $name")

    fun installed(rootfs: File): Boolean {
        val canonicalRoot = rootfs.canonicalPath
        return required("requiredFiles").split(',').all { path ->
            val file = File(rootfs, path)
            // The trailing slash rejects entries that resolve outside the root, such as "../x" or
            // "../rootfs2/x".
            if (!file.canonicalPath.startsWith("$canonicalRoot/")) {
                throw IOException("invalid guest file: $path")
            }
            file.isFile
        }
    }
}
