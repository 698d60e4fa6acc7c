package top.drararen.blackbox.core.system

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.telephony.SubscriptionInfo
import android.util.Log

import java.util.HashMap
import java.util.Objects
import java.util.function.IntSupplier

import kotlin.jvm.JvmStatic

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.ArctrlSandboxPackages
import top.drararen.blackbox.core.ArboxBinderTransactionCodes
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.utils.compat.BundleCompat
import top.drararen.blackbox.utils.compat.SystemPropertiesCompat

internal object ArboxBinderTransportRegistry {
    /**
     * Proxy cache compared by ProxyKey value equality, so a second request with the same
     * normalized fields gets the same Binder and the same counters back. Only onPackageRemoved
     * drops entries. Nested Bluetooth proxies built by the factories in ProxyBinder's init are
     * created directly and never stored here.
     */
    private val PROXIES = HashMap<ProxyKey, ProxyBinder>()
    /**
     * One notification transport per sandboxed package name. INotificationManager proxies of that
     * package share it, and the package, process and service lifecycle callbacks below reach it
     * through this map.
     */
    private val NOTIFICATIONS = HashMap<String, ArboxNotificationTransport>()
    /**
     * Content-provider transports keyed by authority; an entry is swapped out when a request
     * brings a different original Binder object.
     */
    private val SYSTEM_PROVIDERS = HashMap<String, ArboxSystemProviderTransport>()
    /**
     * Log tag used only when no handler and no forwarder accepted a transaction.
     */
    private const val TAG_UNHANDLED = "ArboxBinderUnhandled"
    /**
     * Service-specific error code placed in the reply to the ILockSettings route answered in
     * ProxyBinder.onTransact.
     */
    private const val RECOVERY_SERVICE_INTERNAL_ERROR = 22

    /**
     * Bundle-based entry point that serves two method strings; any other string yields a failure
     * Bundle with success=false and a message, not an exception. A null extras Bundle is treated
     * as empty, so every key field takes its default: empty package, service package, descriptor
     * IPackageManager and userId 0.
     */
    @JvmStatic
    fun call(context: Context, method: String, extras: Bundle?): Bundle {
        if ("arbox.binder.system_provider.get" == method) {
            // Checked before the proxy method; its result carries the binder, descriptor and
            // service name but no proxyId or transactionCount.
            return getSystemProviderProxy(extras ?: Bundle.EMPTY)
        }
        if ("arbox.binder.proxy.get" != method) return failure("unknown binder proxy method: $method")
        // Failures here are not turned into a failure Bundle: a non-zero userId, or a transport
        // constructor that throws, propagates out of call, and nothing is cached for that key.
        val proxy = getOrCreate(context, extras ?: Bundle.EMPTY)
        val result = success()
        // On success the Bundle also carries the proxy's id and current transaction count, which
        // is 0 for a freshly created proxy because init counts nothing.
        BundleCompat.putBinder(result, "binder", proxy)
        result.putString("descriptor", proxy.descriptor)
        result.putString("serviceName", proxy.key.serviceName)
        result.putString("proxyId", proxy.proxyId)
        result.putInt("transactionCount", proxy.transactionCount())
        return result
    }

    /**
     * Builds a two-line diagnostic report. Line one lists serviceName#descriptor:count for proxies
     * with more than one transaction; line two joins those same proxies' route tables. For
     * example, a package proxy with three calls, two of them to method M, adds
     * package#android.content.pm.IPackageManager:3 and package#M:2. Each line reads none when
     * empty, and entries follow HashMap order.
     */
    @JvmStatic
    @Synchronized
    fun describeProxyTransactions(): String {
        val builder = StringBuilder()
        val successBuilder = StringBuilder()
        for (proxy in PROXIES.values) {
            val count = proxy.transactionCount()
            // A proxy with zero or one transaction is skipped entirely, route hits included, so a
            // single call never shows up in either line.
            if (count <= 1) continue
            if (builder.isNotEmpty()) builder.append('|')
            builder.append(proxy.key.serviceName).append('#').append(proxy.descriptor)
                .append(':').append(count)
            val routeInventory = proxy.routeHitInventory()
            if (routeInventory.isNotEmpty()) {
                if (successBuilder.isNotEmpty()) successBuilder.append('|')
                successBuilder.append(routeInventory)
            }
        }
        if (builder.isEmpty()) builder.append("none")
        if (successBuilder.isEmpty()) successBuilder.append("none")
        return "arbox_proxy_transaction_inventory=" + builder +
            '\n' + "arbox_proxy_route_success_inventory=" + successBuilder
    }

    /**
     * Hands an intent to the registered-receiver table of each cached IActivityManager proxy and
     * sums the counts the transports return. A null intent returns 0, and a null packageName
     * matches every package.
     */
    @JvmStatic
    @Synchronized
    fun dispatchRegisteredReceivers(packageName: String?, userId: Int, intent: Intent?): Int {
        if (intent == null) return 0
        var delivered = 0
        for (proxy in PROXIES.values) {
            val transport = proxy.activityManagerTransport ?: continue
            // Checked per proxy but independent of the proxy: any userId other than 0 skips every
            // iteration, so the method returns 0.
            if (userId != 0) continue
            if (packageName != null && packageName != proxy.key.packageName) continue
            delivered += transport.dispatchRegisteredReceivers(intent)
        }
        return delivered
    }

    /**
     * Looks up or builds the proxy for a request. The userId extra must be 0 or absent (absent
     * reads as 0); anything else throws. Bundle.getString returns the supplied default only for a
     * missing or null value, so an explicit empty serviceName or descriptor reaches ProxyKey,
     * which maps it to the same defaults.
     */
    @Synchronized
    private fun getOrCreate(context: Context, extras: Bundle): ProxyBinder {
        if (extras.getInt("userId", 0) != 0) {
            throw IllegalArgumentException("Invalid sandbox user")
        }
        val key = ProxyKey(
            extras.getString("packageName", ""),
            extras.getString("serviceName", "package"),
            extras.getString("descriptor", "android.content.pm.IPackageManager"),
            extras.getString("hostComponentClass", ""),
            extras.getString("processName", ""),
            getIntentParcelable(extras, "activityLaunchTemplate"),
            BundleCompat.getBinder(extras, "windowPolicyBinder")
        )
        // Construction runs while this object's monitor is held. An INotificationManager proxy's
        // init calls notifications(), which re-enters the same monitor; JVM monitors are
        // reentrant, so this works. If the constructor throws, getOrPut stores nothing.
        return PROXIES.getOrPut(key) { ProxyBinder(context, key) }
    }

    /**
     * Reads the launch-template Intent; a missing key gives null, which ProxyKey turns into an
     * empty key string.
     */
    private fun getIntentParcelable(bundle: Bundle, key: String): Intent? {
        return bundle.getParcelable(key)
    }

