/*
 * Asks the bootstrap provider, through ArboxBinderBootstrapClient, for a proxy binder for each of
 * a fixed set of framework services, then checks the descriptor, registers the proxy, keeps it in
 * a process-wide map and plants it in the framework service caches and per-manager installers.
 * installAll drives one whole run in a fixed order with SDK gates. Each step yields a
 * newline-separated key=value report whose first line is the success flag, and logProxyInstall
 * only logs reports that do not start with success=true. The held map is the shared state:
 * repairFrameworkServiceCaches, installGuestPackageService and withGuestPackageManager read
 * proxies from it, so they only act after a successful install of the matching service. Most
 * failures become reports rather than exceptions.
 */
package top.drararen.blackbox.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.ServiceManager

import black.android.app.ActivityThreadStatic

import java.util.HashMap

import kotlin.jvm.JvmStatic

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.ArctrlSandboxMirrorProjection
import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.proxy.ProxyManifest
import top.drararen.blackbox.utils.Slog
import top.drararen.blackbox.utils.compat.BundleCompat
import top.drararen.blackreflection.BlackReflection

/**
 * Installs framework service proxies inside guest processes and keeps the
 * returned proxy binders alive.
 */
object ArboxBinderProxyInstaller {
    /**
     * Log tag shared by every Slog call in this object, including the per-service install reports.
     */
    private const val TAG = "ArboxBinderTransport"
    /**
     * Proxies that passed the descriptor check and registration, keyed by proxyBinderKey. Holding
     * them here keeps a strong reference for the life of the process, since nothing in this object
     * removes entries. A second install of the same service and descriptor replaces the entry, so
     * the size counts distinct pairs. holdProxyBinder and heldProxyBinder access it under the
     * object's lock.
     */
    private val HELD_PROXY_BINDERS = HashMap<String?, IBinder?>()
    /**
     * Flattens a multi-line report into one log line by turning each newline into a semicolon, and
     * turns null into an empty string. Example: "success=false\nstage=request" is logged as
     * "success=false;stage=request".
     */
    private fun inline(value: String?): String {
        return value?.replace('\n', ';') ?: ""
    }

    /**
     * Stores the proxy under its service/descriptor key and returns the map size afterwards, which
     * install reports show as heldProxyCount. Holding package and then window gives 1 and then 2;
     * holding package again still gives 2.
     */
    @Synchronized
    private fun holdProxyBinder(
        serviceName: String?,
        descriptor: String?,
        proxy: IBinder?
    ): Int {
        HELD_PROXY_BINDERS[proxyBinderKey(serviceName, descriptor)] = proxy
        return HELD_PROXY_BINDERS.size
    }

    /**
     * Returns the proxy held for the exact pair used at install time. It returns null when that
     * service never installed successfully or the descriptor differs.
     */
    @Synchronized
    private fun heldProxyBinder(serviceName: String?, descriptor: String?): IBinder? {
        return HELD_PROXY_BINDERS.get(proxyBinderKey(serviceName, descriptor))
    }

    /**
     * A null part becomes the literal text "null" through the string template, so (null, null)
     * maps to "null\nnull".
     */
    private fun proxyBinderKey(serviceName: String?, descriptor: String?): String {
        return "$serviceName\n$descriptor"
    }

    /**
     * Stays silent for any report beginning with success=true, so only failed or unexpected
     * reports reach the log. A null report is logged as the stage name followed by an empty
     * message.
     */
    private fun logProxyInstall(stage: String?, report: String?) {
        if (report != null && report.startsWith("success=true")) {
            return
        }
        Slog.w(TAG, stage + ": " + inline(report))
    }

    /**
     * Reads the camera replacement flag for this context from ArboxCameraReplacementConfig and
     * forwards it to the two-argument form.
     */
    @JvmStatic
    fun installAll(context: Context) {
        installAll(context, ArboxCameraReplacementConfig.isEnabled(context))
    }

    /**
     * Runs the full installation as the block passed to ArboxBinderBootstrapClient.withClient. The
     * requestProxy call made by each service install happens inside that block.
     */
    @JvmStatic
    fun installAll(context: Context, cameraReplacementEnabled: Boolean) {
        ArboxBinderBootstrapClient.withClient(context) {
            installAllWithProvider(context, cameraReplacementEnabled)
        }
    }

