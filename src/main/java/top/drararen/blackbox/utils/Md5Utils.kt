package top.drararen.blackbox.utils

import java.security.MessageDigest

object Md5Utils {
    /** Lower-case hex MD5 of the string's UTF-8 bytes; null when the digest is unavailable. */
    @JvmStatic
    fun md5(text: String): String? = runCatching {
        MessageDigest.getInstance("MD5").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }.getOrNull()
}
