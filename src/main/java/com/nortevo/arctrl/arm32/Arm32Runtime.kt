/*
 * Process-wide entry point that decides whether an app needs ARM32 translation and tracks the one
 * package whose libraries are active. prepare picks a translation ABI from the APK splits, then
 * installs the runtime bundle and the package libraries under the shared file lock.
 * Prepared.activate builds the class loader, activates the plugin through ZBridge and records the
 * package. After that, redirectLibrary routes every load path through that package's libraries.
 */
package com.nortevo.arctrl.arm32

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Process
import android.util.Log
import com.zettabridge.core.ZBridge
import java.io.File
import java.io.IOException

object Arm32Runtime {
    private var active: Arm32PackageLibraries? = null

    @JvmStatic
    val isSupported: Boolean
        get() = Process.is64Bit() && Build.VERSION.SDK_INT >= 29

    @Synchronized
    @Throws(IOException::class)
    fun prepare(context: Context, info: ApplicationInfo): Prepared? {
        // On a 32-bit process this returns null before the ABI is examined.
        if (!Process.is64Bit()) return null
        val apks = (listOf(info.sourceDir) + info.splitSourceDirs.orEmpty())
            .map(::File)
        // A null ABI means no translation is needed, so such apps return before the Android
        // version check below.
        val abi = ApkNativeLibraries.translationAbi(apks.flatMap { ApkNativeLibraries.abis(it) }.toSet())
            ?: return null
        check(isSupported) { "ARM32 translation requires Android 10 or newer" }
        // active is set only by activate, so this fails once any package has been activated in
        // this process.
        check(active == null) { "ARM32 runtime already belongs to ${active?.packageName}" }
        val runtime = Arm32RuntimeFiles(context)
        val libraries = Arm32PackageLibraries(
            runtime,
            info.packageName,
            File(info.dataDir),
        )
        runtime.withLock {
            runtime.prepareBundle()
            libraries.prepare(apks, abi)
        }
        return Prepared(libraries)
    }

    @JvmStatic
    @Synchronized
    @Throws(IOException::class)
    fun redirectLibrary(path: String): String {
        // Before activation, every path passes through unchanged.
        val libraries = active ?: return path
        return libraries.redirect(path)
    }

    class Prepared(
        private val libraries: Arm32PackageLibraries,
    ) {
        val nativeLibraryDir: String
            get() = libraries.proxies.path

        fun activate(
            context: Context,
            visibleInfo: ApplicationInfo,
            parent: ClassLoader,
        ): ClassLoader {
            val apks = (listOf(visibleInfo.sourceDir) + visibleInfo.splitSourceDirs.orEmpty())
                .map(::File)
            val loader = Arm32ClassLoader(
                apks,
                File(visibleInfo.nativeLibraryDir),
                parent,
            )
            // Each package gets its own report file in the cache directory.
            ZBridge.setReportFile(File(context.cacheDir, "arm32-${visibleInfo.packageName}.txt").path)

            ZBridge.activatePluginInNamespace(
                libraries.root.path,
                visibleInfo.targetSdkVersion,
                loader,
                visibleInfo.nativeLibraryDir,
            )
            // active is assigned only after ZBridge activation returns, so a throwing activation
            // leaves redirection off.
            active = libraries
            Log.i(TAG, "Activated ${visibleInfo.packageName} on arm64")
            return loader
        }
    }

    private const val TAG = "Arm32Runtime"
}
