/*
 * Acts as one process-wide entry point over a Runtime that is created lazily from HostedRuntime by
 * reflection. dispatch does that creation: it checks the API level and the caller UID, builds the
 * runtime at most once, sends the bundle to guest or service, and rethrows any failure as an
 * IllegalStateException that carries the deepest cause's message. Every other entry point only
 * forwards to the runtime, and until dispatch has run once it returns a neutral value: false,
 * null, Unit or FORWARD. Display ids are tracked apart from the runtime, but they are exposed only
 * once a runtime exists.
 */
package top.drararen.blackbox.app

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import black.android.app.ActivityContext
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import kotlin.jvm.JvmStatic
import top.drararen.blackbox.app.hosted.HostedPlatform
import top.drararen.blackbox.app.hosted.HostedRuntime
import top.drararen.blackreflection.BlackReflection

object HostedActivities {
    /**
     * Identity sentinel that controller returns when no runtime exists; as a fresh Any() it cannot
     * equal any result a real runtime returns.
     */
    val FORWARD = Any()
    private const val HARMONY_BUNDLE_SERVICE_FAILURE = "此应用需要 HarmonyOS 系统服务，请使用「投屏单应用」。"

    /**
     * Written only inside the synchronized block in dispatch and never reset; volatile lets the
     * lock-free readers in the other methods see the published instance.
     */
    @Volatile
    private var runtime: Runtime? = null
    /**
     * Concurrent key set, so displayOpened and displayClosed may run on any thread; opening the
     * same id twice stores it once.
     */
    private val hostedDisplays = ConcurrentHashMap.newKeySet<Int>()

    interface Runtime {
        fun guest(request: Bundle): Bundle?

        @Throws(
            RemoteException::class,
            ClassNotFoundException::class,
            IllegalAccessException::class,
            InstantiationException::class,
            InterruptedException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class,
            ExecutionException::class,
            TimeoutException::class,
        )
        fun service(request: Bundle): Bundle?
        fun owns(token: IBinder): Boolean
        fun prepare(activity: Activity)
        fun start(
            token: IBinder?,
            intent: Intent,
            requestCode: Int,
            resultWho: String?,
            options: Bundle?,
        ): Boolean

        fun deliverLocalResult(
            token: IBinder?,
            who: String?,
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ): Boolean

        fun windowsChanged()
        fun processViewport(): Configuration?

        @Throws(IllegalAccessException::class, InvocationTargetException::class)
        fun controller(method: Method, args: Array<Any?>?): Any?
    }

    @JvmStatic
    fun dispatch(request: Bundle, guest: Boolean): Bundle? {
        // Set before the runtime reads anything, so Parcelable values from this app's classes
        // inside the bundle can be unmarshalled.
        request.classLoader = ArctrlSandboxPinState::class.java.classLoader
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw IllegalStateException("Hosted sessions require Android 10 or later")
        }
        // Binder.getCallingUid returns this process's own UID when no IPC is being handled, so
        // local calls pass and only binder calls from other UIDs are rejected.
        if (Binder.getCallingUid() != android.os.Process.myUid()) {
            throw IllegalStateException("Host UID required")
        }
        // Double-checked creation: a lock-free read first, then a second read under the object's
        // lock, so first calls made at the same time build only one HostedRuntime.
        val delegate = runtime ?: synchronized(this) {
            runtime ?: HostedRuntime::class.java.getDeclaredConstructor().newInstance()
                .also { runtime = it }
        }
        return try {
            if (guest) delegate.guest(request) else delegate.service(request)
        } catch (t: Throwable) {
            // Walks down to the innermost cause; the identity test stops on a cause that points to
            // itself. For example, InvocationTargetException → ExecutionException →
            // RemoteException yields the RemoteException.
            var cause = t
            while (cause.cause != null && cause.cause !== cause) cause = cause.cause!!
            Log.e("ArctrlHosted", "Hosted command failed", t)
            throw IllegalStateException(
                when {
                    // The fixed user message is used only for guest "create" requests whose root
                    // message contains "bms service error" and whose stack has a frame from the
                    // class named below.
                    guest &&
                        request.getString("operation") == "create" &&
                        cause.message?.contains("bms service error") == true &&
                        cause.stackTrace.any {
                            it.className == "ohos.abilityshell.HarmonyLoader"
                        } -> HARMONY_BUNDLE_SERVICE_FAILURE

                    // If the runtime already threw the fixed message, it is passed on unprefixed.
                    // Otherwise the text is "SimpleName: message", e.g. "TimeoutException: null"
                    // for a cause with no message. The original throwable t stays attached as the
                    // cause.
                    cause.message == HARMONY_BUNDLE_SERVICE_FAILURE -> HARMONY_BUNDLE_SERVICE_FAILURE
                    else -> "${cause.javaClass.simpleName}: ${cause.message}"
                },
                t,
            )
        }
    }

    @JvmStatic
    fun isHosted(activity: Activity): Boolean {
        // Without a runtime no activity counts as hosted; otherwise the activity's mToken, read
        // through the reflection wrapper, decides.
        val delegate = runtime ?: return false
        val token = BlackReflection.create(
            ActivityContext::class.java, activity, false,
        ).mToken()
        return delegate.owns(token)
    }

    @JvmStatic
    fun usesLocalToken(token: IBinder?): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        token != null && runtime?.owns(token) == true

    @JvmStatic
    fun prepare(activity: Activity) {
        runtime?.prepare(activity)
    }

    @JvmStatic
    fun start(
        token: IBinder?,
        intent: Intent,
        requestCode: Int,
        resultWho: String?,
        options: Bundle?,
    ): Boolean {
        // With no runtime this returns false; otherwise it returns the runtime's own answer.
        val delegate = runtime ?: return false
        return delegate.start(token, intent, requestCode, resultWho, options)
    }

    @JvmStatic
    fun deliverLocalResult(
        token: IBinder?,
        who: String?,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean = runtime?.deliverLocalResult(
        token,
        who,
        requestCode,
        resultCode,
        data,
    ) ?: false

    @JvmStatic
    fun windowsChanged() {
        runtime?.windowsChanged()
    }

    @JvmStatic
    fun processViewport(): Configuration? = runtime?.processViewport()

    @JvmStatic
    fun platformCompatibilityError(): String? =
        runCatching {
            when {
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {
                    throw IllegalStateException("需要 Android 10 或更高版本")
                }
                // HostedPlatform 仅在 30+ 上校验。
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> HostedPlatform()
            }
        }.exceptionOrNull()?.let { "当前系统的托管窗口接口不兼容：${it.message}" }

    @JvmStatic
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun controller(method: Method, args: Array<Any?>?): Any? {
        // FORWARD is returned only when there is no runtime; the runtime's own result, null
        // included, passes through unchanged.
        val delegate = runtime ?: return FORWARD
        return delegate.controller(method, args)
    }

    @JvmStatic
    fun displayOpened(displayId: Int) {
        hostedDisplays.add(displayId)
    }

    @JvmStatic
    fun displayClosed(displayId: Int) {
        hostedDisplays.remove(displayId)
    }

    @JvmStatic
    fun ownedDisplays(): Set<Int>? = if (runtime != null) hostedDisplays else null
}
