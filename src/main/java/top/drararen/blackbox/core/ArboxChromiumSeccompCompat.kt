/*
 * Decides whether the current process is a Chromium sandboxed or privileged child and, if so, asks
 * NativeCore to install the seccomp compat and logs the report it returns. shouldInstall needs
 * non-empty names and a child-process suffix, then either a Chromium-looking .so under the app's
 * library directories or a loadable SandboxedProcessService class. Anything thrown by the native
 * call is logged, not propagated.
 */
package top.drararen.blackbox.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.text.TextUtils
import java.io.File
import java.util.Locale
import top.drararen.blackbox.core.env.BEnvironment
import top.drararen.blackbox.utils.Slog

/** Installs the native Chromium seccomp compat in Chromium child processes. */
object ArboxChromiumSeccompCompat {
    private const val TAG = "ArboxChromiumSeccomp"
    /**
     * Matched as substrings of lower-cased .so names, so libwebviewchromium.so matches through
     * "chromium".
     */
    private val CHROMIUM_LIBRARY_HINTS = arrayOf("chrome", "chromium", "monochrome")

    @JvmStatic
    fun installIfNeeded(
        packageName: String?,
        processName: String?,
        applicationInfo: ApplicationInfo?,
        context: Context?
    ) {
        if (!shouldInstall(packageName, processName, applicationInfo, context)) return
        try {
            // Any Throwable from the native side lands in the catch below, so the caller never
            // sees a failure.
            Slog.i(TAG, "installChromiumSeccompCompat: ${inline(NativeCore.installChromiumSeccompCompat())} package=$packageName process=$processName")
        } catch (t: Throwable) {
            Slog.w(TAG, "Failed to install Chromium seccomp compat for $processName", t)
        }
    }

    /** Flattens a multi-line native report into a single log line. */
    private fun inline(value: String?): String = value?.replace('\n', ';') ?: ""

    private fun shouldInstall(
        packageName: String?,
        processName: String?,
        applicationInfo: ApplicationInfo?,
        context: Context?
    ): Boolean {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(processName)) return false
        // The non-null assertions rest on the isEmpty check above.
        if (!isChromiumChildProcess(packageName!!, processName!!)) return false
        if (hasChromiumNativeLibrary(packageName, applicationInfo)) return true
        // The class lookup is only a fallback when no library matched; initialize=false keeps its
        // static initializers from running.
        val classLoader = context?.classLoader ?: return false
        return try {
            Class.forName("org.chromium.content.app.SandboxedProcessService", false, classLoader)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun isChromiumChildProcess(packageName: String, processName: String): Boolean {
        if (processName == packageName) return false
        // For package "com.a" and process "com.a:sandboxed_process0" the suffix is
        // ":sandboxed_process0", which matches; a name without the package prefix is checked
        // whole.
        val processSuffix = if (processName.startsWith(packageName)) {
            processName.substring(packageName.length)
        } else {
            processName
        }
        return processSuffix.contains(":sandboxed_process") ||
            processSuffix.contains(":privileged_process")
    }

    private fun hasChromiumNativeLibrary(packageName: String, applicationInfo: ApplicationInfo?): Boolean {
        // The virtual environment's lib directory is searched before the host's nativeLibraryDir.
        if (hasChromiumNativeLibrary(BEnvironment.getAppLibDir(packageName), 0)) return true
        return applicationInfo != null &&
            !TextUtils.isEmpty(applicationInfo.nativeLibraryDir) &&
            hasChromiumNativeLibrary(File(applicationInfo.nativeLibraryDir), 0)
    }

    private fun hasChromiumNativeLibrary(dir: File?, depth: Int): Boolean {
        // Starting at depth 0, the search covers the directory and two levels of subdirectories;
        // an unreadable directory yields false.
        if (dir == null || !dir.isDirectory || depth > 2) return false
        val files = dir.listFiles() ?: return false
        for (file in files) {
            if (file.isDirectory) {
                if (hasChromiumNativeLibrary(file, depth + 1)) return true
                continue
            }
            val name = file.name.lowercase(Locale.ROOT)
            if (!name.endsWith(".so")) continue
            for (hint in CHROMIUM_LIBRARY_HINTS) {
                if (name.contains(hint)) return true
            }
        }
        return false
    }

}