    /**
     * Returns a content-provider transport for providerAuthority that wraps originalBinder. An
     * empty authority or a missing Binder yields a failure Bundle. The cache check uses reference
     * identity, so any new Binder object replaces the entry. The reply names the service
     * content_provider:<authority>, e.g. content_provider:settings for the authority settings.
     */
    @Synchronized
    private fun getSystemProviderProxy(extras: Bundle): Bundle {
        val authority = extras.getString("providerAuthority", "")
        val original = BundleCompat.getBinder(extras, "originalBinder")
        if (authority.isEmpty() || original == null) {
            return failure("system provider authority/original Binder missing")
        }
        // Replace the cached transport when the provider's original Binder changed.
        var transport = SYSTEM_PROVIDERS[authority]
        if (transport == null || transport.original() !== original) {
            transport = ArboxSystemProviderTransport(authority, original, false)
            SYSTEM_PROVIDERS[authority] = transport
        }
        val result = success()
        BundleCompat.putBinder(result, "binder", transport)
        result.putString("descriptor", "android.content.IContentProvider")
        result.putString("serviceName", "content_provider:$authority")
        return result
    }

    /**
     * Tears down a package's sandbox state. notifications() returns the cached transport or
     * creates one, so onPackageRemoved always runs on some transport, outside the lock.
     * remove(key, value) deletes the entry only while it still maps to that same instance. All
     * cached proxies of the package are then dropped from the cache; proxies already handed out
     * are not otherwise touched here.
     */
    @JvmStatic
    fun onPackageRemoved(packageName: String) {
        val transport = notifications(BlackBoxCore.getContext(), packageName)
        transport.onPackageRemoved()
        synchronized(this) {
            NOTIFICATIONS.remove(packageName, transport)
            // Removing through the keys view deletes the matching map entries, so a later request
            // for this package builds fresh proxies with zeroed counters.
            PROXIES.keys.removeAll { it.packageName == packageName }
        }
    }

    /**
     * Passes a process death to the package's notification transport if one exists; unlike
     * onPackageRemoved it never creates one. The lookup is locked, the callback is not.
     */
    @JvmStatic
    fun onProcessDied(process: ProcessRecord) {
        synchronized(this) { NOTIFICATIONS[process.packageName] }
            ?.onProcessDied(process)
    }

    /**
     * Defers to the main looper, so the map lookup happens when the posted block runs, not at call
     * time, and a transport removed in between is not called. setServiceForeground then gets the
     * token with id 0, a null notification and STOP_FOREGROUND_REMOVE.
     */
    @JvmStatic
    fun onServiceDestroyed(packageName: String, token: IBinder) {
        Handler(Looper.getMainLooper()).post {
            synchronized(this) { NOTIFICATIONS[packageName] }
                ?.setServiceForeground(token, 0, null, Service.STOP_FOREGROUND_REMOVE)
        }
    }

    /**
     * Gets or creates the shared notification transport for a package, always for user 0 and the
     * INotificationManager descriptor. applicationContext must be non-null or the !! throws. It is
     * safe to call from inside ProxyBinder construction because the monitor is reentrant.
     */
    @Synchronized
    internal fun notifications(
        context: Context,
        packageName: String
    ): ArboxNotificationTransport {
        return NOTIFICATIONS.getOrPut(packageName) {
            ArboxNotificationTransport(
                context.applicationContext!!,
                packageName,
                0,
                "android.app.INotificationManager"
            )
        }
    }

    /**
     * Result shape used by call and getSystemProviderProxy; callers test the success flag before
     * reading the other keys.
     */
    private fun success(): Bundle = Bundle().apply {
        putBoolean("success", true)
    }

    /**
     * The message may be null; the success flag is always written as false.
     */
    private fun failure(message: String?): Bundle = Bundle().apply {
        putBoolean("success", false)
        putString("message", message)
    }

    /**
     * Cache key for ProxyBinder. Constructor arguments are normalized before comparison: a null
     * package or process becomes empty, and a null or empty service name or descriptor becomes
     * package or IPackageManager. So ProxyKey("a", "", null, …) equals ProxyKey("a", "package",
     * "android.content.pm.IPackageManager", …) when the other fields match. The Intent and the
     * window-policy Binder are compared through derived keys.
     */
    class ProxyKey(
        packageName: String?,
        serviceName: String?,
        descriptor: String?,
        hostComponentClass: String?,
        processName: String?,
        val activityLaunchTemplate: Intent?,
        val windowPolicyBinder: IBinder?,
        val originalServiceBinder: IBinder? = null
    ) {
        val packageName = packageName.orEmpty()
        val serviceName = serviceName?.takeIf { it.isNotEmpty() } ?: "package"
        val descriptor = descriptor?.takeIf { it.isNotEmpty() }
            ?: "android.content.pm.IPackageManager"
        val hostComponentClass = hostComponentClass.orEmpty()
        val processName = processName.orEmpty()
        /**
         * Intent does not override equals, so the template is compared by its intent: URI string;
         * two templates that encode to the same string share a key, and null becomes the empty
         * string.
         */
        val activityLaunchTemplateKey = activityLaunchTemplate?.toUri(Intent.URI_INTENT_SCHEME).orEmpty()
        /**
         * Compared by identity hash, with 0 when absent, so only the same Binder object matches,
         * not another Binder for the same target.
         */
        val windowPolicyBinderKey = windowPolicyBinder?.let { System.identityHashCode(it) } ?: 0

        /**
         * Compares the normalized and derived fields; the raw activityLaunchTemplate and
         * windowPolicyBinder properties take no part. originalServiceBinder is compared with
         * equals.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ProxyKey) return false
            return packageName == other.packageName &&
                serviceName == other.serviceName &&
                descriptor == other.descriptor &&
                hostComponentClass == other.hostComponentClass &&
                processName == other.processName &&
                activityLaunchTemplateKey == other.activityLaunchTemplateKey &&
                windowPolicyBinderKey == other.windowPolicyBinderKey &&
                originalServiceBinder == other.originalServiceBinder
        }

        /**
         * Mixes the same eight values as equals with the usual multiplier of 31, so equal keys
         * land in the same HashMap bucket; the identity-hash key is added as a plain int.
         */
        override fun hashCode(): Int {
            var result = packageName.hashCode()
            result = 31 * result + serviceName.hashCode()
            result = 31 * result + descriptor.hashCode()
            result = 31 * result + hostComponentClass.hashCode()
            result = 31 * result + processName.hashCode()
            result = 31 * result + activityLaunchTemplateKey.hashCode()
            result = 31 * result + windowPolicyBinderKey
            return 31 * result + (originalServiceBinder?.hashCode() ?: 0)
        }
    }

