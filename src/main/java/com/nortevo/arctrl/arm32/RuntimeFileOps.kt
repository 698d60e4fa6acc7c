/*
 * Hashes an ordered list of files into one SHA-256 value and writes a stream to a target file by
 * way of a temporary file created beside it.
 */
package com.nortevo.arctrl.arm32

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

internal object RuntimeFileOps {
    fun fingerprint(files: List<File>): String =
        digest(files).joinToString(separator = "") { byte -> "%02x".format(byte) }

    /**
     * Every file is streamed into a single digest in list order, so the same files in a different
     * order give a different result, and an empty list gives the hash of empty input.
     */
    fun digest(files: List<File>): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        files.forEach { file ->
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
        }
        return digest.digest()
    }

    fun copy(input: InputStream, target: File) {
        // The target must have a parent directory, so a bare relative name fails here.
        target.parentFile!!.mkdirs()
        val buffered = File.createTempFile(".arm32-", ".tmp", target.parentFile)
        try {
            input.use { source -> buffered.outputStream().use { source.copyTo(it) } }
            Files.move(buffered.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary path is gone, so this delete only removes a
            // leftover after a failed copy or move.
            buffered.delete()
        }
    }
}
