package top.drararen.blackbox.core.system.pm

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PackageParser
import android.content.pm.PermissionInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.content.pm.pkg.FrameworkPackageUserState
import java.io.File
import java.security.cert.Certificate
import java.util.jar.JarFile
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.env.BEnvironment
import top.drararen.blackbox.core.system.ISystemService
import top.drararen.blackbox.core.system.pm.installer.RemoveUserExecutor
import top.drararen.blackbox.core.system.user.BUserHandle
import top.drararen.blackbox.entity.pm.InstalledPackage
import top.drararen.blackbox.utils.Md5Utils
import top.drararen.blackbox.utils.Slog

/**
 * Keeps the packages installed in the sandbox: imports APKs (a snapshot of the code under the
 * host's files, metadata through PackageSettingsStore), answers package, component and permission
 * queries for them, and uninstalls them. Only user 0 exists.
 */
class BPackageManagerService private constructor() : IBPackageManagerService, ISystemService {
    private val packages = LinkedHashMap<String, BPackageSettings>()

    override fun systemReady() {
        val names = BEnvironment.getPackagesDir().list { _, name -> name.endsWith(".conf") } ?: return
        for (name in names) {
            val packageName = name.removeSuffix(".conf")
            try {
                val settings = PackageSettingsStore.read(packageName, ::parse)
                synchronized(packages) { packages[packageName] = settings }
            } catch (e: Exception) {
                Slog.w(TAG, "Dropping unreadable package $packageName", e)
            }
        }
    }

    /**
     * Installs the APK at [apkPath] (a file, or a folder of base.apk and its splits) and returns
     * the installed package's name. With [expectedPackage] the APK must carry that name.
     */
    fun importApk(apkPath: String, expectedPackage: String?): String {
        val code = SandboxApkFiles.snapshot(apkPath)
        val parsed = try {
            parse(code)
        } catch (e: Exception) {
            SandboxApkFiles.remove(code.path)
            throw IllegalArgumentException("Not an installable APK: $apkPath", e)
        }
        val packageName = parsed.packageName
        if (expectedPackage != null && expectedPackage != packageName) {
            SandboxApkFiles.remove(code.path)
            throw IllegalArgumentException("APK holds $packageName, not $expectedPackage")
        }
        val now = System.currentTimeMillis()
        val settings = synchronized(packages) {
            val previous = packages[packageName]
            BPackageSettings().apply {
                appId = previous?.appId ?: nextAppId()
                state = previous?.state ?: BPackageUserState().also {
                    it.firstInstallTime = now
                    it.installed = true
                }
                state.lastUpdateTime = now
                pkg = BPackage(parsed)
            }.also {
                PackageSettingsStore.write(it)
                packages[packageName] = it
                previous?.pkg?.baseCodePath?.takeIf { old -> old != code.path }?.let(SandboxApkFiles::remove)
            }
        }
        BEnvironment.getDataDir(packageName, 0).mkdirs()
        BEnvironment.getDeDataDir(packageName, 0).mkdirs()
        Slog.i(TAG, "Installed $packageName appId=${settings.appId} from $apkPath")
        return packageName
    }

    private fun nextAppId(): Int = (packages.values.maxOfOrNull { it.appId } ?: (FIRST_APP_ID - 1)) + 1

    override fun isInstalled(packageName: String, userId: Int): Boolean =
        userId == 0 && synchronized(packages) { packageName in packages }

    fun getBPackageSetting(packageName: String?): BPackageSettings? =
        synchronized(packages) { packages[packageName] }

    private fun settings(packageName: String?, userId: Int): BPackageSettings? =
        if (userId == 0) getBPackageSetting(packageName) else null

    override fun uninstallPackageAsUser(packageName: String, userId: Int) {
        val settings = synchronized(packages) {
            settings(packageName, userId)?.also { packages.remove(packageName) }
        } ?: return
        BEnvironment.getPackageConf(packageName).delete()
        RemoveUserExecutor().exec(settings, userId)
        SandboxApkFiles.remove(settings.pkg.baseCodePath)
        Slog.i(TAG, "Uninstalled $packageName")
    }

