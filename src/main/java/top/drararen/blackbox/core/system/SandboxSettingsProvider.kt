package top.drararen.blackbox.core.system

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.provider.Settings
import top.drararen.blackbox.BlackBoxCore

/**
 * The secure and global Settings tables as a guest sees them: ANDROID_ID is the guest's own, what
 * a guest writes stays in the sandbox, and everything else reads through to the device's values.
 * Reached with IContentProvider transactions through [transact].
 */
class SandboxSettingsProvider : ContentProvider() {
    // The ANDROID_ID of the guest whose transaction is being answered.
    private val androidId = ThreadLocal<String?>()

    init {
        attachInfo(
            BlackBoxCore.getContext(),
            ProviderInfo().apply {
                authority = Settings.AUTHORITY
                packageName = BlackBoxCore.getHostPkg()
                name = SandboxSettingsProvider::class.java.name
                exported = false
            },
        )
    }

    /** Runs one IContentProvider transaction for the guest with that ANDROID_ID. */
    fun transact(code: Int, data: Parcel, reply: Parcel?, flags: Int, androidId: String?): Boolean {
        this.androidId.set(androidId)
        try {
            data.setDataPosition(0)
            return iContentProvider.asBinder().transact(code, data, reply, flags)
        } finally {
            this.androidId.remove()
        }
    }

    override fun onCreate(): Boolean = true

    private fun table(method: String): String? = when {
        method.endsWith("_secure") -> "secure"
        method.endsWith("_global") -> "global"
        else -> null
    }

    private fun read(table: String, name: String): String? = when {
        name == Settings.Secure.ANDROID_ID && table == "secure" -> androidId.get()
        SandboxSettings.contains(table, name) -> SandboxSettings.get(table, name)
        table == "secure" -> Settings.Secure.getString(context!!.contentResolver, name)
        else -> Settings.Global.getString(context!!.contentResolver, name)
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val table = table(method) ?: return null
        val name = arg ?: return null
        return when {
            method.startsWith("GET_") -> Bundle().apply { putString(Settings.NameValueTable.VALUE, read(table, name)) }
            method.startsWith("PUT_") -> {
                SandboxSettings.put(table, name, extras?.getString(Settings.NameValueTable.VALUE))
                Bundle()
            }
            method.startsWith("DELETE_") -> {
                SandboxSettings.remove(table, name)
                Bundle()
            }
            else -> null
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val table = uri.pathSegments.firstOrNull() ?: "secure"
        val name = uri.pathSegments.getOrNull(1) ?: selectionArgs?.firstOrNull()
        val cursor = MatrixCursor(arrayOf(Settings.NameValueTable.NAME, Settings.NameValueTable.VALUE))
        if (name != null) cursor.addRow(arrayOf(name, read(table, name)))
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val table = uri.pathSegments.firstOrNull() ?: return null
        val name = values?.getAsString(Settings.NameValueTable.NAME) ?: return null
        SandboxSettings.put(table, name, values.getAsString(Settings.NameValueTable.VALUE))
        return Uri.withAppendedPath(uri, name)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val table = uri.pathSegments.firstOrNull() ?: return 0
        val name = uri.pathSegments.getOrNull(1) ?: selectionArgs?.firstOrNull() ?: return 0
        SandboxSettings.remove(table, name)
        return 1
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        if (insert(uri, values) != null) 1 else 0
}