    class ProxyBinder(
        context: Context,
        val key: ProxyKey
    ) : Binder() {
        /**
         * After init, only the transports whose descriptor matches key.descriptor are non-null
         * (the Bluetooth one matches four descriptors); the null checks in onTransact skip the
         * rest. notificationTransport is the registry's per-package shared instance, not one owned
         * by this proxy.
         */
        private val packageManagerTransport: ArboxPackageManagerTransport?
        private val keystoreTransport: ArboxKeystoreTransport?
        private val appOpsTransport: ArboxAppOpsTransport?
        private val roleManagerTransport: ArboxRoleManagerTransport?
        private val crossProfileAppsTransport: ArboxCrossProfileAppsTransport?
        private val smtOpsTransport: ArboxSmtOpsTransport?
        private val notificationTransport: ArboxNotificationTransport?
        private val permissionManagerTransport: ArboxPermissionManagerTransport?
        private val alarmManagerTransport: ArboxAlarmManagerTransport?
        private val searchManagerTransport: ArboxSearchManagerTransport?
        private val deviceIdentifiersTransport: ArboxDeviceIdentifiersTransport?
        private val persistentDataBlockTransport: ArboxPersistentDataBlockTransport?
        private val userManagerTransport: ArboxUserManagerTransport?
        private val storageManagerTransport: ArboxStorageManagerTransport?
        private val localeManagerTransport: ArboxLocaleManagerTransport?
        private val vibratorManagerTransport: ArboxVibratorManagerTransport?
        private val graphicsStatsTransport: ArboxGraphicsStatsTransport?
        private val sensitiveContentTransport: ArboxSensitiveContentTransport?
        private val sensorPrivacyTransport: ArboxSensorPrivacyTransport?
        private val storageStatsTransport: ArboxStorageStatsTransport?
        private val usageStatsTransport: ArboxUsageStatsTransport?
        private val shortcutTransport: ArboxShortcutTransport?
        private val powerManagerTransport: ArboxPowerManagerTransport?
        private val devicePolicyTransport: ArboxDevicePolicyTransport?
        private val credentialTransport: ArboxCredentialTransport?
        private val domainVerificationTransport: ArboxDomainVerificationTransport?
        private val contextHubTransport: ArboxContextHubTransport?
        private val restrictionsTransport: ArboxRestrictionsTransport?
        private val appWidgetTransport: ArboxAppWidgetTransport?
        private val fingerprintTransport: ArboxFingerprintTransport?
        private val mediaSessionTransport: ArboxMediaSessionTransport?
        private val mediaRouterTransport: ArboxMediaRouterTransport?
        private val telephonyRegistryTransport: ArboxTelephonyRegistryTransport?
        private val telephonyTransport: ArboxTelephonyTransport?
        private val phoneSubInfoTransport: ArboxPhoneSubInfoTransport?
        private val audioTransport: ArboxAudioTransport?
        private val cameraTransport: ArboxCameraTransport?
        private val bluetoothTransport: ArboxBluetoothTransport?
        private val bluetoothManagerTransport: ArboxBluetoothManagerTransport?
        private val clipboardTransport: ArboxClipboardTransport?
        private val accessibilityTransport: ArboxAccessibilityTransport?
        private val autofillTransport: ArboxAutofillTransport?
        private val inputManagerTransport: ArboxInputManagerTransport?
        private val networkManagementTransport: ArboxNetworkManagementTransport?
        private val networkStatsTransport: ArboxNetworkStatsTransport?
        private val jobSchedulerTransport: ArboxJobSchedulerTransport?
        private val launcherAppsTransport: ArboxLauncherAppsTransport?
        private val vpnManagerTransport: ArboxVpnManagerTransport?
        private val connectivityTransport: ArboxConnectivityTransport?
        private val wifiTransport: ArboxWifiTransport?
        private val usbManagerTransport: ArboxUsbManagerTransport?
        private val locationTransport: ArboxLocationTransport?
        private val accountTransport: ArboxAccountTransport?
        private val contentTransport: ArboxContentTransport?
        private val uriGrantsTransport: ArboxUriGrantsTransport?
        private val activityTaskTransport: ArboxActivityTaskTransport?
        private val activityClientControllerTransport: ArboxActivityClientControllerTransport?
        private val windowManagerTransport: ArboxWindowManagerTransport?
        private val displayManagerTransport: ArboxDisplayManagerTransport?
        val activityManagerTransport: ArboxActivityManagerTransport?
        private val fallbackForwarder: ArboxBinderForwarder?
        val descriptor: String = key.descriptor
        /**
         * Fixed for the life of the proxy: the service name plus this object's identity hash, e.g.
         * package:12345. The diagnostic transaction returns it so a caller can tell proxies apart.
         */
        val proxyId: String = key.serviceName + ':' + System.identityHashCode(this)
        /**
         * Per-route hit counts keyed serviceName#methodName, read and written only from
         * synchronized methods of this proxy.
         */
        private val routeHits = HashMap<String, Int>()
        /**
         * Canonical code of the transaction currently running on this thread, if any. Binder calls
         * can arrive on several threads at once, so a ThreadLocal keeps each thread's route
         * attribution separate. It is null during the early branches of onTransact, so counts
         * taken there record no route.
         */
        private val currentCanonicalCode = ThreadLocal<Int?>()
        /**
         * Total of handled calls as counted by incrementTransaction; guarded by this proxy's
         * monitor.
         */
        private var transactionCount: Int = 0

        /**
         * attachInterface with a null owner registers the descriptor without a local IInterface.
         * queryLocalInterface therefore returns null, and an asInterface wrapper around this
         * Binder sends every call through transact and onTransact.
         */
        init {
            attachInterface(null, descriptor)
            // The forwarder targets the supplied original Binder for nested proxies and is
            // otherwise built from the service name. IActivityClientController proxies get none,
            // so their unhandled calls return false. This rule is why the !! on fallbackForwarder
            // for the graphics-stats and Bluetooth descriptors cannot fail.
            fallbackForwarder = if (key.originalServiceBinder != null) {
                ArboxBinderForwarder(key.originalServiceBinder, descriptor)
            } else if (descriptor != "android.app.IActivityClientController") {
                ArboxBinderForwarder(key.serviceName, descriptor)
            } else {
                null
            }
            // Two adapters around the same incrementTransaction, for transports that take
            // different callback types. A transport calls one of them for each call it handles,
            // which also records the route hit once a canonical code is set.
            val transactionCounter = ArboxPackageManagerTransport.TransactionCounter {
                incrementTransaction()
            }
            keystoreTransport = if (descriptor == "android.system.keystore2.IKeystoreService") {
                ArboxKeystoreTransport(transactionCounter)
            } else null
            val intTransactionCounter = IntSupplier {
                incrementTransaction()
            }
            packageManagerTransport = if (descriptor == "android.content.pm.IPackageManager") {
                ArboxPackageManagerTransport(
                    context.applicationContext,
                    key.packageName,
                    0,
                    descriptor,
                    transactionCounter
                )
            } else null
            appOpsTransport = if (descriptor == "com.android.internal.app.IAppOpsService") {
                ArboxAppOpsTransport(descriptor, key.packageName, transactionCounter)
            } else null
            roleManagerTransport = if (descriptor == "android.app.role.IRoleManager") {
                ArboxRoleManagerTransport(
                    descriptor,
                    key.packageName,
                    0,
                    transactionCounter
                )
            } else null
            crossProfileAppsTransport = if (descriptor == "android.content.pm.ICrossProfileApps") {
                ArboxCrossProfileAppsTransport(descriptor, key.packageName, transactionCounter)
            } else null
            smtOpsTransport = if (descriptor == "com.android.internal.app.ISmtOpsService") {
                ArboxSmtOpsTransport(descriptor, key.packageName, transactionCounter)
            } else null
            notificationTransport = if (descriptor == "android.app.INotificationManager") {
                // Shared per package through the registry.
                notifications(context, key.packageName)
            } else null
            permissionManagerTransport = if (descriptor == "android.permission.IPermissionManager") {
                ArboxPermissionManagerTransport(
                    key.packageName,
                    0,
                    descriptor,
                    transactionCounter
                )
            } else null
            alarmManagerTransport = if (descriptor == "android.app.IAlarmManager") {
                ArboxAlarmManagerTransport(context, descriptor, transactionCounter)
            } else null
            searchManagerTransport = if (descriptor == "android.app.ISearchManager") {
                ArboxSearchManagerTransport(descriptor, transactionCounter)
            } else null
            deviceIdentifiersTransport = if (descriptor == "android.os.IDeviceIdentifiersPolicyService") {
                ArboxDeviceIdentifiersTransport(descriptor, transactionCounter)
            } else null
            persistentDataBlockTransport = if (descriptor == "android.service.persistentdata.IPersistentDataBlockService") {
                ArboxPersistentDataBlockTransport(descriptor, transactionCounter)
            } else null
            userManagerTransport = if (descriptor == "android.os.IUserManager") {
                ArboxUserManagerTransport(descriptor, transactionCounter)
            } else null
            storageManagerTransport = if (descriptor == "android.os.storage.IStorageManager") {
                ArboxStorageManagerTransport(descriptor, transactionCounter)
            } else null
            localeManagerTransport = if (descriptor == "android.app.ILocaleManager") {
                ArboxLocaleManagerTransport(descriptor, transactionCounter)
            } else null
            vibratorManagerTransport = if (descriptor == "android.os.IVibratorManagerService") {
                ArboxVibratorManagerTransport(descriptor, transactionCounter)
            } else null
            // Gets the host's own package name rather than the sandboxed one, plus the
            // real-service forwarder.
            graphicsStatsTransport = if (descriptor == "android.view.IGraphicsStats") {
                ArboxGraphicsStatsTransport(
                    descriptor,
                    context.packageName,
                    fallbackForwarder!!,
                    transactionCounter
                )
            } else null
            sensitiveContentTransport = if (descriptor == "android.view.ISensitiveContentProtectionManager") {
                ArboxSensitiveContentTransport(descriptor, intTransactionCounter)
            } else null
            sensorPrivacyTransport = if (descriptor == "android.hardware.ISensorPrivacyManager") {
                ArboxSensorPrivacyTransport(descriptor, transactionCounter)
            } else null
            storageStatsTransport = if (descriptor == "android.app.usage.IStorageStatsManager") {
                ArboxStorageStatsTransport(descriptor, transactionCounter)
            } else null
            usageStatsTransport = if (descriptor == "android.app.usage.IUsageStatsManager") {
                ArboxUsageStatsTransport(descriptor, transactionCounter)
            } else null
            shortcutTransport = if (descriptor == "android.content.pm.IShortcutService") {
                ArboxShortcutTransport(descriptor, transactionCounter)
            } else null
            powerManagerTransport = if (descriptor == "android.os.IPowerManager") {
                ArboxPowerManagerTransport(descriptor, transactionCounter)
            } else null
            devicePolicyTransport = if (descriptor == "android.app.admin.IDevicePolicyManager") {
                ArboxDevicePolicyTransport(descriptor, transactionCounter)
            } else null
            credentialTransport = if (descriptor == "android.credentials.ICredentialManager") {
                ArboxCredentialTransport(key.packageName, transactionCounter)
            } else null
            domainVerificationTransport = if (descriptor == "android.content.pm.verify.domain.IDomainVerificationManager") {
                ArboxDomainVerificationTransport(transactionCounter)
            } else null
            contextHubTransport = if (descriptor == "android.hardware.location.IContextHubService") {
                ArboxContextHubTransport(descriptor, transactionCounter)
            } else null
            restrictionsTransport = if (descriptor == "android.content.IRestrictionsManager") {
                ArboxRestrictionsTransport(descriptor, transactionCounter)
            } else null
            appWidgetTransport = if (descriptor == "com.android.internal.appwidget.IAppWidgetService") {
                ArboxAppWidgetTransport(descriptor, transactionCounter)
            } else null
            fingerprintTransport = if (descriptor == "android.hardware.fingerprint.IFingerprintService") {
                ArboxFingerprintTransport(descriptor, transactionCounter)
            } else null
            mediaSessionTransport = if (descriptor == "android.media.session.ISessionManager") {
                ArboxMediaSessionTransport(
                    Objects.requireNonNull(context.applicationContext),
                    descriptor,
                    transactionCounter
                )
            } else null
            mediaRouterTransport = if (descriptor == "android.media.IMediaRouterService") {
                ArboxMediaRouterTransport(
                    Objects.requireNonNull(context.applicationContext),
                    0,
                    descriptor,
                    transactionCounter
                )
            } else null
            telephonyRegistryTransport = if (descriptor == "com.android.internal.telephony.ITelephonyRegistry") {
                ArboxTelephonyRegistryTransport(
                    Objects.requireNonNull(context.applicationContext),
                    descriptor,
                    transactionCounter
                )
            } else null
            telephonyTransport = if (descriptor == "com.android.internal.telephony.ITelephony") {
                ArboxTelephonyTransport(
                    context.applicationContext,
                    key.packageName,
                    0,
                    descriptor,
                    transactionCounter
                )
            } else null
            phoneSubInfoTransport = if (descriptor == "com.android.internal.telephony.IPhoneSubInfo") {
                ArboxPhoneSubInfoTransport(
                    Objects.requireNonNull(context.applicationContext),
                    descriptor,
                    transactionCounter
                )
            } else null
            audioTransport = if (descriptor == "android.media.IAudioService") {
                ArboxAudioTransport(
                    Objects.requireNonNull(context.applicationContext),
                    descriptor,
                    transactionCounter
                )
            } else null
            cameraTransport = if (descriptor == "android.hardware.ICameraService") {
                ArboxCameraTransport(
                    Objects.requireNonNull(context.applicationContext),
                    descriptor,
                    transactionCounter
                )
            } else null
            // One transport class serves four Bluetooth interfaces and gets three callbacks: a
            // permission check, a nested-proxy factory and a profile wrapper. The check throws
            // SecurityException unless the host holds the permission, then requires the sandboxed
            // package's own grant for user 0. The factory builds a ProxyBinder with service
            // bluetooth and the inner Binder as originalServiceBinder, so its fallback forwards
            // straight to that Binder.
            bluetoothTransport = when (descriptor) {
                "android.bluetooth.IBluetooth",
                "android.bluetooth.IBluetoothGatt",
                "android.bluetooth.IBluetoothScan",
                "android.bluetooth.IBluetoothSocketManager" -> ArboxBluetoothTransport(
                    descriptor,
                    transactionCounter,
                    fallbackForwarder!!,
                    { permission, method ->
                        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            throw SecurityException("Host Bluetooth permission denied: $permission")
                        }
                        // The launcher exemption covers only this one method, and only after the
                        // host-permission check above has passed.
                        if (method == "getDevicesMatchingConnectionStates" &&
                            ArctrlSandboxPackages.isArLauncher(key.packageName)
                        ) {
                            true
                        } else BPackageManagerService.get()
                            .isPermissionGrantedForPackage(key.packageName, permission, 0)
                    },
                    { nestedDescriptor, inner ->
                        ProxyBinder(
                            context,
                            ProxyKey(
                                key.packageName, "bluetooth", nestedDescriptor, key.hostComponentClass,
                                key.processName, key.activityLaunchTemplate, key.windowPolicyBinder, inner
                            )
                        )
                    },
                    { inner ->
                        ArboxBluetoothProfiles.wrap(inner, key.packageName)
                    }
                )
                else -> null
            }
            // Permission here needs both the host's BLUETOOTH_CONNECT and the sandboxed package's
            // grant for user 0. Its nested-proxy factory matches the Bluetooth one, and proxies
            // built by either factory are not stored in PROXIES.
            bluetoothManagerTransport = if (descriptor == "android.bluetooth.IBluetoothManager") {
                ArboxBluetoothManagerTransport(
                    transactionCounter,
                    fallbackForwarder!!,
                    {
                        context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") ==
                            PackageManager.PERMISSION_GRANTED &&
                            BPackageManagerService.get().isPermissionGrantedForPackage(
                                key.packageName,
                                "android.permission.BLUETOOTH_CONNECT",
                                0
                            )
                    },
                    { nestedDescriptor, inner ->
                        ProxyBinder(
                            context,
                            ProxyKey(
                                key.packageName, "bluetooth", nestedDescriptor, key.hostComponentClass,
                                key.processName, key.activityLaunchTemplate, key.windowPolicyBinder, inner
                            )
                        )
                    }
                )
            } else null
            clipboardTransport = if (descriptor == "android.content.IClipboard") {
                ArboxClipboardTransport(
                    descriptor,
                    transactionCounter
                )
            } else null
            accessibilityTransport = if (descriptor == "android.view.accessibility.IAccessibilityManager") {
                ArboxAccessibilityTransport(
                    Objects.requireNonNull(context.applicationContext),
                    descriptor,
                    transactionCounter
                )
            } else null
            autofillTransport = if (descriptor == "android.view.autofill.IAutoFillManager") {
                ArboxAutofillTransport(
                    context.applicationContext,
                    descriptor,
                    key.hostComponentClass,
                    {
                        // Evaluated when the transport invokes it. It is true only if the process
                        // manager has a record for this package and process under user 0 with
                        // hostedTask set; a missing record gives false.
                        BProcessManagerService.get()
                            .findProcessRecord(
                                key.packageName,
                                key.processName,
                                0
                            )
                            ?.hostedTask == true
                    },
                    transactionCounter
                )
            } else null
            inputManagerTransport = if (descriptor == "android.hardware.input.IInputManager") {
                ArboxInputManagerTransport(
                    Objects.requireNonNull(context.applicationContext),
                    descriptor,
                    transactionCounter
                )
            } else null
            networkManagementTransport = if (descriptor == "android.os.INetworkManagementService") {
                ArboxNetworkManagementTransport(descriptor, transactionCounter)
            } else null
            networkStatsTransport = if (descriptor == "android.net.INetworkStatsService") {
                ArboxNetworkStatsTransport(
                    context.applicationContext,
                    key.packageName,
                    descriptor,
                    transactionCounter
                )
            } else null
            jobSchedulerTransport = if (descriptor == "android.app.job.IJobScheduler") {
                ArboxJobSchedulerTransport(
                    context.applicationContext,
                    key.packageName,
                    key.processName,
                    0,
                    descriptor,
                    transactionCounter
                )
            } else null
            launcherAppsTransport = if (descriptor == "android.content.pm.ILauncherApps") {
                ArboxLauncherAppsTransport(
                    context.applicationContext,
                    0,
                    descriptor,
                    transactionCounter
                )
            } else null
            vpnManagerTransport = if (descriptor == "android.net.IVpnManager") {
                ArboxVpnManagerTransport(
                    context.applicationContext,
                    key.packageName,
                    0,
                    descriptor,
                    transactionCounter
                )
            } else null
            connectivityTransport = if (descriptor == "android.net.IConnectivityManager") {
                ArboxConnectivityTransport(
                    context.applicationContext,
                    key.packageName,
                    descriptor,
                    transactionCounter
                )
            } else null
            wifiTransport = if (descriptor == "android.net.wifi.IWifiManager") {
                ArboxWifiTransport(
                    context.applicationContext,
                    key.packageName,
                    descriptor,
                    transactionCounter
                )
            } else null
            usbManagerTransport = if (descriptor == "android.hardware.usb.IUsbManager") {
                ArboxUsbManagerTransport(
                    context.applicationContext,
                    key.packageName,
                    descriptor,
                    transactionCounter
                )
            } else null
            locationTransport = if (descriptor == "android.location.ILocationManager") {
                ArboxLocationTransport(
                    key.packageName,
                    0,
                    descriptor,
                    transactionCounter
                )
            } else null
            accountTransport = if (descriptor == "android.accounts.IAccountManager") {
                ArboxAccountTransport(
                    key.packageName,
                    0,
                    descriptor,
                    transactionCounter
                )
            } else null
            contentTransport = if (descriptor == "android.content.IContentService") {
                ArboxContentTransport(0, descriptor, transactionCounter)
            } else null
            uriGrantsTransport = if (descriptor == "android.app.IUriGrantsManager") {
                ArboxUriGrantsTransport(
                    descriptor,
                    key.packageName,
                    context.packageName,
                    transactionCounter
                )
            } else null
            // This descriptor needs a window-policy Binder in the request. Without one the !!
            // throws, getOrCreate propagates the exception and nothing is cached.
            activityTaskTransport = if (descriptor == "android.app.IActivityTaskManager") {
                ArboxActivityTaskTransport(
                    context.applicationContext,
                    key.packageName,
                    0,
                    key.activityLaunchTemplate,
                    key.windowPolicyBinder!!,
                    descriptor,
                    transactionCounter
                )
            } else null
            // Same precondition as the activity-task proxy: a missing window-policy Binder makes
            // construction throw.
            activityClientControllerTransport = if (descriptor == "android.app.IActivityClientController") {
                ArboxActivityClientControllerTransport(
                    ArboxActivityClientControllerTransport.platformProvider(),
                    key.windowPolicyBinder!!,
                    0,
                    transactionCounter
                )
            } else null
            windowManagerTransport = if (descriptor == "android.view.IWindowManager") {
                ArboxWindowManagerTransport(
                    context.applicationContext,
                    key.windowPolicyBinder,
                    descriptor,
                    transactionCounter
                )
            } else null
            displayManagerTransport = if (descriptor == "android.hardware.display.IDisplayManager") {
                ArboxDisplayManagerTransport(
                    context.applicationContext,
                    key.packageName,
                    key.windowPolicyBinder,
                    descriptor,
                    transactionCounter
                )
            } else null
            // The only transport visible outside the proxy, because the registry's
            // dispatchRegisteredReceivers walks the cached proxies and calls it directly.
            activityManagerTransport = if (descriptor == "android.app.IActivityManager") {
                ArboxActivityManagerTransport(
                    context.applicationContext,
                    key.packageName,
                    0,
                    key.activityLaunchTemplate,
                    key.windowPolicyBinder,
                    descriptor,
                    transactionCounter
                )
            } else null
        }