    /**
     * Installs proxies one service at a time in a fixed order. Each step is independent: a failed
     * report for one service is only logged, and the run goes on to the next. SDK level gates some
     * services: keystore2 and domain verification need 31, credential 34, statsmanager and
     * tethering 30, safety center 33, and app functions and supervision 36.
     */
    private fun installAllWithProvider(context: Context?, cameraReplacementEnabled: Boolean) {
        if (Build.VERSION.SDK_INT >= 31) {
            logProxyInstall(
                "installKeystore2Proxy",
                installServiceProxy(
                    context,
                    "android.system.keystore2.IKeystoreService/default",
                    "android.system.keystore2.IKeystoreService"
                )
            )
        }
        logProxyInstall("installActivityTaskProxy", installActivityTaskProxy(context))
        if (Build.VERSION.SDK_INT >= 31) {
            logProxyInstall(
                "installDomainVerificationProxy",
                installServiceProxy(
                    context,
                    "domain_verification",
                    "android.content.pm.verify.domain.IDomainVerificationManager"
                )
            )
        }
        if (Build.VERSION.SDK_INT >= 34) {
            logProxyInstall(
                "installCredentialManagerProxy",
                installServiceProxy(
                    context,
                    "credential",
                    "android.credentials.ICredentialManager"
                )
            )
        }
        // The activity client controller goes through its own installer instead of
        // installServiceProxy, but its report still follows the same success= format, so
        // logProxyInstall treats it alike.
        logProxyInstall(
            "installActivityClientControllerProxy",
            installActivityClientControllerProxy(context)
        )
        logProxyInstall("installWindowProxy", installWindowProxy(context))
        logProxyInstall("installDisplayProxy", installDisplayProxy(context))
        // Installed after the window and display proxies. On success, installServiceProxy also
        // hands the originally looked-up activity binder and the proxy to
        // ArboxActivityManagerInstaller.
        logProxyInstall("installActivityProxy", installActivityProxy(context))

        // Disable PermissionManager's process-local permission caches when the
        // hidden helpers exist.
        try {
            // A missing PermissionManager class skips this whole block, and a missing helper
            // method or cache field is ignored. Other reflective failures of the cache step are
            // logged; those of the helper methods are not caught here and end the whole
            // installation run. The block runs before the package and permission
            // proxies are installed.
            val permissionManager = Class.forName("android.permission.PermissionManager")
            for (methodName in arrayOf("disablePermissionCache", "disablePackageNamePermissionCache")) {
                try {
                    permissionManager.getDeclaredMethod(methodName).invoke(null)
                } catch (_: NoSuchMethodException) {
                }
            }
            try {
                val field = permissionManager.getDeclaredField("sPermissionRequestStateCache")
                field.setAccessible(true)
                val cache = field.get(null)
                // disableLocal is looked up on the cache object's runtime class, and a null cache
                // skips the call. A missing disableLocal raises NoSuchMethodException, which is
                // logged rather than ignored.
                cache?.javaClass?.getMethod("disableLocal")?.invoke(cache)
            } catch (_: NoSuchFieldException) {
            } catch (error: ReflectiveOperationException) {
                Slog.w(TAG, "Unable to disable the local permission request cache", error)
            }
        } catch (_: ClassNotFoundException) {
        }
        // Runs after the PermissionManager cache block above. Besides requesting the proxy, it
        // clears ApplicationPackageManager state first and, on success, repoints ActivityThread's
        // static package service.
        logProxyInstall("installPackageManagerProxy", installPackageManagerProxy(context))
        logProxyInstall("installAppOpsProxy", installAppOpsProxy(context))
        logProxyInstall("installRoleManagerProxy", installRoleManagerProxy(context))
        logProxyInstall("installCrossProfileAppsProxy", installCrossProfileAppsProxy(context))
        logProxyInstall("installSmtOpsProxy", installSmtOpsProxy(context))
        logProxyInstall("installNotificationProxy", installNotificationProxy(context))
        logProxyInstall("installPermissionManagerProxy", installPermissionManagerProxy(context))
        logProxyInstall("installAlarmManagerProxy", installAlarmManagerProxy(context))
        logProxyInstall("installSearchManagerProxy", installSearchManagerProxy(context))
        logProxyInstall("installDeviceIdentifiersProxy", installDeviceIdentifiersProxy(context))
        logProxyInstall("installPersistentDataBlockProxy", installPersistentDataBlockProxy(context))
        logProxyInstall("installUserManagerProxy", installUserManagerProxy(context))
        if (Build.VERSION.SDK_INT >= 30) {
            logProxyInstall(
                "installStatsManagerProxy",
                installServiceProxy(context, "statsmanager", "android.os.IStatsManagerService")
            )
        }
        logProxyInstall(
            "installBackupProxy",
            installServiceProxy(context, "backup", "android.app.backup.IBackupManager")
        )
        logProxyInstall(
            "installLockSettingsProxy",
            installServiceProxy(context, "lock_settings", "com.android.internal.widget.ILockSettings")
        )
        if (Build.VERSION.SDK_INT >= 36) {
            logProxyInstall(
                "installAppFunctionProxy",
                installServiceProxy(
                    context,
                    "app_function",
                    "android.app.appfunctions.IAppFunctionManager"
                )
            )
            logProxyInstall(
                "installSupervisionProxy",
                installServiceProxy(
                    context,
                    "supervision",
                    "android.app.supervision.ISupervisionManager"
                )
            )
        }
        logProxyInstall(
            "installSubscriptionProxy",
            installServiceProxy(context, "isub", "com.android.internal.telephony.ISub")
        )
        if (Build.VERSION.SDK_INT >= 30) {
            // Tethering is route-only: installIntoFrameworkCache is false, so the proxy is
            // registered and held but is neither placed in the framework service cache nor handed
            // to a per-manager installer.
            logProxyInstall(
                "installTetheringProxy",
                installServiceProxy(
                    context,
                    "tethering",
                    "android.net.ITetheringConnector",
                    null,
                    null,
                    null,
                    false
                )
            )
        }
        if (Build.VERSION.SDK_INT >= 33) {
            logProxyInstall(
                "installSafetyCenterProxy",
                installServiceProxy(
                    context,
                    "safety_center",
                    "android.safetycenter.ISafetyCenterManager"
                )
            )
        }
        logProxyInstall("installStorageManagerProxy", installStorageManagerProxy(context))
        logProxyInstall("installLocaleManagerProxy", installLocaleManagerProxy(context))
        logProxyInstall("installVibratorManagerProxy", installVibratorManagerProxy(context))
        logProxyInstall("installGraphicsStatsProxy", installGraphicsStatsProxy(context))
        logProxyInstall("installSensitiveContentProxy", installSensitiveContentProxy(context))
        logProxyInstall("installSensorPrivacyProxy", installSensorPrivacyProxy(context))
        logProxyInstall("installStorageStatsProxy", installStorageStatsProxy(context))
        logProxyInstall("installUsageStatsProxy", installUsageStatsProxy(context))
        logProxyInstall("installShortcutProxy", installShortcutProxy(context))
        logProxyInstall("installPowerManagerProxy", installPowerManagerProxy(context))
        logProxyInstall("installDevicePolicyProxy", installDevicePolicyProxy(context))
        logProxyInstall("installContextHubProxy", installContextHubProxy(context))
        logProxyInstall("installRestrictionsProxy", installRestrictionsProxy(context))
        logProxyInstall("installAppWidgetProxy", installAppWidgetProxy(context))
        logProxyInstall("installFingerprintProxy", installFingerprintProxy(context))
        logProxyInstall("installMediaSessionProxy", installMediaSessionProxy(context))
        logProxyInstall("installMediaRouterProxy", installMediaRouterProxy(context))
        logProxyInstall("installTelephonyRegistryProxy", installTelephonyRegistryProxy(context))
        logProxyInstall("installTelephonyProxy", installTelephonyProxy(context))
        logProxyInstall(
            "installTelecomProxy",
            installServiceProxy(context, "telecom", "com.android.internal.telecom.ITelecomService")
        )
        logProxyInstall("installPhoneSubInfoProxy", installPhoneSubInfoProxy(context))
        logProxyInstall("installAudioProxy", installAudioProxy(context))
        // With camera replacement on, the camera proxy is installed, and the framework adapter is
        // installed and its result logged at info level whatever the proxy report says.
        if (cameraReplacementEnabled) {
            logProxyInstall("installCameraProxy", installCameraProxy(context))
            Slog.i(
                TAG,
                "Camera framework adapter: " + ArboxCameraFrameworkAdapter.install()
            )
        } else {
            // When disabled, a synthetic report starting with success=true is passed in, so
            // logProxyInstall writes nothing. Neither the camera proxy nor the adapter is
            // installed.
            logProxyInstall(
                "installCameraProxy",
                "success=true\nserviceName=media.camera\nstage=disabled-by-config"
            )
        }
        logProxyInstall("installBluetoothProxy", installBluetoothProxy(context))
        logProxyInstall(
            "installSliceProxy",
            installServiceProxy(context, "slice", "android.app.slice.ISliceManager")
        )
        logProxyInstall("installClipboardProxy", installClipboardProxy(context))
        logProxyInstall("installAccessibilityProxy", installAccessibilityProxy(context))
        logProxyInstall("installAutofillProxy", installAutofillProxy(context))
        logProxyInstall("installInputProxy", installInputProxy(context))
        // The input method step always reports success=true, so it is never logged here, whatever
        // ArboxInputMethodServiceInstaller returns.
        logProxyInstall("installInputMethodProxy", installInputMethodProxy(context))
        logProxyInstall("installNetworkManagementProxy", installNetworkManagementProxy(context))
        logProxyInstall("installNetworkStatsProxy", installNetworkStatsProxy(context))
        logProxyInstall("installJobSchedulerProxy", installJobSchedulerProxy(context))
        logProxyInstall("installLauncherAppsProxy", installLauncherAppsProxy(context))
        logProxyInstall("installVpnManagerProxy", installVpnManagerProxy(context))
        logProxyInstall("installConnectivityProxy", installConnectivityProxy(context))
        logProxyInstall("installWifiProxy", installWifiProxy(context))
        logProxyInstall("installUsbProxy", installUsbProxy(context))
        logProxyInstall("installLocationProxy", installLocationProxy(context))
        logProxyInstall("installAccountProxy", installAccountProxy(context))
        logProxyInstall("installContentProxy", installContentProxy(context))
        logProxyInstall("installUriGrantsProxy", installUriGrantsProxy(context))
        // The count is the number of distinct service/descriptor pairs held so far, including
        // pairs held by earlier runs in this process. It counts held pairs, not services that
        // succeeded in this run.
        Slog.i(
            TAG,
            "installAllBinderProxies: success=true;heldProxyCount=" + HELD_PROXY_BINDERS.size
        )
    }

