package top.drararen.blackbox.utils

import java.io.File

object FileUtils {
    /** Deletes a file or a directory with everything below it; a missing path is left alone. */
    @JvmStatic
    fun deleteDir(dir: File?): Boolean {
        if (dir == null || !dir.exists()) return false
        return dir.deleteRecursively()
    }
}