    /** The applications whose code the sandbox keeps itself. */
    override fun getPrivateApkApplications(userId: Int): List<ApplicationInfo> =
        snapshot().filter { PackageManagerCompat.isHostBackingPath(it.pkg.baseCodePath) }
            .mapNotNull { getApplicationInfo(it.pkg.packageName, 0, userId) }

    fun getInstalledPackagesAsUser(userId: Int): List<InstalledPackage> =
        if (userId != 0) emptyList() else snapshot().map { InstalledPackage(userId, it.pkg.packageName) }

    private fun snapshot(): List<BPackageSettings> = synchronized(packages) { packages.values.toList() }

    fun getPackageInfo(packageName: String?, flags: Int, userId: Int): PackageInfo? {
        val settings = settings(packageName, userId) ?: return null
        val state = settings.state
        return PackageParser.generatePackageInfo(
            settings.pkg.parsed, null, flags, state.firstInstallTime, state.lastUpdateTime,
            state.grantedPermissions, FrameworkPackageUserState.DEFAULT, userId,
        )?.also { info -> info.applicationInfo?.let { fix(it, settings, userId) } }
    }

    fun getApplicationInfo(packageName: String?, flags: Int, userId: Int): ApplicationInfo? {
        val settings = settings(packageName, userId) ?: return null
        return PackageParser.generateApplicationInfo(
            settings.pkg.parsed, flags, FrameworkPackageUserState.DEFAULT, userId,
        )?.let { fix(it, settings, userId) }
    }

    // The app runs under the sandbox's own uid and data folders.
    private fun fix(info: ApplicationInfo, settings: BPackageSettings, userId: Int): ApplicationInfo {
        info.uid = BUserHandle.getUid(userId, settings.appId)
        info.dataDir = BEnvironment.getDataDir(info.packageName, userId).path
        info.deviceProtectedDataDir = BEnvironment.getDeDataDir(info.packageName, userId).path
        info.credentialProtectedDataDir = info.dataDir
        info.nativeLibraryDir = SandboxApkFiles.nativeLibraryDirectory(File(settings.pkg.baseCodePath), info).path
        return info
    }

    fun getActivityInfo(component: ComponentName, flags: Int, userId: Int): ActivityInfo? =
        component(component, userId) { it.activities }?.let { activityInfo(it, flags, userId) }

    fun getReceiverInfo(component: ComponentName, flags: Int, userId: Int): ActivityInfo? =
        component(component, userId) { it.receivers }?.let { activityInfo(it, flags, userId) }

    fun getServiceInfo(component: ComponentName, flags: Int, userId: Int): ServiceInfo? =
        component(component, userId) { it.services }?.let { serviceInfo(it, flags, userId) }

    fun getProviderInfo(component: ComponentName, flags: Int, userId: Int): ProviderInfo? =
        component(component, userId) { it.providers }?.let { providerInfo(it, flags, userId) }

    private fun <T : PackageParser.Component<*>> component(
        name: ComponentName,
        userId: Int,
        list: (PackageParser.Package) -> List<T>,
    ): T? = settings(name.packageName, userId)?.let { settings ->
        list(settings.pkg.parsed).firstOrNull { it.className == name.className }
    }

    private fun activityInfo(activity: PackageParser.Activity, flags: Int, userId: Int): ActivityInfo =
        PackageParser.generateActivityInfo(activity, flags, FrameworkPackageUserState.DEFAULT, userId)
            .also { info -> getApplicationInfo(info.packageName, flags, userId)?.let { info.applicationInfo = it } }

    private fun serviceInfo(service: PackageParser.Service, flags: Int, userId: Int): ServiceInfo =
        PackageParser.generateServiceInfo(service, flags, FrameworkPackageUserState.DEFAULT, userId)
            .also { info -> getApplicationInfo(info.packageName, flags, userId)?.let { info.applicationInfo = it } }

    private fun providerInfo(provider: PackageParser.Provider, flags: Int, userId: Int): ProviderInfo =
        PackageParser.generateProviderInfo(provider, flags, FrameworkPackageUserState.DEFAULT, userId)
            .also { info -> getApplicationInfo(info.packageName, flags, userId)?.let { info.applicationInfo = it } }

