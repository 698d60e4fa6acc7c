package io.nortevo.arlinux

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The Zstandard streams that instance export and import run through, over libarlinux's natives. */
class NativeZstdStreamTest {
    companion object {
        // ArlinuxActivity's companion loads the library before any export or import runs. This plain JUnit class loads
        // a copy of it, because the JVM gives one library file to one class loader and Robolectric tests load the
        // original in their own.
        @BeforeClass @JvmStatic
        fun load() {
            val copy = File.createTempFile("libarlinux", ".so").apply { deleteOnExit() }
            File(System.getProperty("java.library.path"), "libarlinux.so").copyTo(copy, overwrite = true)
            System.load(copy.absolutePath)
        }

        // java.util.Random, not kotlin.random: Kotlin's platform probe would initialise android.os.Build outside a
        // Robolectric sandbox and break it for the Robolectric tests run later in the same JVM.
        private val data = ByteArray(400_000).also { bytes ->
            val random = Random(7)
            for (i in bytes.indices) {
                bytes[i] = if (i % 4096 < 3000) "rootfs/etc/".codePointAt(i % 11).toByte() else random.nextInt().toByte()
            }
        }

        private fun compress(bytes: ByteArray): ByteArray {
            val packed = ByteArrayOutputStream()
            NativeZstdOutputStream(packed).use { zstd ->
                var at = 0
                while (at < bytes.size) {
                    val n = minOf(70_001, bytes.size - at)
                    zstd.write(bytes, at, n)
                    at += n
                }
            }
            return packed.toByteArray()
        }
    }

    @Test
    fun roundTripRestoresEveryByte() {
        val packed = compress(data)
        assertTrue("not compressed: ${packed.size}", packed.size < data.size / 2)
        val restored = NativeZstdInputStream(ByteArrayInputStream(packed)).use { it.readBytes() }
        assertArrayEquals(data, restored)
    }

    @Test
    fun truncatedFrameFails() {
        val packed = compress(data)
        val cut = packed.copyOf(packed.size - 10)
        val error = assertThrows(IOException::class.java) {
            NativeZstdInputStream(ByteArrayInputStream(cut)).use { it.readBytes() }
        }
        assertTrue(error.message, error.message!!.contains("truncated"))
    }
}
