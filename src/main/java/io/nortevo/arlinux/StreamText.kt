/*
 * Reads an input stream to its end and decodes it as UTF-8, failing once the bytes would pass
 * limit.
 */
package io.nortevo.arlinux

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets

internal object StreamText {
    @JvmStatic
    fun read(input: InputStream, limit: Int = Int.MAX_VALUE): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read == -1) return String(output.toByteArray(), StandardCharsets.UTF_8)
            // Throws IllegalArgumentException before writing; with limit 10 and 8 bytes held, a
            // 3-byte read fails because 3 > 2.
            require(read <= limit - output.size()) { "Response exceeds size limit" }
            output.write(buffer, 0, read)
        }
    }
}
