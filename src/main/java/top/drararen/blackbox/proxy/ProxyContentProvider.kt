package top.drararen.blackbox.proxy

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Process
import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.core.ArboxBinderProxyInstaller
import top.drararen.blackbox.core.system.ProcessRecord

/**
 * The provider of a sandbox slot ":pN" (one subclass per slot). The main process calls it to
 * start the slot's process: "initProcess" hands the process its guest's record, installs the
 * guest's service proxies and answers with the process's pid and application thread; "scheduleReceiver" runs
 * a guest receiver.
 */
open class ProxyContentProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val request = requireNotNull(extras)
        request.classLoader = ProcessRecord::class.java.classLoader
        val thread = BActivityThread.currentActivityThread()
        return when (method) {
            "initProcess" -> {
                thread.initProcess(requireNotNull(request.getParcelable("process")))
                ArboxBinderProxyInstaller.installAll(requireNotNull(context))
                Bundle().apply {
                    putInt("pid", Process.myPid())
                    putBinder("thread", thread.appThread)
                }
            }
            "scheduleReceiver" -> {
                thread.scheduleReceiver(requireNotNull(request.getParcelable("intent")),
                    requireNotNull(request.getParcelable("pendingResult")))
                Bundle()
            }
            else -> null
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    class P0 : ProxyContentProvider()
    class P1 : ProxyContentProvider()
    class P2 : ProxyContentProvider()
    class P3 : ProxyContentProvider()
    class P4 : ProxyContentProvider()
    class P5 : ProxyContentProvider()
    class P6 : ProxyContentProvider()
    class P7 : ProxyContentProvider()
    class P8 : ProxyContentProvider()
    class P9 : ProxyContentProvider()
    class P10 : ProxyContentProvider()
    class P11 : ProxyContentProvider()
    class P12 : ProxyContentProvider()
    class P13 : ProxyContentProvider()
    class P14 : ProxyContentProvider()
    class P15 : ProxyContentProvider()
    class P16 : ProxyContentProvider()
    class P17 : ProxyContentProvider()
    class P18 : ProxyContentProvider()
    class P19 : ProxyContentProvider()
    class P20 : ProxyContentProvider()
    class P21 : ProxyContentProvider()
    class P22 : ProxyContentProvider()
    class P23 : ProxyContentProvider()
    class P24 : ProxyContentProvider()
    class P25 : ProxyContentProvider()
    class P26 : ProxyContentProvider()
    class P27 : ProxyContentProvider()
    class P28 : ProxyContentProvider()
    class P29 : ProxyContentProvider()
    class P30 : ProxyContentProvider()
    class P31 : ProxyContentProvider()
    class P32 : ProxyContentProvider()
    class P33 : ProxyContentProvider()
    class P34 : ProxyContentProvider()
    class P35 : ProxyContentProvider()
    class P36 : ProxyContentProvider()
    class P37 : ProxyContentProvider()
    class P38 : ProxyContentProvider()
    class P39 : ProxyContentProvider()
    class P40 : ProxyContentProvider()
    class P41 : ProxyContentProvider()
    class P42 : ProxyContentProvider()
    class P43 : ProxyContentProvider()
    class P44 : ProxyContentProvider()
    class P45 : ProxyContentProvider()
    class P46 : ProxyContentProvider()
    class P47 : ProxyContentProvider()
    class P48 : ProxyContentProvider()
    class P49 : ProxyContentProvider()
}
