/*
 * Content provider that answers SystemDisplayConnection's calls and the shell process's
 * registration. Calls are dispatched by method name behind a caller-uid gate. Settings and
 * connection lookups are allowed only from this app's own uid, while probe and register require
 * the shell uid and an unexpired challenge from SystemDisplayRegistry. The standard query, insert,
 * update and delete calls do nothing.
 */
package io.nortevo.arlinux

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process

class SystemDisplayProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Both methods return the stored flag, which defaults to false, and set-enabled writes it
        // with a synchronous commit first.
        if (method == "settings" || method == "set-enabled") {
            check(Binder.getCallingUid() == Process.myUid()) {
                "Only the owning host may change system-app access"
            }
            val context = requireNotNull(context)
            val preferences = context.getSharedPreferences("system_apps", Context.MODE_PRIVATE)
            if (method == "set-enabled") preferences.edit()
                .putBoolean("enabled", requireNotNull(extras).getBoolean("enabled"))
                .also { check(it.commit()) { "Cannot save system-app access" } }
            return Bundle().apply {
                putBoolean("enabled", preferences.getBoolean("enabled", false))
            }
        }
        if (method == "get" || method == "prepare") {
            check(Binder.getCallingUid() == Process.myUid()) {
                "Only the owning host may request a connection"
            }
            // service is null when nothing live is registered, and prepare adds a challenge,
            // reusing one that has not expired.
            return Bundle().apply {
                putBinder("service", SystemDisplayRegistry.current()?.asBinder())
                if (method == "prepare") putString("nonce", SystemDisplayRegistry.prepare())
            }
        }
        // Any other method must come from the shell uid and pass the current challenge as arg.
        check(Binder.getCallingUid() == Process.SHELL_UID) { "Only adb shell can register" }
        check(SystemDisplayRegistry.accepts(arg)) { "Unknown service request" }
        // probe only confirms the challenge, which lets the launcher find the ADB device that
        // reaches this app.
        if (method == "probe") return Bundle().apply { putBoolean("accepted", true) }
        check(method == "register") { "Unknown operation" }
        val service = requireNotNull(extras?.getBinder("service"))
        // Drops the shell caller's identity, so calls made while registering run under this app's
        // own identity.
        val callerIdentity = Binder.clearCallingIdentity()
        try {
            SystemDisplayRegistry.register(arg, service)
        } finally {
            Binder.restoreCallingIdentity(callerIdentity)
        }
        return Bundle().apply { putBoolean("accepted", true) }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}
