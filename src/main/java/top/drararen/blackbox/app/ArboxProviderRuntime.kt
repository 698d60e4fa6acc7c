/*
 * Installs guest content providers by calling the activity thread's installProvider under a
 * cleared calling identity. Providers that are invalid, belong to another process, or are already
 * being installed are skipped. A provider counts as installed when one of its authorities is found
 * in the main thread's provider map, and this check runs both before and after installation. An
 * authority string may hold several names separated by ';', and a hit on any one of them counts.
 * The companion lookup scans the provider map's records through two reflective record layouts.
 */
package top.drararen.blackbox.app

import android.content.Context
import android.content.pm.ProviderInfo
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.text.TextUtils
import android.util.Log

import black.android.app.ActivityThreadContext
import black.android.app.ActivityThreadProviderClientRecordContext
import black.android.app.ActivityThreadProviderClientRecordPContext

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.fake.delegate.ContentProviderDelegate
import top.drararen.blackbox.utils.Slog
import top.drararen.blackbox.utils.compat.ContextCompat
import top.drararen.blackreflection.BlackReflection

/**
 * Installs guest content providers into the current process, skipping
 * authorities that are already installed or currently being installed.
 */
class ArboxProviderRuntime {
    /**
     * Holds each authority name between mark and unmark, so a call for any of them during
     * installation returns false. It is a plain HashSet with no locking.
     */
    private val installingAuthorities = HashSet<String>()

    fun installProviders(
        context: Context?,
        processName: String?,
        providers: List<ProviderInfo>?,
        packageName: String?,
    ) {
        // Calling identity is cleared for the whole loop, and the finally block restores it and
        // runs ContentProviderDelegate.init even if a step throws.
        val token = Binder.clearCallingIdentity()
        try {
            providers?.forEach { installProviderIfNeeded(context, processName, it, packageName) }
        } finally {
            Binder.restoreCallingIdentity(token)
            ContentProviderDelegate.init()
        }
    }

    fun installProviderIfNeeded(
        context: Context?,
        processName: String?,
        providerInfo: ProviderInfo?,
        packageName: String?,
    ): Boolean {
        if (context == null || providerInfo == null || TextUtils.isEmpty(providerInfo.authority)) return false
        // An authority that is already present returns true before the process check, so a
        // provider found in the map counts as installed whichever process it was declared for.
        if (isAuthorityInstalled(providerInfo.authority)) return true
        if (!shouldInstallProvider(processName, providerInfo, packageName)) return false
        if (isAuthorityInstalling(providerInfo.authority)) {
            Slog.w(TAG, "Provider install is already in progress: ${providerInfo.authority}")
            return false
        }

        markAuthorityInstalling(providerInfo.authority)
        return try {
            ContextCompat.fix(context)
            BActivityThread.installProvider(BlackBoxCore.mainThread(), context, providerInfo, null)
            // The result is whether the authority now appears in the provider map, not merely
            // whether installProvider returned without throwing.
            isAuthorityInstalled(providerInfo.authority)
        } catch (throwable: Throwable) {
            Log.w(
                TAG,
                "Unable to install provider ${providerInfo.authority}/${providerInfo.name} in process $processName",
                throwable,
            )
            false
        } finally {
            // Unmarking in finally lets a failed install be attempted again later.
            unmarkAuthorityInstalling(providerInfo.authority)
        }
    }

    private fun shouldInstallProvider(
        processName: String?,
        info: ProviderInfo,
        packageName: String?,
    ): Boolean {
        // An empty provider processName means the package's own process. For example, process
        // "pkg:remote" with an empty provider process and package "pkg" gives false unless the
        // provider is multiprocess.
        val providerProcess = if (TextUtils.isEmpty(info.processName)) {
            packageName
        } else {
            info.processName
        }
        return TextUtils.equals(processName, providerProcess) || info.multiprocess
    }

    /**
     * For "a;b" the check is true if either a or b has a local binder, and empty pieces are looked
     * up as well.
     */
    private fun isAuthorityInstalled(authorities: String): Boolean = authorities
        .split(";")
        .any { acquireLocalProviderBinder(it) != null }

    private fun isAuthorityInstalling(authorities: String): Boolean = authorities
        .split(";")
        .any { installingAuthorities.contains(it) }

    /**
     * Empty segments are skipped, so "a;;b" marks only a and b, and unmark removes the same set.
     */
    private fun markAuthorityInstalling(authorities: String) {
        authorities.split(";").forEach {
            if (!TextUtils.isEmpty(it)) installingAuthorities.add(it)
        }
    }

    private fun unmarkAuthorityInstalling(authorities: String) {
        authorities.split(";").forEach {
            if (!TextUtils.isEmpty(it)) installingAuthorities.remove(it)
        }
    }

    companion object {
        private const val TAG = "ArboxProviderRuntime"

        /**
         * Tries the newer record layout first and falls back to the older one, returning null if
         * both reads fail.
         */
        private fun providerFromRecord(record: Any): IInterface? {
            return runCatching {
                BlackReflection.create(
                    ActivityThreadProviderClientRecordPContext::class.java,
                    record,
                    false,
                ).mProvider()
            }.getOrElse {
                runCatching {
                    BlackReflection.create(
                        ActivityThreadProviderClientRecordContext::class.java,
                        record,
                        false,
                    ).mProvider()
                }.getOrNull()
            }
        }

        /**
         * A record matches if its names array contains the authority, or failing that, if its
         * single name equals it. A read that throws counts as no match.
         */
        private fun recordMatchesAuthority(record: Any, auth: String?): Boolean {
            val matchesNames = runCatching {
                val names = BlackReflection.create(
                    ActivityThreadProviderClientRecordPContext::class.java,
                    record,
                    false,
                ).mNames()
                names?.any { it == auth } == true
            }.getOrDefault(false)

            return matchesNames || runCatching {
                auth == BlackReflection.create(
                    ActivityThreadProviderClientRecordContext::class.java,
                    record,
                    false,
                ).mName()
            }.getOrDefault(false)
        }

        /**
         * Iterates while holding the map's monitor and returns the binder of the first record that
         * has a provider and names the authority. It returns null if the map is absent or no
         * record matches.
         */
        fun acquireLocalProviderBinder(authority: String?): IBinder? {
            val map = BlackReflection.create(
                ActivityThreadContext::class.java,
                BlackBoxCore.mainThread(),
                false,
            ).mProviderMap() ?: return null

            synchronized(map) {
                map.values.forEach { record ->
                    val provider = providerFromRecord(record)
                    if (provider != null && recordMatchesAuthority(record, authority)) {
                        return provider.asBinder()
                    }
                }
            }
            return null
        }
    }
}
