/*
 * Wraps a Context so that each lookup of system services, assets, resources, package manager,
 * content resolver and class loader is tried on the base context first. If that call throws, the
 * lookup goes to the context from BlackBoxCore instead, and the constructor already uses that same
 * context when base is null. The package name comes from the constructor argument, then the base,
 * then "unknown". Content resolvers from either source pass through
 * ContextCompat.fixContentResolverPackage before they are returned.
 */
package top.drararen.blackbox.utils

import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Resources

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.utils.compat.ContextCompat

/**
 * 安全的Context包装器
 * 提供安全的Context实现，避免空指针异常和其他问题
 */
class SafeContextWrapper(base: Context?, private val packageName: String?) : ContextWrapper(base ?: BlackBoxCore.getContext()) {
    
    companion object {
        /**
         * Tag for Slog warnings; each caught exception is logged with its message only, not its
         * stack trace.
         */
        private const val TAG = "SafeContextWrapper"
    }
    
    // 安全的，作为最后手段
    private val fallbackContext: Context = BlackBoxCore.getContext()
    
    /**
     * Because this returns fallbackContext whenever mBase is null, the null checks in the methods
     * below always pass, and their fallback branches run only when the base call throws.
     */
    override fun getBaseContext(): Context? {
        // 确保总是返回非空的基础Context
        return super.getBaseContext() ?: fallbackContext
    }
    
    /**
     * The application context is wrapped in a new SafeContextWrapper carrying this wrapper's
     * resolved package name. For example, a wrapper built with "a.b" hands "a.b" on even if the
     * application context reports another name. A null application context or any exception
     * returns this wrapper instead.
     */
    override fun getApplicationContext(): Context {
        return try {
            // 尝试获取应用上下文，如果失败则返回自身
            baseContext?.applicationContext?.let { appContext ->
                // 包装应用上下文，确保它也是安全的
                SafeContextWrapper(appContext, getPackageName())
            } ?: this
        } catch (e: Exception) {
            Slog.w(TAG, "Error getting application context from base context: ${e.message}")
            this
        }
    }
    
    override fun getPackageName(): String {
        // Example: a null constructor name with a base name of "x.y" gives "x.y"; if both are
        // null, the result is "unknown".
        return packageName ?: baseContext?.packageName ?: "unknown"
    }
    
    override fun getSystemService(name: String): Any? {
        try {
            // 尝试从基础Context获取系统服务
            val context = baseContext
            if (context != null) {
                // A null service returned by the base is passed back as is and is not retried on
                // the fallback.
                return context.getSystemService(name)
            }
        } catch (e: Exception) {
            Slog.w(TAG, "Error getting system service from base context: ${e.message}")
        }
        // 如果失败，尝试从fallback Context获取
        return fallbackContext.getSystemService(name)
    }
    
    override fun getAssets(): AssetManager {
        try {
            // 尝试从基础Context获取Assets
            val context = baseContext
            if (context != null) {
                return context.assets
            }
        } catch (e: Exception) {
            Slog.w(TAG, "Error getting assets from base context: ${e.message}")
        }
        // 如果失败，使用fallback Context
        return fallbackContext.assets
    }
    
    override fun getResources(): Resources {
        try {
            // 尝试从基础Context获取Resources
            val context = baseContext
            if (context != null) {
                return context.resources
            }
        } catch (e: Exception) {
            Slog.w(TAG, "Error getting resources from base context: ${e.message}")
        }
        // After the fallback, the last resort is a Resources built with null assets, metrics and
        // configuration. If that constructor throws, the fallback is asked once more, and any
        // exception from that call propagates.
        return try {
            // 如果失败，尝试从fallback Context获取
            fallbackContext.resources
        } catch (e2: Exception) {
            Slog.w(TAG, "Error getting fallback resources: ${e2.message}")
            // 如果还是失败，创建一个最小的Resources实例
            try {
                Resources(null, null, null)
            } catch (e3: Exception) {
                Slog.w(TAG, "Error creating minimal resources: ${e3.message}")
                // 如果完全失败，返回fallback Resources
                fallbackContext.resources
            }
        }
    }
    
    override fun getPackageManager(): PackageManager {
        try {
            // 尝试从基础Context获取PackageManager
            val context = baseContext
            if (context != null) {
                return context.packageManager
            }
        } catch (e: Exception) {
            Slog.w(TAG, "Error getting package manager from base context: ${e.message}")
        }
        // 如果失败，尝试从fallback Context获取
        return try {
            fallbackContext.packageManager
        } catch (e2: Exception) {
            Slog.w(TAG, "Error getting fallback package manager: ${e2.message}")
            // 如果还是失败，返回fallback Context的PackageManager
            fallbackContext.packageManager
        }
    }
    
    /**
     * Either branch runs the resolver through ContextCompat.fixContentResolverPackage. An
     * exception on the fallback path is not caught.
     */
    override fun getContentResolver(): ContentResolver {
        try {
            // 尝试从基础Context获取ContentResolver
            val context = baseContext
            if (context != null) {
                val resolver: ContentResolver = context.contentResolver
                // 使用ContextCompat包装ContentResolver
                return ContextCompat.fixContentResolverPackage(resolver)
            }
        } catch (e: Exception) {
            Slog.w(TAG, "Error getting content resolver from base context: ${e.message}")
        }
        // 如果失败，尝试从fallback Context获取
        val fallbackResolver: ContentResolver = fallbackContext.contentResolver
        return ContextCompat.fixContentResolverPackage(fallbackResolver)
    }
    
    /**
     * Uses the same base-then-fallback order as getAssets.
     */
    override fun getClassLoader(): ClassLoader {
        try {
            // 尝试从基础Context获取ClassLoader
            val context = baseContext
            if (context != null) {
                return context.classLoader
            }
        } catch (e: Exception) {
            Slog.w(TAG, "Error getting class loader from base context: ${e.message}")
        }
        // 如果失败，使用fallback Context
        return fallbackContext.classLoader
    }
}
