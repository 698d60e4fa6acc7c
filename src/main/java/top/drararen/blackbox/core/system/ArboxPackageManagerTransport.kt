package top.drararen.blackbox.core.system

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Parcel
import android.os.Parcelable
import top.drararen.blackbox.core.system.pm.BPackageManagerService

/**
 * Answers a guest's package manager calls about packages installed in the sandbox from the
 * sandbox's package service; calls about any other package, and every other method, go to the
 * real package service.
 */
class ArboxPackageManagerTransport(
    context: Context,
    private val packageName: String,
    private val userId: Int,
    private val descriptor: String,
    private val transactionCounter: TransactionCounter,
) {
    /** Counts each transaction the proxy handles. */
    fun interface TransactionCounter {
        fun increment()
    }

    private val hostPackageName = context.packageName
    private val packages = BPackageManagerService.get()
    private val forwarder = ArboxBinderForwarder("package", descriptor)

    /** Canonical codes: only setSplashScreenTheme, which the sandbox accepts and keeps to itself. */
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        if (code != SET_SPLASH_SCREEN_THEME) return false
        transactionCounter.increment()
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
        reply.writeNoException()
        return true
    }

    /** Platform codes: the queries below are answered here, everything else is forwarded. */
    fun onPlatformTransaction(code: Int, data: Parcel, reply: Parcel): Boolean {
        val handled = try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            when (methods[code]) {
                "getPackageInfo" -> answer(reply, data.readString()) { packages.getPackageInfo(it, flags(data), userId) }
                "getApplicationInfo" -> answer(reply, data.readString()) { packages.getApplicationInfo(it, flags(data), userId) }
                "getActivityInfo" -> component(data, reply) { name, flags -> packages.getActivityInfo(name, flags, userId) }
                "getReceiverInfo" -> component(data, reply) { name, flags -> packages.getReceiverInfo(name, flags, userId) }
                "getServiceInfo" -> component(data, reply) { name, flags -> packages.getServiceInfo(name, flags, userId) }
                "getProviderInfo" -> component(data, reply) { name, flags -> packages.getProviderInfo(name, flags, userId) }
                "resolveIntent" -> intent(data, reply) { intent, type, flags -> packages.resolveActivity(intent, flags, type, userId) }
                "resolveService" -> intent(data, reply) { intent, type, flags -> packages.resolveService(intent, flags, type, userId) }
                "resolveContentProvider" -> {
                    val authority = data.readString()
                    val info = packages.resolveContentProvider(authority, flags(data), userId)
                    info != null && write(reply, info)
                }
                "checkPermission" -> {
                    val permission = data.readString()
                    val target = data.readString()
                    if (target != null && packages.isInstalled(target, userId) && permission != null) {
                        val granted = packages.isPermissionGrantedForPackage(target, permission, userId)
                        reply.writeNoException()
                        reply.writeInt(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)
                        true
                    } else false
                }
                "getInstallerPackageName" -> {
                    val target = data.readString()
                    if (target != null && packages.isInstalled(target, userId)) {
                        reply.writeNoException()
                        reply.writeString(hostPackageName)
                        true
                    } else false
                }
                else -> false
            }
        } catch (error: RuntimeException) {
            reply.setDataSize(0)
            reply.writeException(error)
            true
        }
        if (handled) {
            transactionCounter.increment()
            return true
        }
        reply.setDataSize(0)
        if (!forwarder.transactPlatformCode(code, data, reply, 0)) {
            reply.writeException(IllegalStateException("Package service unavailable for $packageName"))
        }
        return true
    }

    private fun flags(data: Parcel): Int {
        val flags = data.readLong().toInt()
        data.readInt()
        return flags
    }

    private fun answer(reply: Parcel, target: String?, query: (String) -> Parcelable?): Boolean {
        if (target == null || !packages.isInstalled(target, userId)) return false
        return write(reply, query(target))
    }

    private fun component(data: Parcel, reply: Parcel, query: (ComponentName, Int) -> Parcelable?): Boolean {
        val name = data.readTypedObject(ComponentName.CREATOR) ?: return false
        if (!packages.isInstalled(name.packageName, userId)) return false
        return write(reply, query(name, flags(data)))
    }

    private fun intent(data: Parcel, reply: Parcel, query: (Intent, String?, Int) -> Parcelable?): Boolean {
        val intent = data.readTypedObject(Intent.CREATOR) ?: return false
        val type = data.readString()
        val result = query(intent, type, flags(data)) ?: return false
        return write(reply, result)
    }

    private fun write(reply: Parcel, value: Parcelable?): Boolean {
        reply.writeNoException()
        reply.writeTypedObject(value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        return true
    }

    companion object {
        private const val SET_SPLASH_SCREEN_THEME = 112

        /** Platform code to method name, from the TRANSACTION_ constants of IPackageManager.Stub. */
        private val methods: Map<Int, String> by lazy {
            runCatching {
                Class.forName("android.content.pm.IPackageManager\$Stub").declaredFields
                    .filter { it.name.startsWith("TRANSACTION_") && it.type == Int::class.javaPrimitiveType }
                    .associate {
                        it.isAccessible = true
                        it.getInt(null) to it.name.removePrefix("TRANSACTION_")
                    }
            }.getOrDefault(emptyMap())
        }
    }
}
