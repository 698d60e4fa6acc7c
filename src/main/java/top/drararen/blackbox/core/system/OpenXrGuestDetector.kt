package top.drararen.blackbox.core.system

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import dalvik.system.BaseDexClassLoader

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

import kotlin.jvm.JvmStatic

import top.drararen.blackbox.core.system.pm.BPackageManagerService

/**
 * Identifies guest packages that need the engine's own OpenXR runtime.
 */
object OpenXrGuestDetector {
    internal enum class Mode {
        OPENXR,
        UNITY_OCULUS
    }

    private const val OPENXR_FEATURE = "android.software.xr.api.openxr"
    private const val VR_HEADTRACKING_FEATURE = "android.hardware.vr.headtracking"
    private const val OCULUS_SUPPORTED_DEVICES_META = "com.oculus.supportedDevices"
    private const val OCULUS_VR_CATEGORY_META = "com.oculus.intent.category.VR"
    private const val OCULUS_PASSTHROUGH_FEATURE = "com.oculus.feature.PASSTHROUGH"
    private const val PHONE_RUNTIME = "biggerdroid_openxr"
    private const val PICO_RUNTIME = "xrdroid_openxr_pico"
    private const val PICO_APP_TYPE_META = "com.picovr.type"
    private const val PICO_PLUGIN_SO = "libpxr_api.so"
    private const val UNITY_OCULUS_PLUGIN_SO = "libOculusXRPlugin.so"
    // Flags used when fetching a guest's package info for classification.
    const val PACKAGE_INFO_FLAGS =
            PackageManager.GET_META_DATA or
                    PackageManager.GET_CONFIGURATIONS
    @JvmStatic
    val isPicoDevice =
            Build.BRAND.equals("Pico", ignoreCase = true) ||
                    Build.MANUFACTURER.equals("Pico", ignoreCase = true)
    private const val OPENXR_LOADER_SO = "libopenxr_loader.so"

    /** True when the current process has an engine-owned OpenXR submission bridge available. */
    @JvmStatic
    fun isRuntimeAvailable(): Boolean = runtimeLibrary() != null

    @JvmStatic
    fun runtimeLibrary(): String? {
        // Without a BaseDexClassLoader no library lookup is possible, so no runtime is reported.
        val loader = javaClass.classLoader as? BaseDexClassLoader
                ?: return null
        // On a Pico device the Pico runtime wins when bundled; otherwise the phone runtime or
        // null.
        if (isPicoDevice && loader.findLibrary(PICO_RUNTIME) != null) return PICO_RUNTIME
        if (loader.findLibrary(PHONE_RUNTIME) != null) return PHONE_RUNTIME
        return null
    }

    // Checks only the extracted native library directory.
    private fun hasNativeLibrary(appInfo: ApplicationInfo, name: String): Boolean {
        val dir = appInfo.nativeLibraryDir
        return !dir.isNullOrBlank() && File(dir, name).isFile
    }

    // True when the Pico plugin is extracted or packaged for a supported ABI.
    private fun hasPicoPlugin(appInfo: ApplicationInfo): Boolean {
        if (hasNativeLibrary(appInfo, PICO_PLUGIN_SO)) return true
        // Otherwise look for the plugin inside the base and split APKs.
        return listOfNotNull(appInfo.sourceDir)
                .plus(appInfo.splitSourceDirs.orEmpty())
                .any { candidate ->
                    try {
                        // An unreadable APK counts as not containing the plugin.
                        ZipFile(candidate).use { apk ->
                            Build.SUPPORTED_ABIS.any { abi ->
                                apk.getEntry("lib/$abi/$PICO_PLUGIN_SO") != null
                            }
                        }
                    } catch (_: IOException) {
                        false
                    }
                }
    }

    internal fun classify(info: PackageInfo?): Mode? {
        // A null package or application info means no mode.
        val app = info?.applicationInfo ?: return null
        val features = info.reqFeatures ?: emptyArray()
        val meta = app.metaData

        // On a Pico device, a declared VR app carrying the Pico plugin runs on OpenXR directly.
        if (isPicoDevice &&
                        meta?.getString(PICO_APP_TYPE_META) == "vr" &&
                        hasPicoPlugin(app)
        ) return Mode.OPENXR

        val declaresOculusDevices = meta?.containsKey(OCULUS_SUPPORTED_DEVICES_META) == true
        val openXr = features.any { it.name == OPENXR_FEATURE }
        // Headtracking counts only when the OpenXR feature is absent.
        val handheldVr = !openXr && features.any { it.name == VR_HEADTRACKING_FEATURE }
        if (!openXr && !handheldVr) return null

        val loader = hasNativeLibrary(app, OPENXR_LOADER_SO)
        // Headtracking-only guests also need Oculus metadata, passthrough or the OpenXR loader.
        val lacksOculusMeta = !declaresOculusDevices && meta?.containsKey(OCULUS_VR_CATEGORY_META) != true
        val passthroughOk =
                !lacksOculusMeta || features.any { it.name == OCULUS_PASSTHROUGH_FEATURE } || loader
        // Guests declaring the OpenXR feature skip this check.
        if (!openXr && !passthroughOk) return null

        // Oculus-targeted guests shipping both the loader and Unity's Oculus XR plugin.
        if (declaresOculusDevices && loader && hasNativeLibrary(app, UNITY_OCULUS_PLUGIN_SO)) {
            return Mode.UNITY_OCULUS
        }
        return Mode.OPENXR
    }

    internal fun isEnabled(packageName: String?, userId: Int): Boolean {
        // The runtime is checked first, so no package lookup happens without one.
        if (packageName.isNullOrBlank() || !isRuntimeAvailable()) return false
        val info = BPackageManagerService.get().getPackageInfo(packageName, PACKAGE_INFO_FLAGS, userId)
        return classify(info) != null
    }

    /**
     * False for the Pico runtime and when no runtime is found.
     */
    fun usesSbsSurface(): Boolean = runtimeLibrary() == PHONE_RUNTIME
}
