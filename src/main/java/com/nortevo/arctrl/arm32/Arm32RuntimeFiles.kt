/*
 * Locates the app-wide runtime files and installs the bundled assets they depend on. withLock
 * wraps installation in an exclusive lock on a shared file. prepareBundle copies the listed assets
 * only when the bundled version text differs from the installed marker.
 */
package com.nortevo.arctrl.arm32

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

class Arm32RuntimeFiles(private val context: Context) {
    val files: File = context.filesDir
    /**
     * Arm32PackageLibraries copies this template once for every guest library.
     */
    val proxyTemplate = File(context.applicationInfo.nativeLibraryDir, "libzbproxy.so")

    // Serializes installation work across processes with a file lock.
    @Throws(IOException::class)
    fun <T> withLock(action: () -> T): T {
        val lock = File(files, ".arm32-install.lock")
        return RandomAccessFile(lock, "rw").use { file ->
            file.channel.lock().use { action() }
        }
    }

    fun prepareBundle() {
        val version = context.assets.open("zb-version.txt").bufferedReader().use { it.readText() }.trim()
        val marker = File(files, "zb/.bundle-version")
        if (marker.isFile && marker.readText() == version) return
        context.assets.open("zb-files.txt").bufferedReader().useLines { lines ->
            lines.forEach { path ->
                require(path.startsWith("zb/") && ".." !in path.split('/')) { "Invalid ARM32 runtime asset" }
                RuntimeFileOps.copy(context.assets.open(path), File(files, path))
            }
        }
        // Written after all copies, and with the trimmed version, so the comparison above succeeds
        // next time.
        RuntimeFileOps.copy(version.byteInputStream(), marker)
    }
}