        /**
         * Locked read so a count taken during another thread's increment is never torn or stale.
         */
        @Synchronized
        fun transactionCount(): Int = transactionCount

        /**
         * Counts one handled call and returns the new total. If this thread has a canonical code
         * and ArboxBinderTransactionCodes maps it to a non-empty method name M, the route
         * serviceName#M is bumped as well, e.g. package#M from 4 to 5. Transports reach it through
         * the counter adapters; onTransact calls it directly for calls it answers itself.
         */
        @Synchronized
        private fun incrementTransaction(): Int {
            transactionCount++
            val canonicalCode = currentCanonicalCode.get()
            if (canonicalCode != null) {
                val methodName = ArboxBinderTransactionCodes.methodName(descriptor, canonicalCode)
                if (!methodName.isNullOrEmpty()) {
                    val route = "${key.serviceName}#$methodName"
                    routeHits[route] = (routeHits[route] ?: 0) + 1
                }
            }
            return transactionCount
        }

        /**
         * Joins route:count pairs with '|' in HashMap order; an empty table gives an empty string,
         * which describeProxyTransactions then leaves out.
         */
        @Synchronized
        fun routeHitInventory(): String {
            val result = StringBuilder()
            for ((route, count) in routeHits) {
                if (result.isNotEmpty()) result.append('|')
                result.append(route).append(':').append(count)
            }
            return result.toString()
        }