    /**
     * Shortest overload, for services that need no host component class, launch template or window
     * policy binder and go into the framework cache. Each longer overload below adds one parameter
     * with a null or true default.
     */
    private fun installServiceProxy(context: Context?, serviceName: String?, descriptor: String?): String {
        return installServiceProxy(context, serviceName, descriptor, null)
    }

    /**
     * Passes force=false to installActivityClientController. Whether any work is done is left to
     * ArboxActivityClientControllerInstaller.installIfNeeded.
     */
    @JvmStatic
    fun ensureActivityClientControllerProxyInstalled() {
        installActivityClientController(false)
    }

    /**
     * Same path as ensureActivityClientControllerProxyInstalled, but with force=true.
     */
    @JvmStatic
    fun forceInstallActivityClientControllerProxy() {
        installActivityClientController(true)
    }

    /**
     * Returns at once when the installer reports it is unavailable. Any Throwable from
     * installIfNeeded is logged with its class and message and is not rethrown, so callers never
     * see a failure.
     */
    private fun installActivityClientController(force: Boolean) {
        if (!ArboxActivityClientControllerInstaller.isAvailable()) {
            return
        }
        try {
            ArboxActivityClientControllerInstaller.installIfNeeded(force)
        } catch (error: Throwable) {
            Slog.w(
                TAG,
                "ensureActivityClientControllerProxyInstalled failed: " + error.javaClass.getSimpleName() + ": " + error.message
            )
        }
    }

