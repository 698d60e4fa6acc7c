package top.drararen.blackbox.core.system

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

/**
 * The host's bind provider (ProxyManifest.getBindProvider): guest processes call it for the proxy
 * binders of the system services (ArboxBinderBootstrapClient) and for the NR input page
 * (NrSdkInputLease). It holds no rows.
 */
class SystemCallProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        "arbox.binder.proxy.get", "arbox.binder.system_provider.get" ->
            ArboxBinderTransportRegistry.call(context!!, method, extras)
        "nrsdk.readInput" ->
            SandboxOpenXrBrokerProvider.instance.call(SandboxOpenXrBrokerProvider.METHOD_GET_INPUT, arg, extras)
        else -> null
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