        /**
         * Dispatches one incoming call, and the order matters. The interface query and diagnostic
         * code come first, then the cases that must see the raw code. After that the code is
         * canonicalized and the inline answers and per-service transports are tried. Binder's
         * default handling, the platform-code fallbacks and forwarding come last. Many handlers
         * need a reply parcel, so a oneway call with a null reply skips them.
         */
        override fun onTransact(
            code: Int,
            data: Parcel,
            reply: Parcel?,
            flags: Int
        ): Boolean {
            // Binder threads are reused, so a value left by an earlier call on this thread is
            // cleared first. Otherwise, counts taken before the code is set below would be
            // credited to the previous call's method.
            currentCanonicalCode.remove()
            // Answered directly with the descriptor and not counted.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply?.writeString(descriptor)
                return true
            }
            // Diagnostic transaction reporting the proxy id and its transaction count.
            if (code == 10661889) {
                // enforceInterface throws SecurityException if the caller's interface token
                // differs. The reply holds the no-exception header, the proxy id and the count
                // including this call, e.g. 3 when two calls were counted before.
                data.enforceInterface(descriptor)
                val count = incrementTransaction()
                if (reply != null) {
                    reply.writeNoException()
                    reply.writeString(proxyId)
                    reply.writeInt(count)
                }
                return true
            }
            // Every IStatsManagerService call is answered with the platform's permission error.
            if (descriptor == "android.os.IStatsManagerService" &&
                CONTROL_TRANSACTION_MIN <= code &&
                code <= CONTROL_TRANSACTION_MAX
            ) {
                data.enforceInterface(descriptor)
                incrementTransaction()
                reply?.writeException(
                    SecurityException("Requires DUMP and PACKAGE_USAGE_STATS permissions")
                )
                return true
            }
            // Platform codes without a declared route go straight to the package manager transport.
            if (packageManagerTransport != null &&
                reply != null &&
                CONTROL_TRANSACTION_MIN <= code &&
                code <= CONTROL_TRANSACTION_MAX &&
                ArboxBinderTransactionCodes.canonicalizeDeclaredRoute(descriptor, code) == 0
            ) {
                incrementTransaction()
                return packageManagerTransport.onPlatformTransaction(code, data, reply)
            }
            // Once a reply parcel exists, credential and domain-verification proxies hand every
            // remaining call to their transport and return its result even when it is false. They
            // therefore never reach Binder's default handling or forwarding, and counting is left
            // to the transport.
            if (credentialTransport != null && reply != null) {
                return credentialTransport.onTransact(code, data, reply)
            }
            if (domainVerificationTransport != null && reply != null) {
                return domainVerificationTransport.onTransact(code, data, reply)
            }
            // Unlike the two branches above, a false result here lets the call go on down the
            // chain.
            if (activityClientControllerTransport != null &&
                activityClientControllerTransport.onTransact(code, data, reply, flags)
            ) {
                return true
            }
            // Computed once and published to this thread, so counter callbacks from transports
            // record route hits under this code.
            val canonicalCode = ArboxBinderTransactionCodes.canonicalizeDeclaredRoute(descriptor, code)
            currentCanonicalCode.set(canonicalCode)