    /**
     * Wraps installWithReport so that a thrown error becomes a stage=bootstrap failure report
     * instead of ending installAll.
     */
    private fun installActivityClientControllerProxy(context: Context?): String {
        try {
            return ArboxActivityClientControllerInstaller.installWithReport()
        } catch (t: Throwable) {
            var cause = t
            // Unwraps one level only. An InvocationTargetException wrapping an
            // IllegalStateException is reported as IllegalStateException, and a deeper chain is
            // not followed.
            cause.cause?.let { cause = it }
            return ("success=false\nstage=bootstrap\nmessage=" + cause.javaClass.getSimpleName()
                    + ": " + cause.message)
        }
    }

    /**
     * Adds hostComponentClass and forwards with no launch template.
     */
    private fun installServiceProxy(
        context: Context?,
        serviceName: String?,
        descriptor: String?,
        hostComponentClass: String?
    ): String {
        return installServiceProxy(
            context,
            serviceName,
            descriptor,
            hostComponentClass,
            null as Intent?
        )
    }

    /**
     * Adds the launch template and forwards with no window policy binder.
     */
    private fun installServiceProxy(
        context: Context?,
        serviceName: String?,
        descriptor: String?,
        hostComponentClass: String?,
        activityLaunchTemplate: Intent?
    ): String {
        return installServiceProxy(
            context,
            serviceName,
            descriptor,
            hostComponentClass,
            activityLaunchTemplate,
            null as IBinder?
        )
    }

    /**
     * Adds the window policy binder and forwards with installIntoFrameworkCache=true.
     */
    private fun installServiceProxy(
        context: Context?,
        serviceName: String?,
        descriptor: String?,
        hostComponentClass: String?,
        activityLaunchTemplate: Intent?,
        windowPolicyBinder: IBinder?
    ): String {
        return installServiceProxy(
            context,
            serviceName,
            descriptor,
            hostComponentClass,
            activityLaunchTemplate,
            windowPolicyBinder,
            true
        )
    }

