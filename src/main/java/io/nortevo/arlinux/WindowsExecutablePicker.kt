/*
 * Builds a document-picker intent for choosing an executable, and turns the content URI it returns
 * into a canonical file that must lie under a shared-storage root. resolve first decodes document
 * ids from the external-storage and downloads providers. If that yields nothing, it reads the link
 * behind an opened file descriptor. If the file is still outside shared storage, it asks the
 * provider's MediaStore DATA column. It throws IOException when no candidate ends up under a root
 * from storageRoots.
 */
package io.nortevo.arlinux

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.system.Os
import java.io.File
import java.io.IOException
import kotlin.jvm.JvmStatic
import kotlin.text.Regex

object WindowsExecutablePicker {
    const val REQUEST_CODE = 422

    @JvmStatic
    fun intent(initialUri: String?): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf(
                    "application/x-msdownload",
                    "application/vnd.microsoft.portable-executable",
                    "application/octet-stream",
                    "*/*",
                ),
            )
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // A null or empty string leaves the picker at its default location; any other value is
            // parsed as a URI without checking it.
            if (!initialUri.isNullOrEmpty()) {
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUri))
            }
        }

    /**
     * The primary external directory always comes first; on API 30 and later each volume with a
     * mounted directory is appended, so the primary path can appear twice.
     */
    private fun storageRoots(context: Context): List<File> {
        val roots = mutableListOf<File>()
        roots += Environment.getExternalStorageDirectory()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.getSystemService(StorageManager::class.java)
                ?.storageVolumes
                ?.mapNotNull { it.directory }
                ?.let(roots::addAll)
        }
        return roots
    }

    @JvmStatic
    fun isSharedStorage(context: Context, file: File): Boolean {
        // Both sides are canonicalised and the root gets a trailing slash, so /storage/emulated/0x
        // does not match root /storage/emulated/0, and the root directory itself does not count as
        // inside it.
        val path = file.canonicalPath
        return storageRoots(context).any { root ->
            path.startsWith("${root.canonicalPath}/")
        }
    }

    @JvmStatic
    fun resolve(context: Context, uri: Uri): File {
        val direct =
            when {
                uri.authority == "com.android.externalstorage.documents" &&
                    DocumentsContract.isDocumentUri(context, uri) -> {
                    // An id such as "primary:Download/app.exe" splits into "primary" and
                    // "Download/app.exe"; the limit keeps any later colons in the path part, and
                    // an id without a colon yields null.
                    val parts = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
                    if (parts.size != 2) {
                        null
                    } else {
                        storageRoots(context)
                            .firstOrNull { (parts[0] == "primary" && it == Environment.getExternalStorageDirectory()) ||
                                it.name == parts[0]
                            }
                            ?.let { File(it, parts[1]) }
                    }
                }
                uri.authority == "com.android.providers.downloads.documents" &&
                    DocumentsContract.isDocumentUri(context, uri) -> {
                    // Only ids with the raw: prefix carry a path; any other downloads id gives
                    // null and falls through to the descriptor lookup.
                    DocumentsContract.getDocumentId(uri)
                        .takeIf { it.startsWith("raw:") }
                        ?.let { File(it.removePrefix("raw:")) }
                }
                else -> null
            }
        val candidate = direct ?: fileDescriptorTarget(context, uri)

        var file = candidate.canonicalFile
        // The DATA lookup runs only when the first candidate is outside shared storage; a missing
        // or null column leaves that candidate unchanged.
        if (!isSharedStorage(context, file)) {
            var queryUri = uri
            if (
                uri.authority == "com.android.providers.media.documents" &&
                DocumentsContract.isDocumentUri(context, uri)
            ) {
                val parts = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
                // A media id like "image:42" is rewritten to the external Files URI with row 42; a
                // non-numeric id keeps the original URI for the query.
                if (parts.size == 2 && parts[1].matches(Regex("[0-9]+"))) {
                    queryUri =
                        ContentUris.withAppendedId(
                            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
                            parts[1].toLong(),
                        )
                }
            }
            try {
                context.contentResolver.query(queryUri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst() && !cursor.isNull(0)) {
                            file = File(cursor.getString(0)).canonicalFile
                        }
                    }
            } catch (e: RuntimeException) {
                // The provider may not expose a data column; keep the file resolved so far.
            }
        }
        // This check rejects the result from either path, so callers only ever receive a file
        // under a storage root.
        if (!isSharedStorage(context, file)) {
            throw IOException("Cannot access the app folder at ${file.path}")
        }
        return file
    }

    /**
     * Opens the URI read-only and reads the /proc/self/fd symlink to get the path the kernel holds
     * for that descriptor; use closes the descriptor, and a null descriptor becomes an
     * IOException.
     */
    private fun fileDescriptorTarget(
        context: Context,
        uri: Uri,
    ): File =
        context.contentResolver
            .openFileDescriptor(uri, "r")
            .use { descriptor ->
                descriptor ?: throw IOException("Cannot open the selected file")
                File(Os.readlink("/proc/self/fd/${descriptor.fd}"))
            }
}
