/*
 * Maps Binder transaction codes between each framework interface's real per-device numbers and the
 * fixed "canonical" numbers the rest of the code uses. The numbers are read by reflection from the
 * interface's Stub class or from named constants. Routes come from two sources: records supplied
 * by NativeCore, whose resolved codes are sent back to it, and a Java-only table whose codes stay
 * on this side. One build fills three lookup maps, stores them in a single Snapshot and returns a
 * report. Every lookup method builds that snapshot with camera routes enabled if nothing has built
 * it yet.
 */
package top.drararen.blackbox.core

import top.drararen.blackbox.utils.Slog

/**
 * Process-wide singleton; all state lives in the one snapshot field, replaced as a whole on each
 * rebuild.
 */
object ArboxBinderTransactionCodes {
    private const val TAG = "ArboxBinderCodes"

    /**
     * Immutable result of one initialize run; the two code maps are keyed by codeKey strings, so a
     * lookup needs the exact descriptor plus the code on the other side of the mapping.
     */
    class Snapshot(
        val platformToCanonical: Map<String, Int>,
        val canonicalToPlatform: Map<String, Int>,
        val canonicalToMethod: Map<String, String>,
        val cameraRoutesEnabled: Boolean,
        val report: String
    )

    /**
     * One Java-only route: the interface descriptor, a method name, and the canonical code the
     * rest of the program uses for it; owner class and field are set only when the code is read
     * from a named constant rather than a Stub TRANSACTION_ field.
     */
    class Declaration(
        val descriptor: String,
        val method: String,
        val canonical: Int,
        val ownerClassName: String? = null,
        val fieldName: String? = null
    ) {
        /**
         * Constant-based form: method is set to the field name, so methodName later returns, for
         * example, "QUERY_TRANSACTION" rather than a Java method name.
         */
        constructor(descriptor: String, ownerClassName: String, fieldName: String, canonical: Int) :
            this(descriptor, fieldName, canonical, ownerClassName, fieldName)
    }