    /**
     * Requests, validates, registers, holds and plants one service proxy, and returns a key=value
     * report. A failing step returns early and names its stage: request, descriptor, register or
     * bootstrap. Only a registered proxy is held. When installIntoFrameworkCache is false the
     * proxy is still held, but the framework cache and the per-manager installers are skipped.
     */
    private fun installServiceProxy(
        context: Context?,
        serviceName: String?,
        descriptor: String?,
        hostComponentClass: String?,
        activityLaunchTemplate: Intent?,
        windowPolicyBinder: IBinder?,
        installIntoFrameworkCache: Boolean
    ): String {
        try {
            // Request bundle for ArboxBinderBootstrapClient.requestProxy. It carries the caller's
            // package, user id and process name, the target service and descriptor, and the
            // optional host component, launch template and window policy binder. putString and
            // putParcelable store null values as entries too.
            val params = Bundle()
            params.putString("packageName", BActivityThread.getAppPackageName())
            params.putInt("userId", BActivityThread.getUserId())
            params.putString("serviceName", serviceName)
            params.putString("descriptor", descriptor)
            params.putString("hostComponentClass", hostComponentClass)
            params.putString("processName", BActivityThread.getAppProcessName())
            params.putParcelable("activityLaunchTemplate", activityLaunchTemplate)
            BundleCompat.putBinder(params, "windowPolicyBinder", windowPolicyBinder)

            // The binder ServiceManager returns now is remembered in ArboxOriginalServiceRegistry
            // before the proxy is requested or placed in any cache. For the activity service, this
            // same binder is later passed to ArboxActivityManagerInstaller.
            val originalService = ServiceManager.getService(serviceName)
            ArboxOriginalServiceRegistry.remember(serviceName, originalService)
            val result: Bundle? = ArboxBinderBootstrapClient.requestProxy(params)
            // A null result and an explicit success=false are both request-stage failures. The
            // provider's message is used when one was sent; otherwise the report says "request
            // failed".
            if (result == null) {
                return "success=false\nserviceName=" + serviceName + "\nstage=request\nmessage=null result"
            }
            if (!result.getBoolean("success")) {
                return ("success=false\nserviceName=" + serviceName + "\nstage=request\nmessage="
                        + result.getString("message", "request failed"))
            }

            // A successful result without a binder under "binder" is still treated as a request
            // failure.
            val proxy = BundleCompat.getBinder(result, "binder")
                ?: return "success=false\nserviceName=" + serviceName + "\nstage=request\nmessage=proxy missing"

            // The proxy must report exactly the descriptor that was asked for. For the non-null
            // descriptors passed here, any other answer, including null, fails at the descriptor
            // stage before anything is registered or held. A RemoteException from this call falls
            // to the catch below as a bootstrap failure.
            val actualDescriptor = proxy.getInterfaceDescriptor()
            if (descriptor != actualDescriptor) {
                return ("success=false\nserviceName=" + serviceName
                        + "\nstage=descriptor\nmessage=unexpected descriptor: " + actualDescriptor)
            }

            // The registration report becomes the head of the final report. Only a report starting
            // with success=true lets the proxy be held, so a transact that returns false yields
            // success=false and the proxy is dropped.
            val registerReport = registerProxyHandle(proxy, result, serviceName, descriptor)
            if (!registerReport.startsWith("success=true")) {
                return registerReport
            }
            // The proxy is held before the cache step. If the cache or per-manager steps below
            // throw, the catch reports a bootstrap failure, but the entry stays in the map.
            val heldProxyCount = holdProxyBinder(serviceName, descriptor, proxy)
            val cacheReport = if (installIntoFrameworkCache) {
                ArboxFrameworkServiceCache.install(serviceName, proxy)
            } else {
                "skipped-route-only"
            }
            // Picks at most one per-manager installer by exact service name, and names not listed
            // add no line. Route-only installs skip all of these and add
            // frameworkCache=skipped-route-only instead, even for names such as "input" that have
            // no installer.
            val activityManagerReport = if (!installIntoFrameworkCache) {
                "\nframeworkCache=skipped-route-only"
            } else if (serviceName == "activity") {
                "\nframeworkActivityManager=" +
                    ArboxActivityManagerInstaller.installAfterBindApplication(originalService, proxy)
            } else if (serviceName == "appops") {
                "\nframeworkAppOps=" + ArboxAppOpsInstaller.installAfterBindApplication(context, proxy)
            } else if (serviceName == "role") {
                "\nframeworkRole=" + ArboxRoleManagerInstaller.installAfterBindApplication(context, proxy)
            } else if (serviceName == "smtops") {
                "\nframeworkSmtOps=" + ArboxSmtOpsInstaller.installAfterBindApplication(proxy)
            } else if (serviceName == "notification") {
                "\nframeworkNotification=" +
                    ArboxNotificationManagerInstaller.installAfterBindApplication(context, proxy)
            } else if (serviceName == "user") {
                "\nframeworkUser=" + ArboxUserManagerInstaller.installAfterBindApplication(context, proxy)
            } else if (serviceName == "connectivity") {
                "\nframeworkConnectivity=" +
                    ArboxConnectivityManagerInstaller.installAfterBindApplication(context, proxy)
            } else if (serviceName == "wifi") {
                "\nframeworkWifi=" + ArboxWifiManagerInstaller.installAfterBindApplication(context, proxy)
            } else if (serviceName == "usb") {
                "\nframeworkUsb=" + ArboxUsbManagerInstaller.installAfterBindApplication(context, proxy)
            } else if (serviceName == "media_router") {
                "\nframeworkMediaRouter=" + ArboxMediaRouterInstaller.installAfterBindApplication(proxy)
            } else if (serviceName == "display") {
                "\nframeworkDisplay=" + ArboxDisplayManagerInstaller.installAfterBindApplication(proxy)
            } else {
                ""
            }
            // A successful package install returns the register lines, then heldProxyCount=N and
            // serviceManagerCache=<cache report>. It has no per-manager line, because "package" is
            // not in the list above.
            return (registerReport + "\nheldProxyCount=" + heldProxyCount
                    + "\nserviceManagerCache=" + cacheReport + activityManagerReport)
        } catch (t: Throwable) {
            // Any Throwable from the steps above, including those from the per-manager installers,
            // becomes a bootstrap-stage failure. The report names the direct cause when there is
            // one.
            var cause = t
            cause.cause?.let { cause = it }
            return ("success=false\nserviceName=" + serviceName + "\nstage=bootstrap\nmessage="
                    + cause.javaClass.getSimpleName() + ": " + cause.message)
        }
    }

