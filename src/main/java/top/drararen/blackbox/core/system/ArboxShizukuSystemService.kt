/*
 * Reaches Android system services through Shizuku entirely by reflection, looking up the Shizuku
 * classes by name at call time. Every entry point first makes sure this process holds a live
 * Shizuku binder, requesting one and polling briefly if the ping fails. Service binders are
 * fetched by name, wrapped in ShizukuBinderWrapper and cached in a map guarded by the object's
 * monitor. transact forwards a call through the cached binder and drops the entry on any failure,
 * so the next call fetches it again; the Shizuku uid decides which caller identity is reported.
 */
package top.drararen.blackbox.core.system

import android.content.Context
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock
import java.lang.reflect.InvocationTargetException
import java.util.HashMap
import top.drararen.blackbox.utils.Slog

object ArboxShizukuSystemService {
    private const val TAG = "ArboxShizukuSystemService"
    private const val UID_ROOT = 0
    private const val UID_SYSTEM = 1000
    private const val UID_SHELL = 2000

    /**
     * Cache of wrapped binders by service name, touched only inside the synchronized service and
     * invalidate.
     */
    private val services = HashMap<String, IBinder>()
    /**
     * Names whose failure was already logged, so a missing service is warned about once until a
     * lookup succeeds.
     */
    private val unavailableLogged = HashMap<String, Boolean>()

    @JvmStatic
    fun callingPackageForService(context: Context): String {
        ensureShizukuBinderReady(context)
        val uid = shizukuUid()
        Slog.i(TAG, "Resolve privileged calling package uid=$uid")
        // Maps the uid to an identity a system service accepts, e.g. 2000 gives com.android.shell;
        // the -1 from an unreadable uid falls to the else branch and throws.
        return when (uid) {
            UID_ROOT -> "root"
            UID_SHELL -> "com.android.shell"
            UID_SYSTEM -> "android"
            else -> throw IllegalStateException("Unsupported Shizuku UID $uid")
        }
    }

    @JvmStatic
    fun callingUidForService(context: Context): Int {
        ensureShizukuBinderReady(context)
        return shizukuUid()
    }

    private fun ensureShizukuBinderReady(context: Context) {
        val shizuku = Class.forName("rikka.shizuku.Shizuku")
        val pingBinder = shizuku.getMethod("pingBinder")
        if (pingBinder.invoke(null) as? Boolean == true) return
        val provider = Class.forName("rikka.shizuku.ShizukuProvider")
        val request = provider.getMethod("requestBinderForNonProviderProcess", Context::class.java)
        request.invoke(null, context.applicationContext)
        // Polls every 25 ms against a one-second uptime deadline, about forty pings, before giving
        // up with an exception.
        val deadline = SystemClock.uptimeMillis() + 1_000
        while (true) {
            if (pingBinder.invoke(null) as? Boolean == true) {
                Slog.i(TAG, "Received Shizuku binder in sandbox process")
                return
            }
            SystemClock.sleep(25)
            if (SystemClock.uptimeMillis() >= deadline) break
        }
        throw IllegalStateException("Shizuku binder not received in sandbox process")
    }

    @JvmStatic
    @Synchronized
    fun invalidate(serviceName: String) {
        services.remove(serviceName)
    }

    @JvmStatic
    @Synchronized
    fun service(context: Context, serviceName: String): IBinder? {
        // A cached binder is returned without rechecking Shizuku; stale entries are dropped
        // through invalidate.
        services[serviceName]?.let { return it }
        // Any failure, including a missing Shizuku binder or a failed reflective lookup, becomes
        // null instead of a thrown error.
        return runCatching {
            ensureShizukuBinderReady(context)
            val helper = Class.forName("rikka.shizuku.SystemServiceHelper")
            val getSystemService = helper.getMethod("getSystemService", String::class.java)
            val underlying = getSystemService.invoke(null, serviceName) as? IBinder
                ?: throw IllegalStateException("$serviceName service binder unavailable")
            val wrapper = Class.forName("rikka.shizuku.ShizukuBinderWrapper")
            val constructor = wrapper.getConstructor(IBinder::class.java)
            (constructor.newInstance(underlying) as? IBinder)
                ?: throw IllegalStateException("ShizukuBinderWrapper is not an IBinder")
        }.getOrElse { error ->
            if (unavailableLogged[serviceName] != true) {
                Slog.w(TAG, "Shizuku $serviceName binder unavailable", error)
                unavailableLogged[serviceName] = true
            }
            null
        }?.also {
            services[serviceName] = it
            unavailableLogged.remove(serviceName)
        }
    }

    /**
     * Any reflective failure or non-Int result becomes -1.
     */
    private fun shizukuUid(): Int = runCatching {
        Class.forName("rikka.shizuku.Shizuku").getMethod("getUid").invoke(null) as? Int
    }.getOrNull() ?: -1

    @JvmStatic
    @Throws(Exception::class)
    fun transact(
        context: Context,
        serviceName: String,
        descriptor: String,
        canonicalCode: Int,
        data: Parcel,
        reply: Parcel,
        flags: Int,
        operation: String,
    ): Boolean {
        val binder = service(context, serviceName)
        // A non-positive code is refused up front with the same message as a missing binder.
        if (binder == null || canonicalCode <= 0) {
            throw IllegalStateException("Shizuku $serviceName binder unavailable for $operation")
        }
        // The reply goes into a scratch parcel first, so a remote exception is checked before
        // anything reaches the caller's reply.
        val forwarded = Parcel.obtain()
        try {
            val invoked = ArboxBinderForwarder.transact(binder, descriptor, canonicalCode, data, forwarded, flags)
            if (!invoked) {
                throw IllegalStateException("Shizuku $serviceName binder rejected $operation")
            }
            forwarded.setDataPosition(0)
            // Rethrows an exception written by the remote side, which sends control to the catch
            // below and drops the cached binder.
            forwarded.readException()
            forwarded.setDataPosition(0)
            // Copies the whole forwarded reply, exception header included, so the caller reads it
            // like a direct reply.
            reply.appendFrom(forwarded, 0, forwarded.dataSize())
            return true
        } catch (error: Throwable) {
            invalidate(serviceName)
            throw error.asException("Shizuku $operation failed")
        } finally {
            forwarded.recycle()
        }
    }

    @JvmStatic
    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class,
    )
    fun wrapBinder(context: Context, binder: IBinder): IBinder {
        ensureShizukuBinderReady(context)
        val wrapper = Class.forName("rikka.shizuku.ShizukuBinderWrapper")
        val constructor = wrapper.getConstructor(IBinder::class.java)
        return (constructor.newInstance(binder) as? IBinder)
            ?: throw IllegalStateException("ShizukuBinderWrapper is not an IBinder")
    }

    /**
     * Exceptions pass through unchanged; other throwables are wrapped so the declared Exception
     * type holds.
     */
    private fun Throwable.asException(message: String): Exception =
        this as? Exception ?: IllegalStateException(message, this)
}