    /** The first activity of an installed package whose filters take the intent (or that it names). */
    fun resolveActivity(intent: Intent, flags: Int, resolvedType: String?, userId: Int): ResolveInfo? =
        resolve(intent, resolvedType, userId, { it.activities }) { ResolveInfo().apply { activityInfo = activityInfo(it, flags, userId) } }

    fun resolveService(intent: Intent, flags: Int, resolvedType: String?, userId: Int): ResolveInfo? =
        resolve(intent, resolvedType, userId, { it.services }) { ResolveInfo().apply { serviceInfo = serviceInfo(it, flags, userId) } }

    /** The receivers declared by installed packages whose filters take the broadcast. */
    fun queryBroadcastReceivers(intent: Intent, resolvedType: String?, userId: Int): List<ActivityInfo> {
        if (userId != 0) return emptyList()
        return snapshot().filter { intent.`package` == null || it.pkg.packageName == intent.`package` }.flatMap { settings ->
            settings.pkg.parsed.receivers.filter { receiver ->
                val explicit = intent.component
                if (explicit != null) {
                    explicit.packageName == settings.pkg.packageName && explicit.className == receiver.className
                } else {
                    receiver.intents.any {
                        it.match(intent.action, resolvedType ?: intent.type, intent.scheme, intent.data, intent.categories, TAG) >= 0
                    }
                }
            }.map { activityInfo(it, 0, userId) }
        }
    }

    /** Like resolveActivity, for launches from inside the sandbox: only packages the sandbox holds. */
    fun resolveVirtualActivityForSandboxLaunch(
        intent: Intent,
        flags: Int,
        resolvedType: String?,
        userId: Int,
    ): ResolveInfo? = resolveActivity(intent, flags, resolvedType, userId)

    private fun <T : PackageParser.Component<out PackageParser.IntentInfo>> resolve(
        intent: Intent,
        resolvedType: String?,
        userId: Int,
        list: (PackageParser.Package) -> List<T>,
        make: (T) -> ResolveInfo,
    ): ResolveInfo? {
        if (userId != 0) return null
        val explicit = intent.component
        val candidates = snapshot().filter { intent.`package` == null || it.pkg.packageName == intent.`package` }
        for (settings in candidates) {
            for (component in list(settings.pkg.parsed)) {
                if (explicit != null) {
                    if (explicit.packageName == settings.pkg.packageName && explicit.className == component.className) {
                        return make(component)
                    }
                    continue
                }
                val matches = component.intents.any {
                    it.match(intent.action, resolvedType ?: intent.type, intent.scheme, intent.data, intent.categories, TAG) >= 0
                }
                if (matches) return make(component)
            }
        }
        return null
    }

    fun resolveContentProvider(authority: String?, flags: Int, userId: Int): ProviderInfo? {
        if (authority == null || userId != 0) return null
        for (settings in snapshot()) {
            val provider = settings.pkg.parsed.providers.firstOrNull {
                it.info.authority?.split(';')?.contains(authority) == true
            } ?: continue
            return providerInfo(provider, flags, userId)
        }
        return null
    }

    fun resolveVirtualContentProvider(authority: String?, flags: Int, userId: Int): ProviderInfo? =
        resolveContentProvider(authority, flags, userId)

    fun ownsVirtualProvider(authority: String?, userId: Int): Boolean =
        resolveContentProvider(authority, 0, userId) != null