    // Routes resolved only through reflection here; they are not handed to the native layer.
    private val JAVA_ONLY_DECLARATIONS = arrayOf(
        Declaration("android.app.slice.ISliceManager", "hasSliceAccess", 3),
        Declaration("android.app.slice.ISliceManager", "getPinnedSlices", 5),
        Declaration("android.app.slice.ISliceManager", "grantSlicePermission", 6),
        Declaration("android.app.slice.ISliceManager", "revokeSlicePermission", 7),

        Declaration("android.app.IActivityManager", "attachApplication", 10212),
        Declaration("android.app.IActivityManager", "finishAttachApplication", 10213),

        Declaration("android.view.IWindowManager", "setDisplayImePolicy", 10004),
        Declaration("android.view.IWindowSession", "addToDisplay", 1),
        Declaration("android.view.IWindowSession", "addToDisplayAsUser", 2),
        Declaration("android.view.IWindowSession", "addToDisplayWithoutInputChannel", 3),
        Declaration("android.view.IWindowSession", "relayout", 5),
        Declaration("android.view.IWindowSession", "relayoutAsync", 10601),
        Declaration("android.view.IWindowSession", "updateVisibility", 10602),
        Declaration("android.view.IWindowSession", "updateLayout", 10603),

        Declaration("android.location.ILocationCallback", "onLocation", 1),
        Declaration("android.location.ILocationListener", "onLocationChanged", 1),
        Declaration("android.hardware.fingerprint.IFingerprintServiceReceiver", "onError", 6),

        Declaration("android.app.IActivityManager", "addPackageDependency", 10001),
        Declaration("android.app.IActivityManager", "cancelIntentSender", 10002),
        Declaration("android.app.IActivityManager", "finishActivity", 10003),
        Declaration("android.app.IActivityManager", "getContentProvider", 10107),
        Declaration("android.app.IActivityManager", "removeContentProvider", 10108),
        Declaration("android.app.IActivityManager", "refContentProvider", 10121),
        Declaration("android.app.IActivityManager", "getContentProviderExternal", 10118),
        Declaration("android.app.IActivityManager", "removeContentProviderExternal", 10119),
        Declaration("android.app.IActivityManager", "removeContentProviderExternalAsUser", 10120),
        Declaration("android.app.IActivityManager", "startService", 10109),
        Declaration("android.app.IActivityManager", "stopService", 10110),
        Declaration("android.app.IActivityManager", "bindService", 10111),
        Declaration("android.app.IActivityManager", "bindServiceInstance", 10112),
        // Both names share one canonical slot.
        Declaration("android.app.IActivityManager", "bindIsolatedService", 10112),
        Declaration("android.app.IActivityManager", "unbindService", 10113),
        Declaration("android.app.IActivityManager", "updateServiceGroup", 10122),
        Declaration("android.app.IActivityManager", "updateServiceBindings", 10123),
        Declaration("android.app.IActivityManager", "stopServiceToken", 10114),
        Declaration("android.app.IActivityManager", "setServiceForeground", 10115),
        Declaration("android.app.IActivityManager", "getServices", 10116),
        Declaration("android.app.IActivityManager", "peekService", 10117),
        Declaration("android.app.IActivityManager", "registerReceiver", 10101),
        Declaration("android.app.IActivityManager", "registerReceiverWithFeature", 10102),
        Declaration("android.app.IActivityManager", "unregisterReceiver", 10103),
        Declaration("android.app.IActivityManager", "broadcastIntent", 10104),
        Declaration("android.app.IActivityManager", "broadcastIntentWithFeature", 10105),
        Declaration("android.app.IActivityManager", "finishReceiver", 10106),
        Declaration("android.app.IActivityManager", "registerUidObserver", 10201),
        Declaration("android.app.IActivityManager", "unregisterUidObserver", 10202),
        Declaration("android.app.IActivityManager", "checkPermission", 10203),
        Declaration("android.app.IActivityManager", "checkPermissionForDevice", 10214),
        Declaration("android.app.IActivityManager", "updateConfiguration", 10204),
        Declaration("android.app.IActivityManager", "checkUriPermission", 10205),
        Declaration("android.app.IActivityManager", "grantUriPermission", 10206),
        Declaration("android.app.IActivityManager", "getIntentSender", 10301),
        Declaration("android.app.IActivityManager", "getIntentSenderWithFeature", 10302),
        Declaration("android.app.IActivityManager", "getInfoForIntentSender", 10303),
        Declaration("android.app.IActivityManager", "getPackageForIntentSender", 10305),
        Declaration("android.app.IActivityManager", "getUidForIntentSender", 10306),
        Declaration("android.app.IActivityManager", "setRequestedOrientation", 10207),
        Declaration("android.app.IActivityManager", "getRunningAppProcesses", 10208),
        Declaration("android.app.IActivityManager", "getCurrentUser", 10209),
        Declaration("android.app.IActivityManager", "getCurrentUserId", 10215),
        Declaration("android.app.IActivityManager", "sendIntentSender", 10304),
        Declaration("android.app.IActivityManager", "getHistoricalProcessExitReasons", 10210),
        Declaration("android.app.IActivityManager", "setActivityLocusContext", 10211),

        Declaration("android.app.IActivityTaskManager", "startActivity", 1),
        Declaration("android.app.IActivityTaskManager", "startActivities", 2),
        Declaration("android.app.IActivityTaskManager", "isActivityStartAllowedOnDisplay", 16),
        Declaration("android.app.IActivityTaskManager", "getActivityClientController", 17),
        Declaration("android.app.IActivityTaskManager", "getAppTasks", 37),
        Declaration("android.app.IActivityTaskManager", "getTaskForActivity", 10001),

        Declaration("android.app.IActivityTaskManager", "getTaskSnapshot", 10004),
        Declaration("android.app.IActivityTaskManager", "getTasks", 10005),
        Declaration("android.app.IActivityTaskManager", "registerTaskStackListener", 10002),
        Declaration("android.app.IActivityTaskManager", "unregisterTaskStackListener", 10003),

        Declaration("android.app.IActivityClientController", "activityResumed", 2),
        Declaration("android.app.IActivityClientController", "activityDestroyed", 7),
        Declaration("android.app.IActivityClientController", "finishActivity", 16),
        Declaration("android.app.IActivityClientController", "finishActivityWithKeyEvent", 17),
        Declaration("android.app.IActivityClientController", "getCallingActivity", 27),
        Declaration("android.app.IActivityClientController", "getCallingPackage", 28),
        Declaration("android.app.IActivityClientController", "setRequestedOrientation", 34),
        Declaration("android.app.IActivityClientController", "setTaskDescription", 48),
        Declaration("android.app.IActivityClientController", "onBackPressed", 67),

        Declaration("android.content.pm.IPackageManager", "setSplashScreenTheme", 112),

        // Content provider codes are read from named constants on the interface itself.
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "QUERY_TRANSACTION", 1),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "GET_TYPE_TRANSACTION", 2),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "INSERT_TRANSACTION", 3),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "DELETE_TRANSACTION", 4),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "UPDATE_TRANSACTION", 10),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "BULK_INSERT_TRANSACTION", 13),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "OPEN_FILE_TRANSACTION", 14),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "OPEN_ASSET_FILE_TRANSACTION", 15),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "APPLY_BATCH_TRANSACTION", 20),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "CALL_TRANSACTION", 21),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "GET_STREAM_TYPES_TRANSACTION", 22),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "OPEN_TYPED_ASSET_FILE_TRANSACTION", 23),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "CANONICALIZE_TRANSACTION", 25),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "UNCANONICALIZE_TRANSACTION", 26),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "REFRESH_TRANSACTION", 27),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "CHECK_URI_PERMISSION_TRANSACTION", 28),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "GET_TYPE_ASYNC_TRANSACTION", 29),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "CANONICALIZE_ASYNC_TRANSACTION", 30),
        Declaration("android.content.IContentProvider", "android.content.IContentProvider", "UNCANONICALIZE_ASYNC_TRANSACTION", 31),

        Declaration("android.net.IConnectivityManager", "getActiveNetwork", 1),
        Declaration("android.net.IConnectivityManager", "getNetworkCapabilities", 16),
        Declaration("android.net.IConnectivityManager", "requestNetwork", 42),
        Declaration("android.net.IConnectivityManager", "listenForNetwork", 45),
        Declaration("android.net.IConnectivityManager", "releaseNetworkRequest", 47),
        Declaration("android.net.IConnectivityManager", "getMobileDataEnabled", 10001),

        Declaration("com.android.internal.app.IAppOpsService", "checkOperation", 1),
        Declaration("com.android.internal.app.IAppOpsService", "noteOperation", 2),
        Declaration("com.android.internal.app.IAppOpsService", "startOperation", 3),
        Declaration("com.android.internal.app.IAppOpsService", "finishOperation", 4),
        Declaration("com.android.internal.app.IAppOpsService", "checkAudioOperation", 8),
        Declaration("com.android.internal.app.IAppOpsService", "checkPackage", 15),
        Declaration("com.android.internal.app.IAppOpsService", "checkOperationRaw", 49),
        Declaration("com.android.internal.app.IAppOpsService", "checkOperationRawForDevice", 55),
        Declaration("com.android.internal.app.IAppOpsService", "checkOperationForDevice", 56),

        Declaration("android.app.role.IRoleManager", "isRoleHeld", 2),
        Declaration("android.app.role.IRoleManager", "getRoleHoldersAsUser", 3),
        Declaration("android.app.role.IRoleManager", "getBrowserRoleHolder", 15),

        Declaration("android.content.pm.ICrossProfileApps", "getTargetUserProfiles", 1),
        Declaration("android.view.autofill.IAutoFillManager", "startSession", 3),

        Declaration("android.hardware.input.IInputManager", "getInputDevice", 10003),
        Declaration("android.hardware.input.IInputManager", "getInputDeviceIds", 10004),
        Declaration("android.hardware.input.IInputManager", "registerInputDevicesChangedListener", 10005),
        Declaration("android.hardware.input.IInputManager", "hasKeys", 10006),
        Declaration("android.hardware.input.IInputManager", "isInputDeviceEnabled", 10007),
        Declaration("android.hardware.input.IInputManager", "injectInputEvent", 10001),
        Declaration("android.hardware.input.IInputManager", "injectInputEventToTarget", 10002),

        Declaration("com.android.internal.app.ISmtOpsService", "checkOperation", 1),
        Declaration("com.android.internal.app.ISmtOpsService", "noteOperation", 2),
        Declaration("com.android.internal.app.ISmtOpsService", "startOperation", 3),
        Declaration("com.android.internal.app.ISmtOpsService", "finishOperation", 4),

        Declaration("android.view.accessibility.IAccessibilityManager", "interrupt", 10401),
        Declaration("android.view.accessibility.IAccessibilityManager", "sendAccessibilityEvent", 10402),
        Declaration("android.view.accessibility.IAccessibilityManager", "addClient", 10403),
        Declaration("android.view.accessibility.IAccessibilityManager", "removeClient", 10404),
        Declaration("android.view.accessibility.IAccessibilityManager", "getInstalledAccessibilityServiceList", 10405),
        Declaration("android.view.accessibility.IAccessibilityManager", "getEnabledAccessibilityServiceList", 10406),
        Declaration("android.view.accessibility.IAccessibilityManager", "addAccessibilityInteractionConnection", 10407),
        Declaration("android.view.accessibility.IAccessibilityManager", "removeAccessibilityInteractionConnection", 10408),
        Declaration("android.view.accessibility.IAccessibilityManager", "getWindowToken", 10409),
        Declaration("com.android.internal.app.ISmtOpsService", "checkPackage", 8),
        Declaration("com.android.internal.app.ISmtOpsService", "getOpsForPackage", 10),
        Declaration("com.android.internal.app.ISmtOpsService", "setMode", 11),
        Declaration("com.android.internal.app.ISmtOpsService", "getOpDefaultMode", 14),
        Declaration("com.android.internal.app.ISmtOpsService", "noteProcessOperation", 15),
        Declaration("android.app.INotificationManager", "setNotificationDelegate", 151),
        Declaration("android.app.INotificationManager", "getNotificationDelegate", 152),
        Declaration("android.app.INotificationManager", "canNotifyAsPackage", 153),

        Declaration("android.app.usage.IUsageStatsManager", "getAppStandbyBucket", 10002),

        Declaration("android.bluetooth.IBluetooth", "getProfileConnectionState", 10003),
        Declaration("android.content.IClipboard", "getPrimaryClip", 10004),
        Declaration("android.content.IClipboard", "getPrimaryClipDescription", 10005),
        Declaration("android.content.IClipboard", "hasPrimaryClip", 10006)
    )

    /**
     * Volatile so that lookups, which are not synchronized, see a fully built Snapshot once
     * initialize publishes it.
     */
    @Volatile
    private var snapshot: Snapshot? = null

    /**
     * Default build with camera routes enabled; this is also what ensureInitialized triggers.
     */
    @JvmStatic
    @Synchronized
    fun initialize(): String = initialize(true)

    /**
     * Synchronized so concurrent first calls do not reflect twice; a later call with a different
     * flag rebuilds all maps and resends platform codes to native.
     */
    @JvmStatic
    @Synchronized
    fun initialize(cameraRoutesEnabled: Boolean): String {
        // Read once into a local so the check and the returned report come from the same snapshot.
        val current = snapshot
        // A cached snapshot is reused only when it was built with the same camera flag; calling
        // initialize(false) after initialize(true) rebuilds everything.
        if (current != null && current.cameraRoutesEnabled == cameraRoutesEnabled) {
            return current.report
        }
        // Runs before any reflection, because the Stub classes and TRANSACTION_ fields being read
        // may be hidden framework members.
        ensureHiddenApiAccess()
        val nativeDeclarations = NativeCore.getBinderRouteDeclarations()

        // Collects one "descriptor|method|platform" line per native record, including failed and
        // disabled ones with platform 0, to hand back to NativeCore.
        val platformCodeRecords = StringBuilder()
        val platformToCanonical = HashMap<String, Int>()
        val canonicalToPlatform = HashMap<String, Int>()
        val canonicalToMethod = HashMap<String, String>()
        // These counters feed only the report; nativeResolved + nativeUnavailable + nativeDisabled
        // equals the number of well-formed native records.
        var nativeResolved = 0
        var nativeUnavailable = 0
        var nativeDisabled = 0
        // Each record is "descriptor|method|canonicalCode".
        for (record in nativeDeclarations.split('\n')) {
            // Skips the empty tail left by a trailing newline.
            if (record.isEmpty()) continue
            val parts = record.split('|')
            // Malformed records are dropped silently; they are not counted and not echoed back to
            // native.
            if (parts.size != 3) continue
            val descriptor = parts[0]
            val method = parts[1]
            // A non-numeric canonical field also drops the record without a count.
            val canonical = parts[2].toIntOrNull() ?: continue
            // With camera routes off, ICameraService records skip reflection entirely and are
            // reported to native with platform code 0.
            val disabledByVendor = !cameraRoutesEnabled && isCameraRoute(descriptor)
            val platform = if (disabledByVendor) 0 else resolve(descriptor, method)
            // Appended before the disabled check so native receives an entry for every parsed
            // record, even one it must treat as unresolved.
            platformCodeRecords.append(descriptor).append('|').append(method)
                .append('|').append(platform).append('\n')
            if (disabledByVendor) {
                nativeDisabled++
                continue
            }
            // Only a positive resolved code creates mappings and a method name; a failed lookup
            // leaves all three maps untouched for that route.
            if (putMapping(platformToCanonical, canonicalToPlatform, descriptor, canonical, platform)) {
                canonicalToMethod[codeKey(descriptor, canonical)] = method
                nativeResolved++
            } else {
                nativeUnavailable++
            }
        }

        // Called after the native loop and before the Java-only loop, so only native routes are in
        // the string; its return text is appended to the report.
        val nativeReport = NativeCore.configureBinderPlatformCodes(platformCodeRecords.toString())
        var javaResolved = 0
        var javaUnavailable = 0
        // Java-only routes run after native ones, so where a descriptor and code pair overlaps,
        // these entries overwrite native mappings in the maps.
        for (declaration in JAVA_ONLY_DECLARATIONS) {
            // Stub lookup or constant lookup, chosen by whether the declaration has an owner class
            // and field.
            val platform = resolve(declaration)
            // Two declarations sharing canonical 10112 (bindServiceInstance, bindIsolatedService)
            // both map their platform codes to 10112 in platformToCanonical, but
            // canonicalToPlatform and canonicalToMethod keep whichever resolved last.
            if (putMapping(
                    platformToCanonical,
                    canonicalToPlatform,
                    declaration.descriptor,
                    declaration.canonical,
                    platform
                )
            ) {
                canonicalToMethod[codeKey(declaration.descriptor, declaration.canonical)] =
                    declaration.method
                javaResolved++
            } else {
                javaUnavailable++
            }
        }
        // Produces one line such as "resolved=120;unavailable=8;cameraRoutesEnabled=true;…"
        // followed by the native text; newlines in the native text become ';' so the log stays on
        // one line.
        val report = (
            "resolved=${nativeResolved + javaResolved};unavailable=${nativeUnavailable + javaUnavailable};" +
                "cameraRoutesEnabled=$cameraRoutesEnabled;" +
                "nativeResolved=$nativeResolved;nativeUnavailable=$nativeUnavailable;" +
                "nativeDisabled=$nativeDisabled;javaOnlyResolved=$javaResolved;" +
                "javaOnlyUnavailable=$javaUnavailable;$nativeReport"
            ).replace('\n', ';')

        // Published in one assignment, so readers never see a partly filled set of maps.
        snapshot = Snapshot(
            platformToCanonical,
            canonicalToPlatform,
            canonicalToMethod,
            cameraRoutesEnabled,
            report
        )
        // Logged on every rebuild but not on cached returns.
        Slog.i(TAG, report)
        return report
    }

    /**
     * Returns the canonical code for a platform code, or 0 when no declared route matches.
     */
    @JvmStatic
    fun canonicalizeDeclaredRoute(descriptor: String, platformCode: Int): Int {
        // Lazily builds with the default flag; the non-null assertion below relies on initialize
        // always assigning snapshot.
        ensureInitialized()
        // Example: if IActivityManager's TRANSACTION_bindService resolved to 37, a call with
        // ("android.app.IActivityManager", 37) returns 10111.
        return snapshot!!.platformToCanonical[codeKey(descriptor, platformCode)] ?: 0
    }

    /**
     * Canonical-to-platform lookup that falls back to the input itself, so an unknown or
     * unresolved route passes its code through unchanged.
     */
    @JvmStatic
    fun platformCode(descriptor: String, canonicalCode: Int): Int {
        ensureInitialized()
        // Example: ("android.app.IActivityTaskManager", 1) returns the resolved startActivity
        // code, or 1 if reflection failed.
        return snapshot!!.canonicalToPlatform[codeKey(descriptor, canonicalCode)]
            ?: canonicalCode
    }
    /**
     * Same lookup as platformCode but returns 0 when the route is undeclared or unresolved,
     * letting callers tell "no route" apart from a real code.
     */
    @JvmStatic
    fun platformCodeForDeclaredRoute(descriptor: String, canonicalCode: Int): Int {
        ensureInitialized()
        return snapshot!!.canonicalToPlatform[codeKey(descriptor, canonicalCode)] ?: 0
    }
    /**
     * Returns null when the route did not resolve, because names are recorded only alongside
     * successful mappings.
     */
    @JvmStatic
    fun methodName(descriptor: String, canonicalCode: Int): String? {
        ensureInitialized()
        return snapshot!!.canonicalToMethod[codeKey(descriptor, canonicalCode)]
    }

    /**
     * Once any snapshot exists, this never rebuilds it, even if it was built with camera routes
     * disabled.
     */
    private fun ensureInitialized() {
        if (snapshot == null) initialize()
    }
    /**
     * Camera service routes are left unresolved unless camera routes are enabled.
     */
    private fun isCameraRoute(descriptor: String): Boolean =
        descriptor == "android.hardware.ICameraService"


    /**
     * Lifts the hidden API restriction before reflecting on framework stub classes.
     * Failures are only logged.
     */
    private fun ensureHiddenApiAccess() {
        // Wrapped so a failure here never stops the build; reflection still runs, and fields that
        // stay hidden simply resolve to 0.
        try {
            if (!NativeCore.disableHiddenApi()) {
                Slog.w(TAG, "Native hidden API exemption failed before resolving Binder codes")
            }
        } catch (t: Throwable) {
            Slog.w(TAG, "Unable to disable hidden API before resolving Binder codes: " +
                    t.javaClass.simpleName + ": " + t.message)
        }
    }
    /**
     * Looks for the AIDL Stub's static TRANSACTION_<method> field; the system class loader is
     * tried first.
     */
    private fun resolve(descriptor: String, method: String): Int {
        val stubName = descriptor + "\$Stub"
        val systemLoaderValue = resolve(stubName, method, ClassLoader.getSystemClassLoader())
        // Zero means not found, so only then is the second loader tried.
        if (systemLoaderValue > 0) return systemLoaderValue
        // A null loader makes Class.forName use the bootstrap loader, which holds boot-classpath
        // framework classes.
        return resolve(stubName, method, null)
    }

    /**
     * Declarations without an owner class or field fall through to the Stub lookup; the others
     * read the named constant directly from the owner class, not its Stub.
     */
    private fun resolve(declaration: Declaration): Int {
        val ownerClassName = declaration.ownerClassName
        val fieldName = declaration.fieldName
        if (ownerClassName == null || fieldName == null) {
            return resolve(declaration.descriptor, declaration.method)
        }
        // Same two-loader order as the Stub path: system loader first, then bootstrap only if the
        // first gives no positive value.
        val systemLoaderValue = resolveField(ownerClassName, fieldName, ClassLoader.getSystemClassLoader())
        if (systemLoaderValue > 0) return systemLoaderValue
        return resolveField(ownerClassName, fieldName, null)
    }

    private fun resolve(stubName: String, method: String, classLoader: ClassLoader?): Int {
        // Example: stub "android.app.IActivityManager$Stub" with method "startService" reads the
        // field TRANSACTION_startService.
        return resolveField(stubName, "TRANSACTION_$method", classLoader)

    }

    /**
     * Every failure, whether the class or field is missing, the field is non-static, it is not an
     * int or access is denied, collapses to 0, which callers treat as unresolved.
     */
    private fun resolveField(className: String, fieldName: String, classLoader: ClassLoader?): Int {
        return try {
            // initialize=false loads the class without running its static initializer; the field
            // value is still read after access is granted.
            val field = Class.forName(className, false, classLoader).getDeclaredField(fieldName)
            // Needed because TRANSACTION_ fields can be non-public, for example package-private.
            field.isAccessible = true
            field.getInt(null)
        } catch (error: Throwable) {
            0
        }
    }
    /**
     * Writes both directions for one route and reports whether it did; the boolean drives the
     * resolved and unavailable counters.
     */
    private fun putMapping(
        platformToCanonical: MutableMap<String, Int>,
        canonicalToPlatform: MutableMap<String, Int>,
        descriptor: String,
        canonical: Int,
        platform: Int
    ): Boolean {
        // Rejects the 0 failure sentinel from resolveField, along with any negative value.
        if (platform <= 0) return false
        // Keyed by platform code, so two routes of one interface that resolve to the same platform
        // number overwrite each other here.
        platformToCanonical[codeKey(descriptor, platform)] = canonical
        canonicalToPlatform[codeKey(descriptor, canonical)] = platform
        return true
    }

    /**
     * Joins descriptor and code into a single map key, for example
     * "android.app.IActivityManager#10111", so one map serves every interface.
     */
    private fun codeKey(descriptor: String, code: Int): String = "$descriptor#$code"
}
