/*
 * Lists the supported hosted input methods. Each constant takes its package name, service class,
 * voice-hold flag and install check from its HostedImeKind. The enum also adds a localized display
 * name and a helper that opens the app's store page. fromName turns a stored name back into a
 * constant and falls back to a default chosen by locale.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.util.Locale
import top.drararen.blackbox.app.hosted.HostedImeKind

/** Hosted input methods with their labels and store links. */
enum class HostedImeProfile(val label: String, private val kind: HostedImeKind) {
    WECHAT("WeChat Input", HostedImeKind.WECHAT),
    GBOARD("Gboard", HostedImeKind.GBOARD),
    DOUBAO("Doubao Input", HostedImeKind.DOUBAO);

    val packageName: String get() = kind.packageName
    val serviceClass: String get() = kind.serviceClass
    val holdSpaceForVoice: Boolean get() = kind.holdForVoice
    /**
     * WeChat and Doubao use localized string resources, while Gboard always shows its fixed label.
     */
    fun displayName(context: Context): String = when (this) {
        WECHAT -> context.getString(R.string.wechat_input_method)
        DOUBAO -> context.getString(R.string.doubao_input_method)
        GBOARD -> label
    }

    fun isInstalled(context: Context) = kind.isInstalled(context)

    /**
     * Tries the market scheme first, then the web store page, and shows a toast if neither can be
     * opened.
     */
    fun openStore(activity: Activity) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (_: ActivityNotFoundException) {
            try {
                activity.startActivity(Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"),
                ))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.app_store_unavailable, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The constant shows as its label wherever it is turned into text.
     */
    override fun toString() = label

    companion object {
        @JvmStatic fun fromName(name: String?): HostedImeProfile {
            // The match is exact and case-sensitive. For example, "GBOARD" returns GBOARD, while
            // null, "gboard" or an unknown name falls through to the locale default.
            name?.let { runCatching { valueOf(it) }.getOrNull()?.let { return it } }
            // A Chinese default locale gives WECHAT, and any other language, for example "de",
            // gives GBOARD.
            return when (Locale.getDefault().language) {
                "zh" -> WECHAT
                else -> GBOARD
            }
        }
    }
}