            // Slice permission calls are answered inside the sandbox.
            if (descriptor == "android.app.slice.ISliceManager" &&
                reply != null &&
                handleSlice(canonicalCode, data, reply)
            ) {
                return true
            }

            // The route canonicalized to 10001 takes no arguments; it is counted and answered with
            // an empty ComponentName list.
            if (descriptor == "com.android.internal.telecom.ITelecomService" &&
                canonicalCode == 10001 && reply != null
            ) {
                data.enforceInterface(descriptor)
                ArboxParcelCompat.enforceNoDataAvail(data)
                incrementTransaction()
                reply.writeNoException()
                reply.writeTypedList(emptyList<ComponentName>())
                return true
            }

            // Backup calls are decoded and answered with empty results.
            if (descriptor == "android.app.backup.IBackupManager" &&
                canonicalCode in setOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12) &&
                reply != null
            ) {
                data.enforceInterface(descriptor)
                // Argument layout by canonical code: 1, 3, 5, 6, 10 and 11 carry one int; 8
                // carries an int and then a string; 7 carries only a string; 2, 4, 9 and 12 carry
                // nothing. enforceNoDataAvail then requires that the parcel is fully consumed.
                if (canonicalCode != 2 && canonicalCode != 4 && canonicalCode != 9 &&
                    canonicalCode != 12 && canonicalCode != 7
                ) data.readInt()
                if (canonicalCode == 7 || canonicalCode == 8) data.readString()
                ArboxParcelCompat.enforceNoDataAvail(data)
                incrementTransaction()
                reply.writeNoException()
                // Typed empty answers: 4 and 5 get a null string, 6 the int 0, 7 and 8 the long 0,
                // 9, 10 and 12 an empty string array, 11 an empty ComponentName array, and 1, 2
                // and 3 the boolean false.
                when (canonicalCode) {
                    4, 5 -> reply.writeString(null)
                    6 -> reply.writeInt(0)
                    7, 8 -> reply.writeLong(0)
                    9, 10, 12 -> reply.writeStringArray(emptyArray())
                    11 -> reply.writeTypedArray(emptyArray<ComponentName>(), 0)
                    else -> reply.writeBoolean(false)
                }
                return true
            }

            // The recoverable keystore is unavailable; answer with a service-specific error.
            if (descriptor == "com.android.internal.widget.ILockSettings" &&
                canonicalCode == 1 && reply != null
            ) {
                data.enforceInterface(descriptor)
                // The single byte-array argument is read only so the parcel is fully consumed; its
                // content is ignored before the service-specific error is written.
                data.createByteArray()
                ArboxParcelCompat.enforceNoDataAvail(data)
                incrementTransaction()
                ArboxParcelCompat.writeServiceException(
                    reply,
                    RECOVERY_SERVICE_INTERNAL_ERROR,
                    "Recoverable keystore is unavailable in the sandbox"
                )
                return true
            }
            // There is no reply check here: the call is counted first, and setEnabled's result for
            // user 0 ends dispatch either way.
            if (descriptor == "android.app.appfunctions.IAppFunctionManager" &&
                ArboxBinderTransactionCodes.canonicalizeDeclaredRoute(descriptor, code) == 1
            ) {
                incrementTransaction()
                return ArboxAppFunctionTransport.setEnabled(data, reply, key.packageName, 0)
            }
            // Counted before delegating; isEnabled answers for user 0, and its result is returned
            // unchanged.
            if (descriptor == "android.app.supervision.ISupervisionManager" &&
                ArboxBinderTransactionCodes.canonicalizeDeclaredRoute(descriptor, code) == 1 &&
                reply != null
            ) {
                incrementTransaction()
                return ArboxSupervisionTransport.isEnabled(data, reply, 0)
            }
            // Subscription queries report no subscriptions and invalid ids.
            if (descriptor == "com.android.internal.telephony.ISub" && reply != null) {
                // Codes not listed fall out of the when and go on down the chain. Code 1 takes a
                // boolean and returns an empty id array. Codes 2, 5, 6, 7 and 8 take no argument,
                // and 3 and 4 take one int; all of them answer -1.
                when (canonicalCode) {
                    1 -> {
                        data.enforceInterface(descriptor)
                        data.readBoolean()
                        ArboxParcelCompat.enforceNoDataAvail(data)
                        incrementTransaction()
                        reply.writeNoException()
                        reply.writeIntArray(intArrayOf())
                        return true
                    }
                    2, 5, 6, 7, 8 -> {
                        data.enforceInterface(descriptor)
                        ArboxParcelCompat.enforceNoDataAvail(data)
                        incrementTransaction()
                        reply.writeNoException()
                        reply.writeInt(-1)
                        return true
                    }
                    3, 4 -> {
                        data.enforceInterface(descriptor)
                        data.readInt()
                        ArboxParcelCompat.enforceNoDataAvail(data)
                        incrementTransaction()
                        reply.writeNoException()
                        reply.writeInt(-1)
                        return true
                    }
                    // The optional trailing arguments are read only when present.
                    9 -> {
                        data.enforceInterface(descriptor)
                        data.readString()
                        if (data.dataAvail() > 0) data.readString()
                        // Parcel writes a boolean as a 4-byte int, so exactly four remaining bytes
                        // means the optional trailing boolean is present.
                        if (data.dataAvail() == 4) data.readBoolean()
                        ArboxParcelCompat.enforceNoDataAvail(data)
                        incrementTransaction()
                        reply.writeNoException()
                        reply.writeTypedList(emptyList<SubscriptionInfo>())
                        return true
                    }
                }
            }
            // Counted before delegating, with no reply check; querySupport decides both the reply
            // and the return value.
            if (descriptor == "android.net.ITetheringConnector" && canonicalCode == 1) {
                incrementTransaction()
                return ArboxTetheringTransport.querySupport(data, reply, key.packageName)
            }

            // Safety center is reported as disabled.
            if (descriptor == "android.safetycenter.ISafetyCenterManager" &&
                ArboxBinderTransactionCodes.canonicalizeDeclaredRoute(descriptor, code) == 1 &&
                reply != null
            ) {
                data.enforceInterface(descriptor)
                ArboxParcelCompat.enforceNoDataAvail(data)
                incrementTransaction()
                reply.writeNoException()
                reply.writeBoolean(false)
                return true
            }
            // From here on, each per-service transport gets the canonical code and can decline by
            // returning false, which lets the next one try. Most are skipped when reply is null;
            // the sensitive-content, audio, accessibility, autofill and activity-manager
            // transports are not.
            if (keystoreTransport != null && reply != null && keystoreTransport.onTransact(canonicalCode, data, reply, flags)) {
                return true
            }
            if (sensitiveContentTransport != null &&
                sensitiveContentTransport.onTransact(canonicalCode, data)
            ) return true
            if (sensorPrivacyTransport != null && reply != null &&
                sensorPrivacyTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (storageStatsTransport != null && reply != null &&
                storageStatsTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (usageStatsTransport != null && reply != null &&
                usageStatsTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (shortcutTransport != null && reply != null &&
                shortcutTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (powerManagerTransport != null && reply != null &&
                powerManagerTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (devicePolicyTransport != null && reply != null &&
                devicePolicyTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (contextHubTransport != null && reply != null &&
                contextHubTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (restrictionsTransport != null && reply != null &&
                restrictionsTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (appWidgetTransport != null && reply != null &&
                appWidgetTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (fingerprintTransport != null && reply != null &&
                fingerprintTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (mediaSessionTransport != null && reply != null &&
                mediaSessionTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (mediaRouterTransport != null && reply != null &&
                mediaRouterTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (telephonyRegistryTransport != null && reply != null &&
                telephonyRegistryTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (telephonyTransport != null && reply != null &&
                telephonyTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (phoneSubInfoTransport != null && reply != null &&
                phoneSubInfoTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (audioTransport != null &&
                audioTransport.onTransact(
                    ArboxBinderTransactionCodes.canonicalizeDeclaredRoute(descriptor, code),
                    data, reply, flags
                )
            ) return true
            if (cameraTransport != null && reply != null &&
                cameraTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (bluetoothTransport != null && reply != null &&
                bluetoothTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (reply != null &&
                bluetoothManagerTransport != null &&
                bluetoothManagerTransport.onTransact(canonicalCode, data, reply, flags)
            ) return true
            if (clipboardTransport != null && reply != null &&
                clipboardTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (accessibilityTransport != null &&
                accessibilityTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (autofillTransport != null &&
                autofillTransport.onTransact(canonicalCode, data)
            ) {
                return true
            }
            if (inputManagerTransport != null && reply != null &&
                inputManagerTransport.onTransact(canonicalCode, data, reply, flags)
            ) {
                return true
            }
            if (networkManagementTransport != null && reply != null &&
                networkManagementTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (networkStatsTransport != null && reply != null &&
                networkStatsTransport.onTransact(canonicalCode, data, reply, flags)
            ) {
                return true
            }
            if (jobSchedulerTransport != null && reply != null &&
                jobSchedulerTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (launcherAppsTransport != null && reply != null &&
                launcherAppsTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (vpnManagerTransport != null && reply != null &&
                vpnManagerTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (connectivityTransport != null && reply != null &&
                connectivityTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (wifiTransport != null && reply != null &&
                wifiTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (usbManagerTransport != null && reply != null &&
                usbManagerTransport.onTransact(canonicalCode, data, reply, flags)
            ) {
                return true
            }
            if (locationTransport != null && reply != null &&
                locationTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (accountTransport != null && reply != null &&
                accountTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (contentTransport != null && reply != null &&
                contentTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (uriGrantsTransport != null && reply != null &&
                uriGrantsTransport.onTransact(canonicalCode, data, reply, flags)
            ) {
                return true
            }
            if (activityTaskTransport != null && reply != null &&
                activityTaskTransport.onTransact(canonicalCode, data, reply, flags)
            ) {
                return true
            }
            if (windowManagerTransport != null && reply != null &&
                windowManagerTransport.onTransact(canonicalCode, data, reply, flags)
            ) {
                return true
            }
            // The display-manager transport is the only one here that receives both the raw and
            // the canonical code.
            if (displayManagerTransport != null && reply != null &&
                displayManagerTransport.onTransact(code, canonicalCode, data, reply, flags)
            ) {
                return true
            }
            if (activityManagerTransport != null &&
                activityManagerTransport.onTransact(canonicalCode, data, reply, flags)
            ) {
                return true
            }
            if (packageManagerTransport != null && reply != null &&
                packageManagerTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (appOpsTransport != null && reply != null &&
                appOpsTransport.onTransact(canonicalCode, data, reply, flags)
            ) {
                return true
            }
            if (roleManagerTransport != null && reply != null &&
                roleManagerTransport.onTransact(canonicalCode, data, reply, flags)
            ) {
                return true
            }
            if (crossProfileAppsTransport != null && reply != null &&
                crossProfileAppsTransport.onTransact(canonicalCode, data, reply, flags)
            ) {
                return true
            }
            if (smtOpsTransport != null && reply != null &&
                smtOpsTransport.onTransact(canonicalCode, data, reply, flags)
            ) {
                return true
            }
            // The notification transport was created without a counter, so this proxy counts its
            // handled calls here, after it returns true.
            if (notificationTransport != null && reply != null &&
                notificationTransport.onTransact(canonicalCode, data, reply)
            ) {
                incrementTransaction()
                return true
            }
            if (permissionManagerTransport != null && reply != null &&
                permissionManagerTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (alarmManagerTransport != null && reply != null &&
                alarmManagerTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (searchManagerTransport != null && reply != null &&
                searchManagerTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (deviceIdentifiersTransport != null && reply != null &&
                deviceIdentifiersTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (persistentDataBlockTransport != null && reply != null &&
                persistentDataBlockTransport.onTransact(canonicalCode, data, reply)
            ) {
                return true
            }
            if (userManagerTransport != null && reply != null &&
                userManagerTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (storageManagerTransport != null && reply != null &&
                storageManagerTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (localeManagerTransport != null && reply != null &&
                localeManagerTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (vibratorManagerTransport != null && reply != null &&
                vibratorManagerTransport.onTransact(canonicalCode, data, reply)
            ) return true
            if (graphicsStatsTransport != null && reply != null &&
                graphicsStatsTransport.onTransact(canonicalCode, data, reply, flags)
            ) {
                return true
            }
            // Binder's built-in handling, given the canonical code; it returns false for ordinary
            // call codes, so those go on to the fallbacks.
            if (super.onTransact(canonicalCode, data, reply, flags)) {
                return true
            }
            // For package-manager proxies with a reply this step is final: the raw code goes to
            // onPlatformTransaction and its result is returned, so these proxies never forward.
            // Unlike the earlier platform branch, nothing is counted here.
            if (packageManagerTransport != null && reply != null) {
                return packageManagerTransport.onPlatformTransaction(code, data, reply)
            }
            // The Bluetooth and Wi-Fi platform fallbacks get the raw code; the two Bluetooth ones
            // also accept a null reply.
            if (bluetoothManagerTransport != null &&
                bluetoothManagerTransport.onPlatformTransaction(code, data, reply, flags)
            ) {
                return true
            }
            if (bluetoothTransport != null &&
                bluetoothTransport.onPlatformTransaction(code, data, reply, flags)
            ) {
                return true
            }
            if (wifiTransport != null && reply != null &&
                wifiTransport.onPlatformTransaction(code, data, reply, flags)
            ) {
                return true
            }
            // Last resort: the raw incoming code goes to the real service. If nothing forwarded
            // it, the call is logged and false is returned, which the caller's transact sees.
            val forwarded = forwardToRealService(code, canonicalCode, data, reply, flags)
            if (!forwarded) {
                logUnhandledTransaction(code, canonicalCode, flags)
            }
            return forwarded
        }

        /**
         * Answers ISliceManager codes 3 and 5 (queries) and 6 and 7 (permission requests). Any
         * other code returns false before data is read, leaving the parcel untouched for later
         * handlers. A permission request must name an authority and a content: Uri, or
         * IllegalArgumentException is thrown. Codes 6 and 7 get only the no-exception header, 3
         * gets false, and 5 an empty Uri array.
         */
        private fun handleSlice(code: Int, data: Parcel, reply: Parcel): Boolean {
            val permissionRequest = code == 6 || code == 7
            if (code != 3 && code != 5 && !permissionRequest) return false
            data.enforceInterface(descriptor)
            val callingPkg = data.readString()
            if (permissionRequest) {
                val authority = data.readString()
                val uri = data.readTypedObject(Uri.CREATOR)
                if (authority.isNullOrEmpty() || uri?.scheme != "content") {
                    throw IllegalArgumentException("Invalid slice permission request")
                }
            }
            ArboxParcelCompat.enforceNoDataAvail(data)
            // Counted before the package check, so rejected calls are counted too.
            incrementTransaction()
            // Only the caller's own package may manage its slices.
            if (callingPkg != key.packageName) {
                reply.writeException(
                    SecurityException("Cannot manage slices for another package")
                )
                return true
            }
            reply.writeNoException()
            when (code) {
                3 -> reply.writeBoolean(false)
                5 -> reply.writeTypedArray(emptyArray<Uri>(), 0)
            }
            // Kept permission requests are logged only when the debug property holds something
            // other than 0; an unset property reads as 0.
            if (permissionRequest && "0" != SystemPropertiesCompat.get("debug.arctrl.arbox_binder", "0")) {
                Log.d("ArboxSlice", "Kept slice permission request inside sandbox: caller=$callingPkg code=$code")
            }
            return true
        }

        /**
         * Warns with the descriptor, service, package, process, both codes, the flags in hex and
         * the thread identity. The oneway bit is FLAG_ONEWAY, so flags 1 prints flags=0x1
         * oneway=true.
         */
        private fun logUnhandledTransaction(
            incomingCode: Int,
            canonicalCode: Int,
            flags: Int
        ) {
            Log.w(
                TAG_UNHANDLED,
                "descriptor=$descriptor service=${key.serviceName} " +
                    "package=${key.packageName} process=${key.processName} " +
                    "incomingCode=$incomingCode canonicalCode=$canonicalCode " +
                    "flags=0x${Integer.toHexString(flags)} oneway=${(flags and IBinder.FLAG_ONEWAY) != 0} " +
                    "pid=${android.os.Process.myPid()} tid=${android.os.Process.myTid()} " +
                    "thread=${Thread.currentThread().name}"
            )
        }

        /**
         * Forwards the raw incoming code, not the canonical one. It returns false when this proxy
         * has no forwarder, which happens only for IActivityClientController.
         */
        private fun forwardToRealService(
            incomingCode: Int,
            canonicalCode: Int,
            data: Parcel,
            reply: Parcel?,
            flags: Int
        ): Boolean {
            val forwarder = fallbackForwarder ?: return false
            return forwarder.transactPlatformCode(incomingCode, data, reply, flags)
        }

        /**
         * Bounds of the user-defined transaction range, 1 through 0x00ffffff; codes outside it,
         * such as INTERFACE_TRANSACTION, are framework codes.
         */
        private companion object {
            private const val CONTROL_TRANSACTION_MIN =
                android.os.IBinder.FIRST_CALL_TRANSACTION
            private const val CONTROL_TRANSACTION_MAX =
                android.os.IBinder.LAST_CALL_TRANSACTION
        }
    }
}