    fun getLaunchIntentForPackage(packageName: String, userId: Int): Intent? {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName)
        val info = resolveActivity(main, 0, null, userId)?.activityInfo ?: return null
        return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(info.packageName, info.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * A permission is granted when the package requests it and either granted it at run time or it
     * is no runtime (dangerous) permission of the platform.
     */
    fun isPermissionGrantedForPackage(packageName: String?, permission: String?, userId: Int): Boolean {
        val settings = settings(packageName, userId) ?: return false
        if (permission == null) return false
        if (permission !in settings.pkg.parsed.requestedPermissions) return false
        if (permission in settings.state.deniedPermissions) return false
        return permission in settings.state.grantedPermissions || !isRuntimePermission(permission)
    }

    /** 0 granted, 1 requestable, 2 not requestable (the platform's permission request states). */
    fun getPermissionRequestState(packageName: String?, permission: String, userId: Int): Int {
        val settings = settings(packageName, userId) ?: return 2
        return when {
            isPermissionGrantedForPackage(packageName, permission, userId) -> 0
            permission in settings.pkg.parsed.requestedPermissions -> 1
            else -> 2
        }
    }

    fun grantRuntimePermission(packageName: String, permission: String, userId: Int): Boolean {
        val settings = settings(packageName, userId) ?: return false
        if (permission !in settings.pkg.parsed.requestedPermissions) return false
        synchronized(packages) {
            settings.state.grantedPermissions.add(permission)
            settings.state.deniedPermissions.remove(permission)
            PackageSettingsStore.write(settings)
        }
        return true
    }

    /** Marks the package launched (no longer stopped); false when it is not installed. */
    fun preparePackageForLaunch(packageName: String, userId: Int): Boolean {
        val settings = settings(packageName, userId) ?: return false
        if (settings.state.stopped) {
            synchronized(packages) {
                settings.state.stopped = false
                PackageSettingsStore.write(settings)
            }
        }
        return true
    }

    private fun isRuntimePermission(permission: String): Boolean = runCatching {
        BlackBoxCore.getPackageManager().getPermissionInfo(permission, 0).protection ==
            PermissionInfo.PROTECTION_DANGEROUS
    }.getOrDefault(false)

    /** A stable Settings.Secure.ANDROID_ID per package and user; null when not installed. */
    fun getAndroidId(packageName: String, userId: Int): String? {
        val settings = settings(packageName, userId) ?: return null
        return Md5Utils.md5("$packageName:$userId:${settings.appId}")?.substring(0, 16)
    }

    /** The sandbox app that handles web links, if any. */
    fun getSandboxBrowserPackage(userId: Int): String? {
        val web = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.com"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        return resolveActivity(web, 0, null, userId)?.activityInfo?.packageName
    }

    companion object {
        private const val TAG = "BPackageManagerService"
        private const val FIRST_APP_ID = 10000
        private val sService = BPackageManagerService()

        @JvmStatic
        fun get(): BPackageManagerService = sService

        /** The package's code: its folder for a split package, else its base APK. */
        @JvmStatic
        fun getInstalledPackageCodePath(info: ApplicationInfo): String =
            if (!info.splitSourceDirs.isNullOrEmpty()) File(info.sourceDir).parent!! else info.sourceDir

        @JvmStatic
        fun parse(code: File): PackageParser.Package {
            val parser = PackageParser()
            val parsed = parser.parsePackage(code, 0)
            try {
                PackageParser.collectCertificates(parsed, false)
            } catch (e: PackageParser.PackageParserException) {
                // Where the platform's verifier cannot run, the APK's JAR signature is checked.
                val signers = jarSigners(File(parsed.baseCodePath)) ?: throw e
                parsed.mSigningDetails = PackageParser.SigningDetails(signers, 1)
            }
            // As the platform's package scan does: the app runs in a process named after it, and
            // a component without its own process runs in the app's.
            val app = parsed.applicationInfo
            app.processName = app.processName ?: app.packageName
            parsed.activities.forEach { it.info.processName = it.info.processName ?: app.processName }
            parsed.receivers.forEach { it.info.processName = it.info.processName ?: app.processName }
            parsed.services.forEach { it.info.processName = it.info.processName ?: app.processName }
            parsed.providers.forEach { it.info.processName = it.info.processName ?: app.processName }
            return parsed
        }

        /** The certificates every entry of a JAR-signed APK is signed with; null when unsigned or altered. */
        private fun jarSigners(apk: File): Array<Signature>? = runCatching {
            JarFile(apk, true).use { jar ->
                var signers: Set<Certificate>? = null
                for (entry in jar.entries()) {
                    if (entry.isDirectory || entry.name.startsWith("META-INF/")) continue
                    jar.getInputStream(entry).use { it.readBytes() }
                    val certificates = entry.certificates?.toSet() ?: return@runCatching null
                    if (signers != null && signers != certificates) return@runCatching null
                    signers = certificates
                }
                signers?.map { Signature(it.encoded) }?.toTypedArray()
            }
        }.getOrNull()
    }
}
