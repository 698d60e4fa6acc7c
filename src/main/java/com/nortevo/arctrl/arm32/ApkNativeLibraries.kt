package com.nortevo.arctrl.arm32

import java.io.File
import java.util.zip.ZipFile

object ApkNativeLibraries {
    /** ABIs named by the APK's lib/<abi>/<name>.so entries. */
    fun abis(apk: File): Set<String> = ZipFile(apk).use { zip ->
        zip.entries().asSequence()
            .filter { !it.isDirectory && it.name.startsWith("lib/") && it.name.endsWith(".so") }
            .mapNotNull { it.name.split('/').takeIf { parts -> parts.size == 3 }?.get(1) }
            .toSet()
    }

    /**
     * The ARM32 ABI whose libraries must be translated, or null when the package has arm64
     * libraries of its own or no ARM32 libraries at all.
     */
    fun translationAbi(abis: Set<String>): String? = when {
        "arm64-v8a" in abis -> null
        "armeabi-v7a" in abis -> "armeabi-v7a"
        "armeabi" in abis -> "armeabi"
        else -> null
    }
}
