/*
 * Maps components, intents and provider authorities that name the host package onto the selected
 * virtual package. The mapping applies only when BPackageManagerService, queried with flags 640
 * for the given user, has a matching activity, receiver, service or provider. Otherwise the
 * original input is returned. Each public method builds a candidate with a private rewrite helper
 * and then confirms it with that lookup. The intent variants change and return the same Intent
 * object. On a miss the identical input object comes back, which lets anyVirtualComponent detect a
 * hit by reference.
 */
package top.drararen.blackbox.core.system

import android.content.ComponentName
import android.content.Intent

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.system.pm.BPackageManagerService

/**
 * Coerces host-prefixed components to the selected virtual app.
 */
object ArboxPackageIdentityCanonicalizer {

    @JvmStatic
    fun activityComponent(
        component: ComponentName?,
        virtualPackageName: String?,
        userId: Int,
    ): ComponentName? {
        // The candidate is null unless the component's package is exactly the host package, so
        // foreign components are never looked up.
        val candidate = replaceHostPackageComponent(component, virtualPackageName)
        return if (candidate != null &&
            BPackageManagerService.get().getActivityInfo(candidate, 640, userId) != null
        ) {
            candidate
        } else {
            component
        }
    }

    @JvmStatic
    fun activityIntent(
        intent: Intent?,
        virtualPackageName: String?,
        userId: Int,
    ): Intent? {
        // A null intent yields null; otherwise the same instance is returned, possibly with a new
        // component.
        val normalized = intent ?: return null
        val target = activityComponent(normalized.component, virtualPackageName, userId)
        // Assigns only on a real change, so an intent whose component is already correct is left
        // untouched.
        if (target != null && target != normalized.component) {
            normalized.component = target
        }
        return normalized
    }

    @JvmStatic
    fun packageLookupIntent(
        intent: Intent?,
        virtualPackageName: String?,
        userId: Int,
    ): Intent? {
        val normalized = intent ?: return null
        // Unlike activityIntent, this accepts a match of any component kind, trying activity,
        // receiver, service and then provider.
        val target = anyVirtualComponent(normalized.component, virtualPackageName, userId)
        if (target != null && target != normalized.component) {
            normalized.component = target
        }
        return normalized
    }

    @JvmStatic
    fun providerAuthority(
        authority: String?,
        virtualPackageName: String?,
        userId: Int,
    ): String? {
        // Example: with host com.host and virtual com.app, the authority com.host.files becomes
        // com.app.files and is kept only if the virtual provider resolves.
        val candidate = replaceHostPackagePrefix(authority, virtualPackageName)
        return if (candidate != null &&
            BPackageManagerService.get().resolveVirtualContentProvider(candidate, 640, userId) != null
        ) {
            candidate
        } else {
            authority
        }
    }

    @JvmStatic
    fun providerComponent(
        component: ComponentName?,
        virtualPackageName: String?,
        userId: Int,
    ): ComponentName? {
        val candidate = replaceHostPackageComponent(component, virtualPackageName)
        return if (candidate != null &&
            BPackageManagerService.get().getProviderInfo(candidate, 640, userId) != null
        ) {
            candidate
        } else {
            component
        }
    }

    @JvmStatic
    fun receiverComponent(
        component: ComponentName?,
        virtualPackageName: String?,
        userId: Int,
    ): ComponentName? {
        val candidate = replaceHostPackageComponent(component, virtualPackageName)
        return if (candidate != null &&
            BPackageManagerService.get().getReceiverInfo(candidate, 640, userId) != null
        ) {
            candidate
        } else {
            component
        }
    }

    private fun replaceHostPackageComponent(
        component: ComponentName?,
        virtualPackageName: String?,
    ): ComponentName? {
        // A null component or an empty virtual name yields null, so every caller falls back to the
        // original component.
        if (component == null || virtualPackageName.isNullOrEmpty()) return null
        return if (BlackBoxCore.getHostPkg() == component.packageName) {
            // Only the package is swapped; the class name stays fully qualified, so
            // com.host/com.host.Main becomes com.app/com.host.Main.
            ComponentName(virtualPackageName, component.className)
        } else {
            null
        }
    }

    private fun replaceHostPackagePrefix(
        value: String?,
        virtualPackageName: String?,
    ): String? {
        if (value == null || virtualPackageName.isNullOrEmpty()) return null
        val hostPackageName = BlackBoxCore.getHostPkg()
        return when {
            hostPackageName == value -> virtualPackageName
            // Requires the dot, so a sibling name such as com.hostx is not mistaken for a
            // host-prefixed authority.
            value.startsWith("$hostPackageName.") ->
                virtualPackageName + value.substring(hostPackageName.length)
            else -> null
        }
    }

    @JvmStatic
    fun serviceComponent(
        component: ComponentName?,
        virtualPackageName: String?,
        userId: Int,
    ): ComponentName? {
        val candidate = replaceHostPackageComponent(component, virtualPackageName)
        return if (candidate != null &&
            BPackageManagerService.get().getServiceInfo(candidate, 640, userId) != null
        ) {
            candidate
        } else {
            component
        }
    }

    /**
     * Returns the first kind that resolves, in the order activity, receiver, service, provider.
     * Each helper returns the same object on a miss, which the identity checks rely on. If every
     * kind misses, the provider lookup returns the original component.
     */
    fun anyVirtualComponent(
        component: ComponentName?,
        virtualPackageName: String?,
        userId: Int,
    ): ComponentName? {
        val activity = activityComponent(component, virtualPackageName, userId)
        if (activity !== component) return activity
        val receiver = receiverComponent(component, virtualPackageName, userId)
        if (receiver !== component) return receiver
        val service = serviceComponent(component, virtualPackageName, userId)
        if (service !== component) return service
        return providerComponent(component, virtualPackageName, userId)
    }
}
