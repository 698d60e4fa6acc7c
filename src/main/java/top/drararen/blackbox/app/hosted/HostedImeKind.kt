package top.drararen.blackbox.app.hosted

import android.content.Context
import android.content.pm.PackageManager

/**
 * Input methods the sandbox can host. The app is taken from the phone's installed package, so
 * isInstalled asks the phone's package manager. holdForVoice marks keyboards that start voice
 * input while the space bar is held.
 */
enum class HostedImeKind(
    val packageName: String,
    val serviceClass: String,
    val holdForVoice: Boolean,
) {
    WECHAT("com.tencent.wetype", "com.tencent.wetype.plugin.hld.WxHldService", true),
    GBOARD("com.google.android.inputmethod.latin", "com.android.inputmethod.latin.LatinIME", false),
    DOUBAO("com.bytedance.android.doubaoime", "com.bytedance.android.doubaoime.DoubaoInputMethodService", true);

    fun isInstalled(context: Context): Boolean =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
}
