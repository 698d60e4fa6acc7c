/*
 * Copies APK documents the user picked into a temporary directory, marks which one is the base
 * APK, and imports it into the sandbox package manager. A single document is parsed here to find
 * its label, while several are imported together as one directory. After an import, observers are
 * notified through SandboxApkInstaller. The temporary directory is deleted whether the import
 * succeeds or throws.
 */
package top.drararen.blackbox.app.install

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.R

internal object SandboxApkImporter {
    fun importDocuments(context: Context, documents: List<Uri>): String {
        // The method accepts 1 to 128 documents; an empty list or a longer one is rejected before
        // any file is written.
        if (documents.size !in 1..128) throw IllegalArgumentException(context.getString(R.string.sandbox_apk_invalid))
        val imports = File(context.filesDir, "apk-imports").apply { mkdirs() }
        val workDirectory = Files.createTempDirectory(imports.toPath(), "import-").toFile()
        try {
            var base: File? = null
            // A lone document is always the base. Among several, only one whose display name is
            // exactly base.apk is the base, and a null cursor counts as not base. For picks named
            // [base.apk, x.apk], the copies are base.apk and part-1.apk.
            documents.forEachIndexed { index, uri ->
                val baseName = documents.size == 1 || context.contentResolver.query(
                    uri, arrayOf("_display_name"), null, null, null
                )?.use { it.moveToFirst() && it.getString(0) == "base.apk" } == true
                val target = if (baseName) {
                    // A second base.apk would overwrite the first copy, so it throws instead.
                    if (base != null) throw IllegalArgumentException(context.getString(R.string.sandbox_apk_invalid))
                    File(workDirectory, "base.apk").also { base = it }
                } else {
                    File(workDirectory, "part-$index.apk")
                }
                val input = context.contentResolver.openInputStream(uri)
                    ?: throw IllegalArgumentException(context.getString(R.string.sandbox_apk_cannot_open))
                input.use { source -> FileOutputStream(target).use { output -> source.copyTo(output) } }
            }
            val baseFile = base ?: throw IllegalArgumentException(context.getString(R.string.sandbox_apk_invalid))
            if (documents.size > 1) {
                // With several documents, the whole directory is imported with no package name,
                // and the value returned by importApk is passed back to the caller.
                return BlackBoxCore.getBPackageManager().importApk(workDirectory.path, null).also {
                    SandboxApkInstaller.packageImported()
                }
            }
            val packageManager = context.packageManager
            val info = packageManager.getPackageArchiveInfo(baseFile.path, 0)
                ?: throw IllegalStateException(context.getString(R.string.sandbox_apk_invalid))
            val label = info.applicationInfo?.run {
                // The archive's application info is pointed at the copied file so that loadLabel
                // can read the label from its resources. If loading fails or the label is blank,
                // the package name is used instead.
                sourceDir = baseFile.path
                publicSourceDir = baseFile.path
                runCatching { loadLabel(packageManager).toString() }.getOrNull()
            }?.takeIf(String::isNotBlank) ?: info.packageName
            BlackBoxCore.getBPackageManager().importApk(baseFile.path, info.packageName)
            SandboxApkInstaller.packageImported()
            return label
        } finally {
            workDirectory.deleteRecursively()
        }
    }
}
