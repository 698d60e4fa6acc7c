package top.drararen.blackbox.app

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import top.drararen.blackbox.core.IOCore

/**
 * Redirects Chrome's command-line files to a private copy that adds
 * the Java renderer flag.
 */
object ChromiumServiceCompat {
    fun install(context: Context) {
        // Only runs on SDK 37 and above, for this application class.
        if (Build.VERSION.SDK_INT < 37 ||
            context.applicationInfo.className !=
            "org.chromium.chrome.browser.base.SplitChromeApplication"
        ) {
            return
        }

        // Copy the first readable command-line file and append the renderer flag.
        val systemFlagsFiles = listOf(
            "/data/local/tmp/chrome-command-line",
            "/data/local/chrome-command-line"
        )
        // Unreadable or missing files are skipped. With no content, "chrome" is used so the file
        // still starts with a leading token.
        val baseFlags = systemFlagsFiles.firstNotNullOfOrNull { path ->
            runCatching {
                val file = File(path)
                if (file.isFile) file.readText() else null
            }.getOrNull()
        }?.trim().orEmpty().ifEmpty { "chrome" }
        val enableFlag = "--javaless-renderers=disable"
        val file = File(
            IOCore.get().redirectPath(context.cacheDir),
            "arctrl-chrome-command-line"
        )
        file.parentFile?.mkdirs()
        // Rewritten on every install, replacing any earlier copy.
        file.writeText("$baseFlags $enableFlag\n")

        // Redirect both command-line paths to the private copy.
        systemFlagsFiles.forEach { path ->
            IOCore.get().addRedirect(path, file.absolutePath)
        }
        Log.i(
            "ChromiumServiceCompat",
            "Selected Java renderer services for ${context.packageName}"
        )
    }
}
