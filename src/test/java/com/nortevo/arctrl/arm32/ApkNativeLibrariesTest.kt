package com.nortevo.arctrl.arm32

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ApkNativeLibrariesTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun apk(vararg entries: String): File = folder.newFile().also { file ->
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(1); zip.closeEntry() }
        }
    }

    @Test
    fun arm32OnlyPackageIsTranslatedAndArm64PackageIsNot() {
        val legacy = apk("classes.dex", "lib/armeabi-v7a/libgame.so", "lib/armeabi/libold.so", "lib/x86/libgame.so", "assets/lib/x/a.so")
        val abis = ApkNativeLibraries.abis(legacy)
        assertEquals(setOf("armeabi-v7a", "armeabi", "x86"), abis)
        assertEquals("armeabi-v7a", ApkNativeLibraries.translationAbi(abis))
        assertEquals("armeabi", ApkNativeLibraries.translationAbi(ApkNativeLibraries.abis(apk("lib/armeabi/libold.so"))))

        val modern = ApkNativeLibraries.abis(apk("lib/arm64-v8a/libgame.so", "lib/armeabi-v7a/libgame.so"))
        assertNull(ApkNativeLibraries.translationAbi(modern))
        assertNull(ApkNativeLibraries.translationAbi(ApkNativeLibraries.abis(apk("classes.dex"))))
    }
}
