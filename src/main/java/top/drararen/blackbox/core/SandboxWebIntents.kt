package top.drararen.blackbox.core

import android.content.Intent

/** Web links and browser services as guests use them. */
object SandboxWebIntents {
    private const val CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService"

    /** A view of an http(s) page, or a chooser around one. */
    @JvmStatic
    fun isWeb(intent: Intent?): Boolean {
        val target = unwrap(intent) ?: return false
        return target.action == Intent.ACTION_VIEW && target.scheme?.lowercase() in setOf("http", "https")
    }

    /** The web intent inside a chooser; any other intent as it is. */
    @JvmStatic
    fun unwrap(intent: Intent?): Intent? {
        if (intent?.action != Intent.ACTION_CHOOSER) return intent
        @Suppress("DEPRECATION")
        val inner = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return intent
        return if (inner.action == Intent.ACTION_VIEW && inner.scheme?.lowercase() in setOf("http", "https")) inner else intent
    }

    /** A browser's Custom Tabs service, which a sandbox browser provides to the guests. */
    @JvmStatic
    fun isBrowserService(intent: Intent?): Boolean = intent?.action == CUSTOM_TABS_SERVICE
}
