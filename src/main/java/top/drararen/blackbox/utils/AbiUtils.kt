/*
 * Reads which native ABIs an APK ships, or every .apk directly inside a directory, and decides
 * whether it can run in this process. isSupport caches one AbiUtils per File, so later calls reuse
 * the ABI set read the first time.
 */
package top.drararen.blackbox.utils

import com.nortevo.arctrl.arm32.ApkNativeLibraries
import com.nortevo.arctrl.arm32.Arm32Runtime
import top.drararen.blackbox.BlackBoxCore
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class AbiUtils(apkFile: File?) {
    private val abis: MutableSet<String> = HashSet()

    init {
        if (apkFile != null && apkFile.isDirectory) {
            val files = apkFile.listFiles { _, name -> name != null && name.endsWith(".apk") }
            files?.forEach { collectAbis(it) }
        } else {
            collectAbis(apkFile)
        }
    }

    private fun collectAbis(apkFile: File?) {
        // A read failure adds no ABIs. An unreadable APK therefore leaves the set empty, and
        // isSupport then returns true.
        try {
            apkFile?.let { abis.addAll(ApkNativeLibraries.abis(it)) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    val is32Bit: Boolean
        get() = abis.contains("armeabi") || abis.contains("armeabi-v7a")

    val is64Bit: Boolean
        get() = abis.contains("arm64-v8a")

    val isEmptyAbi: Boolean
        get() = abis.isEmpty()

    companion object {
        private val sAbiUtilsMap = ConcurrentHashMap<File, AbiUtils>()

        @JvmStatic
        fun isSupport(apkFile: File): Boolean {
            val abi = sAbiUtilsMap[apkFile] ?: AbiUtils(apkFile).also {
                sAbiUtilsMap[apkFile] = it
            }
            if (abi.isEmptyAbi) return true
            // A 64-bit host accepts arm64-v8a, or 32-bit ABIs only when Arm32Runtime.isSupported.
            // For example, an APK that ships only armeabi-v7a depends on that flag. A 32-bit host
            // needs armeabi or armeabi-v7a.
            return if (BlackBoxCore.is64Bit()) {
                abi.is64Bit || Arm32Runtime.isSupported && abi.is32Bit
            } else {
                abi.is32Bit
            }
        }
    }
}