    /**
     * The activity, activity task, window and display installs each pass a freshly created
     * ArboxWindowPolicyBinder, so every request carries its own instance.
     */
    private fun installActivityProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "activity",
            "android.app.IActivityManager",
            null as String?,
            null as Intent?,
            ArboxWindowPolicyBinder()
        )
    }

    private fun installActivityTaskProxy(context: Context?): String {
        // Template intent sent with the activity task request. Its component pairs this process's
        // package (or an empty string when that is null) with the class name ArboxLaunchTemplate,
        // and it carries FLAG_ACTIVITY_NEW_TASK.
        val launchTemplate = Intent()
            .setComponent(
                ComponentName(
                    BActivityThread.getAppPackageName() ?: "",
                    "ArboxLaunchTemplate"
                )
            )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Both ArctrlSandboxMirrorProjection calls receive the template after its component and
        // flag are set and before it is bundled, so any change they make is what the provider
        // receives.
        ArctrlSandboxMirrorProjection.normalizeCurrentProcessActivityFlagsIfNeeded(launchTemplate)
        ArctrlSandboxMirrorProjection.applyPinnedLaunchDisplayIfNeeded(launchTemplate)
        return installServiceProxy(
            context,
            "activity_task",
            "android.app.IActivityTaskManager",
            null as String?,
            launchTemplate,
            ArboxWindowPolicyBinder()
        )
    }

    private fun installWindowProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "window",
            "android.view.IWindowManager",
            null as String?,
            null as Intent?,
            ArboxWindowPolicyBinder()
        )
    }

    private fun installDisplayProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "display",
            "android.hardware.display.IDisplayManager",
            null as String?,
            null as Intent?,
            ArboxWindowPolicyBinder()
        )
    }

    /**
     * Clears mInstaller on this context's package manager and calls PackageManager's static
     * cache-disable methods before the proxy is requested. A missing field or method is skipped
     * silently; other reflective failures are logged and installation continues.
     */
    private fun installPackageManagerProxy(context: Context?): String {
        // ApplicationPackageManager caches the pre-bind package installer;
        // clear it before interposing.
        try {
            val fieldClass = Class.forName("android.app.ApplicationPackageManager")
            val installerField = fieldClass.getDeclaredField("mInstaller")
            installerField.setAccessible(true)
            installerField.set(context?.getPackageManager(), null)
        } catch (_: NoSuchFieldException) {
        } catch (error: ReflectiveOperationException) {
            Slog.w(TAG, "Unable to clear the pre-bind package installer cache", error)
        }

        // Each disable method is tried on its own, so a missing disablePackageInfoCache does not
        // stop disableApplicationInfoCache.
        for (methodName in arrayOf("disablePackageInfoCache", "disableApplicationInfoCache")) {
            try {
                val disable = PackageManager::class.java.getDeclaredMethod(methodName)
                disable.invoke(null)
            } catch (_: NoSuchMethodException) {
            } catch (error: ReflectiveOperationException) {
                Slog.w(TAG, "Unable to disable local package cache: $methodName", error)
            }
        }
        val report = installServiceProxy(
            context,
            "package",
            "android.content.pm.IPackageManager"
        )
        // Only a success report repoints ActivityThread's static package service. A failed install
        // leaves that service untouched and the report is returned unchanged.
        if (report.startsWith("success=true")) {
            installGuestPackageService()
        }
        return report
    }

    /**
     * ActivityThread keeps its own static IPackageManager reference in
     * addition to the ApplicationPackageManager cache; point it at the held
     * package proxy.
     */
    private fun installGuestPackageService() {
        // Does nothing when the package proxy is not held, for example after a failed or
        // route-only install.
        val packageManager = heldProxyBinder("package", "android.content.pm.IPackageManager")
            ?: return
        try {
            // IPackageManager.Stub.asInterface wraps the raw proxy binder in the interface type
            // the static field holds. A reflective failure is logged, and the field is left as it
            // was.
            val stub = Class.forName("android.content.pm.IPackageManager${'$'}Stub")
            val service = stub.getMethod("asInterface", IBinder::class.java)
                .invoke(null, packageManager) as IInterface
            val activityThread = BlackReflection.create(ActivityThreadStatic::class.java, null, false)
            activityThread._set_sPackageManager(service)
            Slog.i(TAG, "guest process package service installed")
        } catch (error: ReflectiveOperationException) {
            Slog.w(TAG, "Unable to install the guest process package service", error)
        }
    }

    /**
     * This and the single-service installers below each forward a fixed service name and
     * descriptor to installServiceProxy with all defaults. The descriptor must match what the
     * returned proxy reports, or the install fails at the descriptor stage.
     */
    private fun installSearchManagerProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "search",
            "android.app.ISearchManager"
        )
    }

    private fun installDeviceIdentifiersProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "device_identifiers",
            "android.os.IDeviceIdentifiersPolicyService"
        )
    }

    private fun installPersistentDataBlockProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "persistent_data_block",
            "android.service.persistentdata.IPersistentDataBlockService"
        )
    }

    /**
     * On success, the per-manager branch of installServiceProxy also runs
     * ArboxUserManagerInstaller, and repairFrameworkServiceCaches can apply it again later.
     */
    private fun installUserManagerProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "user",
            "android.os.IUserManager"
        )
    }

    /**
     * The appops, role, smtops and notification proxies each get a per-manager installer on
     * success, which repairFrameworkServiceCaches reapplies from the held map.
     */
    private fun installAppOpsProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "appops",
            "com.android.internal.app.IAppOpsService"
        )
    }

    private fun installRoleManagerProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "role",
            "android.app.role.IRoleManager"
        )
    }

    private fun installCrossProfileAppsProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "crossprofileapps",
            "android.content.pm.ICrossProfileApps"
        )
    }

    private fun installAlarmManagerProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "alarm",
            "android.app.IAlarmManager"
        )
    }

    private fun installSmtOpsProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "smtops",
            "com.android.internal.app.ISmtOpsService"
        )
    }

    private fun installNotificationProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "notification",
            "android.app.INotificationManager"
        )
    }

    private fun installPermissionManagerProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "permissionmgr",
            "android.permission.IPermissionManager"
        )
    }

    private fun installStorageManagerProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "mount",
            "android.os.storage.IStorageManager"
        )
    }

    private fun installLocaleManagerProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "locale",
            "android.app.ILocaleManager"
        )
    }

    private fun installVibratorManagerProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "vibrator_manager",
            "android.os.IVibratorManagerService"
        )
    }

    private fun installGraphicsStatsProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "graphicsstats",
            "android.view.IGraphicsStats"
        )
    }

    private fun installSensitiveContentProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "sensitive_content_protection_service",
            "android.view.ISensitiveContentProtectionManager"
        )
    }

    private fun installSensorPrivacyProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "sensor_privacy",
            "android.hardware.ISensorPrivacyManager"
        )
    }

    private fun installStorageStatsProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "storagestats",
            "android.app.usage.IStorageStatsManager"
        )
    }

    private fun installUsageStatsProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "usagestats",
            "android.app.usage.IUsageStatsManager"
        )
    }

    private fun installShortcutProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "shortcut",
            "android.content.pm.IShortcutService"
        )
    }

    private fun installPowerManagerProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "power",
            "android.os.IPowerManager"
        )
    }

    private fun installDevicePolicyProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "device_policy",
            "android.app.admin.IDevicePolicyManager"
        )
    }

    private fun installContextHubProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "contexthub",
            "android.hardware.location.IContextHubService"
        )
    }

    private fun installRestrictionsProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "restrictions",
            "android.content.IRestrictionsManager"
        )
    }

    private fun installAppWidgetProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "appwidget",
            "com.android.internal.appwidget.IAppWidgetService"
        )
    }

    private fun installFingerprintProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "fingerprint",
            "android.hardware.fingerprint.IFingerprintService"
        )
    }

    private fun installMediaSessionProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "media_session",
            "android.media.session.ISessionManager"
        )
    }

    /**
     * Media router is one of the services whose per-manager installer takes only the proxy and no
     * context.
     */
    private fun installMediaRouterProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "media_router",
            "android.media.IMediaRouterService"
        )
    }

    private fun installTelephonyRegistryProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "telephony.registry",
            "com.android.internal.telephony.ITelephonyRegistry"
        )
    }

    private fun installTelephonyProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "phone",
            "com.android.internal.telephony.ITelephony"
        )
    }

    private fun installPhoneSubInfoProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "iphonesubinfo",
            "com.android.internal.telephony.IPhoneSubInfo"
        )
    }

    private fun installAudioProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "audio",
            "android.media.IAudioService"
        )
    }

    /**
     * Called only when camera replacement is enabled; otherwise installAllWithProvider substitutes
     * a synthetic success report.
     */
    private fun installCameraProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "media.camera",
            "android.hardware.ICameraService"
        )
    }

    private fun installBluetoothProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "bluetooth_manager",
            "android.bluetooth.IBluetoothManager"
        )
    }

    private fun installClipboardProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "clipboard",
            "android.content.IClipboard"
        )
    }

    private fun installAccessibilityProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "accessibility",
            "android.view.accessibility.IAccessibilityManager"
        )
    }

    /**
     * Autofill is the only request here that sets hostComponentClass. It uses the proxy activity
     * ProxyManifest gives for this app's pid.
     */
    private fun installAutofillProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "autofill",
            "android.view.autofill.IAutoFillManager",
            ProxyManifest.getProxyActivity(BlackBoxCore.getAppPid())
        )
    }

    /**
     * Route-only, like tethering: the proxy is held but kept out of the framework service cache
     * and the per-manager installers.
     */
    private fun installInputProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "input",
            "android.hardware.input.IInputManager",
            null,
            null,
            null,
            false
        )
    }

    /**
     * Bypasses the provider, so no proxy is requested or held. The report always starts with
     * success=true and appends the installer's result as frameworkInputMethod=..., so a failure
     * inside the installer only shows in that field.
     */
    private fun installInputMethodProxy(context: Context?): String {
        return (
            "success=true\nserviceName=input_method\nstage=direct-platform-service\n" +
                "framework" + "InputMethod=" +
                ArboxInputMethodServiceInstaller.install(context)
        )
    }

    private fun installNetworkManagementProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "network_management",
            "android.os.INetworkManagementService"
        )
    }

    private fun installNetworkStatsProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "netstats",
            "android.net.INetworkStatsService"
        )
    }

    private fun installJobSchedulerProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "jobscheduler",
            "android.app.job.IJobScheduler"
        )
    }

    private fun installLauncherAppsProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "launcherapps",
            "android.content.pm.ILauncherApps"
        )
    }

    private fun installVpnManagerProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "vpn_management",
            "android.net.IVpnManager"
        )
    }

    /**
     * The connectivity, wifi and usb proxies each get a per-manager installer with the context on
     * success, and repairFrameworkServiceCaches reapplies them.
     */
    private fun installConnectivityProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "connectivity",
            "android.net.IConnectivityManager"
        )
    }

    private fun installWifiProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "wifi",
            "android.net.wifi.IWifiManager"
        )
    }

    private fun installUsbProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "usb",
            "android.hardware.usb.IUsbManager"
        )
    }

    private fun installLocationProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "location",
            "android.location.ILocationManager"
        )
    }

    private fun installAccountProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "account",
            "android.accounts.IAccountManager"
        )
    }

    private fun installContentProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "content",
            "android.content.IContentService"
        )
    }

    private fun installUriGrantsProxy(context: Context?): String {
        return installServiceProxy(
            context,
            "uri_grants",
            "android.app.IUriGrantsManager"
        )
    }

    @JvmStatic
    fun repairFrameworkServiceCaches(context: Context) {
        // Re-install the input method service, then reapply the held proxies
        // to the framework manager caches.
        logProxyInstall(
            "repairInputMethodProxy",
            installInputMethodProxy(context)
        )
        // Each lookup uses the same service/descriptor pair as its install, so only services
        // installed successfully earlier are reapplied, and a missing proxy skips that manager
        // silently. These calls have no catch, unlike installServiceProxy, so a throwing installer
        // ends the repair. The activity and package proxies are not reapplied here.
        heldProxyBinder(
            "appops",
            "com.android.internal.app.IAppOpsService"
        )?.let { binder ->
            ArboxAppOpsInstaller.installAfterBindApplication(context, binder)
        }
        heldProxyBinder("role", "android.app.role.IRoleManager")?.let { binder ->
            ArboxRoleManagerInstaller.installAfterBindApplication(context, binder)
        }
        heldProxyBinder("smtops", "com.android.internal.app.ISmtOpsService")?.let { binder ->
            ArboxSmtOpsInstaller.installAfterBindApplication(binder)
        }
        heldProxyBinder("notification", "android.app.INotificationManager")?.let { binder ->
            ArboxNotificationManagerInstaller.installAfterBindApplication(context, binder)
        }
        heldProxyBinder("user", "android.os.IUserManager")?.let { binder ->
            ArboxUserManagerInstaller.installAfterBindApplication(context, binder)
        }
        heldProxyBinder("connectivity", "android.net.IConnectivityManager")?.let { binder ->
            ArboxConnectivityManagerInstaller.installAfterBindApplication(context, binder)
        }
        heldProxyBinder("wifi", "android.net.wifi.IWifiManager")?.let { binder ->
            ArboxWifiManagerInstaller.installAfterBindApplication(context, binder)
        }
        heldProxyBinder("usb", "android.hardware.usb.IUsbManager")?.let { binder ->
            ArboxUsbManagerInstaller.installAfterBindApplication(context, binder)
        }
        heldProxyBinder("media_router", "android.media.IMediaRouterService")?.let { binder ->
            ArboxMediaRouterInstaller.installAfterBindApplication(binder)
        }
        heldProxyBinder("display", "android.hardware.display.IDisplayManager")?.let { binder ->
            ArboxDisplayManagerInstaller.installAfterBindApplication(binder)
        }
    }

    /**
     * Runs [create] with ActivityThread's static package service pointed at
     * the held package proxy, restoring the previous service afterwards.
     */
    fun <T> withGuestPackageManager(create: () -> T): T {
        // Without a held package proxy, a warning is logged and create runs against whatever
        // service ActivityThread already has.
        val packageProxy = heldProxyBinder(
            "package",
            "android.content.pm.IPackageManager"
        )
            ?: run {
                Slog.w(
                    TAG,
                    "guest package-manager proxy is not held; the guest keeps the phone's service"
                )
                return create.invoke()
            }
        val activityThread = BlackReflection.create(ActivityThreadStatic::class.java, null, false)
        // Saved before the swap and restored in the finally below. After
        // installGuestPackageService has run, this saved value may itself be the proxy, and then
        // the restore leaves the proxy in place.
        val originalService = activityThread.sPackageManager()
        try {
            val stub = Class.forName("android.content.pm.IPackageManager${'$'}Stub")
            activityThread._set_sPackageManager(
                stub.getMethod("asInterface", IBinder::class.java)
                    .invoke(null, packageProxy) as IInterface
            )
        } catch (error: ReflectiveOperationException) {
            // If the swap fails reflectively, create still runs once, without the proxy and
            // without a restore.
            Slog.w(TAG, "Unable to install the guest package-manager cache", error)
            return create.invoke()
        }
        // The restore runs whether create returns or throws, so the swap lasts only for this call.
        try {
            return create.invoke()
        } finally {
            activityThread._set_sPackageManager(originalService)
        }
    }

    /**
     * Sends a registration transaction to the proxy and turns the reply into the report that heads
     * the final install report. The success value is transact's return value.
     */
    private fun registerProxyHandle(
        proxy: IBinder,
        providerResult: Bundle,
        serviceName: String?,
        expectedDescriptor: String?
    ): String {
        // data is obtained here and reply comes from ArboxParcelFactory.create(data). Both are
        // recycled in finally on every path, including failures.
        val data: Parcel = Parcel.obtain()
        val reply: Parcel = ArboxParcelFactory.create(data)
        try {
            // The interface token is the expected descriptor, which installServiceProxy has
            // already matched against the proxy's own.
            data.writeInterfaceToken(expectedDescriptor)
            // Registration transaction handled by the returned proxy binder.
            val success: Boolean = proxy.transact(10661889, data, reply, 0)
            // readException rethrows an exception written by the proxy, which the catch below
            // reports at the register stage. The reply is then read as a proxy id string followed
            // by a transaction count int, in that order.
            reply.readException()
            val registeredProxyId: String? = reply.readString()
            val proxyTransactionCount = reply.readInt()
            // Provider fields default to empty strings when absent. The report reads
            // success=true\nserviceName=package\ndescriptor=android.content.pm.IPackageManager\nproviderDescriptor=...\nproviderProxyId=...\nregisteredProxyId=...\nproxyTransactionCount=...,
            // and installServiceProxy appends its own lines to it.
            return (("success=" + success) + "\nserviceName=" + serviceName
                    + "\ndescriptor=" + expectedDescriptor
                    + "\nproviderDescriptor=" + providerResult.getString("descriptor", "")
                    + "\nproviderProxyId=" + providerResult.getString("proxyId", "")
                    + "\nregisteredProxyId=" + registeredProxyId
                    + "\nproxyTransactionCount=" + proxyTransactionCount)
        } catch (t: Throwable) {
            var cause = t
            // Unwraps one level of cause, as the other catch blocks here do, before building the
            // register-stage failure report.
            cause.cause?.let { cause = it }
            return ("success=false\nserviceName=" + serviceName + "\nstage=register\nmessage="
                    + cause.javaClass.getSimpleName() + ": " + cause.message)
        } finally {
            reply.recycle()
            data.recycle()
        }
    }
}
