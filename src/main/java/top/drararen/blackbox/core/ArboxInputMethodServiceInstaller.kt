/*
 * Replaces the input method manager interface used inside this process with a dynamic proxy, so
 * that soft keyboard requests can be answered or adjusted before they reach the real service.
 * install gets the real interface from ServiceManager and wraps it in a Handler-backed proxy. It
 * then patches three holders in order: the mService of the context's manager, the mService of the
 * InputMethodManager singleton, and static fields of the global invoker class. Each patcher
 * returns how many fields it replaced and appends name=value lines to one shared report, which
 * install returns after a success or failure header.
 */
package top.drararen.blackbox.core

import android.content.Context
import android.os.IBinder
import android.os.IInterface
import android.os.ServiceManager
import android.text.InputType
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import java.lang.reflect.Field
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import kotlin.jvm.JvmStatic
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.ArctrlHostedImePolicy

object ArboxInputMethodServiceInstaller {
    private const val SERVICE_NAME = "input_method"
    private const val SERVICE_INTERFACE = "com.android.internal.view.IInputMethodManager"
    private const val SERVICE_STUB = "$SERVICE_INTERFACE\$Stub"
    private const val GLOBAL_INVOKER = "android.view.inputmethod.IInputMethodManagerGlobalInvoker"

    @JvmStatic
    fun install(context: Context?): String {
        val report = StringBuilder()
        return try {
            // A null result ends install with a stage=real-service failure before any field is
            // touched, so nothing is half-installed.
            val realService = asInterface(ServiceManager.getService(SERVICE_NAME))
                ?: return "success=false\nstage=real-service\nmessage=null"
            val proxyClass = Class.forName(SERVICE_INTERFACE)
            val proxy = Proxy.newProxyInstance(
                proxyClass.classLoader,
                arrayOf(proxyClass),
                Handler(realService)
            )
            // A null context makes patchManager record context=null and count 0, but the singleton
            // and global patches still run.
            val manager = context?.getSystemService(Context.INPUT_METHOD_SERVICE)
            // The result is the number of fields replaced, so context and singleton plus one
            // global field gives 3. If the singleton is the same object the context returned, its
            // mService already holds the proxy, so it is reported as already and adds 0.
            val patched = patchManager(manager, proxy, report, "context") +
                patchSingleton(proxy, report) +
                patchGlobalInvoker(proxy, report)
            "success=true\nstage=in-process\npatched=$patched$report"
        } catch (throwable: Throwable) {
            // Reflective calls wrap failures, so the cause is reported when one exists.
            val target = throwable.cause ?: throwable
            "success=false\nstage=install\nmessage=${target.javaClass.simpleName}: ${target.message}$report"
        }
    }

    private fun asInterface(binder: IBinder?): Any? {
        if (binder == null) return null
        // The stub's static asInterface is looked up by name and invoked with a null receiver; its
        // result is the object every proxied call is forwarded to.
        return Class.forName(SERVICE_STUB)
            .getDeclaredMethod("asInterface", IBinder::class.java)
            .apply { isAccessible = true }
            .invoke(null, binder)
    }

    private fun patchSingleton(proxy: Any?, report: StringBuilder): Int {
        return try {
            // findField also searches superclasses; if no class declares the field, the report
            // gets singleton=missing and the count is 0.
            val field = findField(InputMethodManager::class.java, "sInstance")
            if (field == null) {
                append(report, "singleton", "missing")
                0
            } else {
                field.isAccessible = true
                // The field is static, so it is read with a null receiver; if it holds null,
                // patchManager reports singleton=null.
                patchManager(field.get(null), proxy, report, "singleton")
            }
        } catch (throwable: Throwable) {
            append(report, "singleton", error(throwable))
            0
        }
    }

    private fun patchGlobalInvoker(proxy: Any?, report: StringBuilder): Int {
        return try {
            var patched = 0
            // Only static, non-final fields whose declared type is exactly the service interface
            // are replaced; every other field is skipped.
            Class.forName(GLOBAL_INVOKER).declaredFields.forEach { field ->
                if (!Modifier.isStatic(field.modifiers) || Modifier.isFinal(field.modifiers) ||
                    field.type.name != SERVICE_INTERFACE
                ) {
                    return@forEach
                }
                field.isAccessible = true
                // A field that already holds one of these proxies is left alone and not counted,
                // so install can be called again without stacking proxies.
                if (isInstalled(field.get(null))) {
                    append(report, "global.${field.name}", "already")
                } else {
                    field.set(null, proxy)
                    patched++
                    append(report, "global.${field.name}", "installed")
                }
            }
            // This line is also written when matching fields exist but all were already installed,
            // so the report can hold both already and no-field entries.
            if (patched == 0) append(report, "global", "no-field")
            patched
        } catch (_: ClassNotFoundException) {
            // A missing invoker class is reported as absent rather than as an error and adds 0.
            append(report, "global", "absent")
            0
        } catch (throwable: Throwable) {
            append(report, "global", error(throwable))
            0
        }
    }

    /**
     * Replaces manager.mService with the proxy and returns 1 only when a write happened. A null
     * manager, a missing field, an existing proxy or any reflection failure returns 0, with a
     * report entry under the owner name.
     */
    private fun patchManager(
        manager: Any?,
        proxy: Any?,
        report: StringBuilder,
        owner: String
    ): Int {
        if (manager == null) {
            append(report, owner, "null")
            return 0
        }
        return try {
            val field = findField(manager.javaClass, "mService")
            if (field == null) {
                append(report, "$owner.mService", "missing")
                0
            } else {
                field.isAccessible = true
                if (isInstalled(field.get(manager))) {
                    append(report, "$owner.mService", "already")
                    0
                } else {
                    field.set(manager, proxy)
                    append(report, "$owner.mService", "installed")
                    1
                }
            }
        } catch (throwable: Throwable) {
            append(report, "$owner.mService", error(throwable))
            0
        }
    }

    /**
     * Checks the handler type rather than object identity, so a proxy made by an earlier install
     * call, which has its own Handler, still counts as installed.
     */
    private fun isInstalled(value: Any?): Boolean {
        return value != null &&
            Proxy.isProxyClass(value.javaClass) &&
            Proxy.getInvocationHandler(value) is Handler
    }

    /**
     * Walks from type up through its superclasses and returns the first declared field with that
     * name; it returns null if none is found or if type is null.
     */
    private fun findField(type: Class<*>?, name: String): Field? {
        var current = type
        while (current != null) {
            try {
                return current.getDeclaredField(name)
            } catch (_: NoSuchFieldException) {
                current = current.superclass
            }
        }
        return null
    }

    private fun append(report: StringBuilder, name: String, value: String) {
        // Every entry starts on its own line, so the entries follow the header lines of install.
        report.append('\n').append(name).append('=').append(value)
    }

    private fun error(throwable: Throwable): String {
        val target = throwable.cause ?: throwable
        return target.javaClass.simpleName + ':' + target.message
    }

    /**
     * The invocation handler behind the proxy. Each call either is answered here or is forwarded
     * to realService with arguments that may have been rewritten.
     */
    class Handler(private val realService: Any) : InvocationHandler {
        override fun invoke(proxy: Any?, method: Method, args: Array<Any?>?): Any? {
            // asBinder is answered directly so the proxy exposes the real binder, and it skips all
            // argument processing.
            if (method.name == "asBinder" && args == null && realService is IInterface) {
                return realService.asBinder()
            }
            // This is a shallow copy, so the EditorInfo objects are still shared with the caller,
            // but the soft input mode that suppressAutomaticSystemIme replaces is written only
            // into the copy.
            val invocationArgs = args?.copyOf()
            patchEditorInfo(invocationArgs)
            // Only when the hosted policy owns the IME are show and hide calls answered with a
            // success value without calling the real service. They are matched by substring, so
            // differently named variants are caught as well.
            if (ArctrlHostedImePolicy.ownsCurrentProcessIme()) {
                val methodName = method.name
                when {
                    methodName.contains("showSoftInput") -> {
                        ArctrlHostedImePolicy.requestVisible(true)
                        return successfulResult(method.returnType)
                    }
                    methodName.contains("hideSoftInput") -> {
                        ArctrlHostedImePolicy.requestVisible(false)
                        return successfulResult(method.returnType)
                    }
                    // Focus starts are not answered here: their arguments are adjusted and then
                    // forwarded below.
                    methodName.startsWith("startInputOrWindowGainedFocus") ->
                        suppressAutomaticSystemIme(method, invocationArgs)
                }
            }
            return try {
                method.invoke(realService, *(invocationArgs ?: emptyArray()))
            } catch (throwable: Throwable) {
                // Rethrows the service's own exception rather than the reflection wrapper, so
                // callers see the same error a direct call would give.
                throw throwable.cause ?: throwable
            }
        }

        private fun patchEditorInfo(args: Array<Any?>?) {
            if (args == null) return
            // If there is no host package name, EditorInfo arguments are forwarded unchanged.
            val packageName = BlackBoxCore.getHostPkg() ?: return
            args.forEach { arg ->
                if (arg is EditorInfo) arg.packageName = packageName
            }
        }

        private fun suppressAutomaticSystemIme(method: Method, args: Array<Any?>?) {
            if (args == null) return

            val parameterTypes = method.parameterTypes
            // If there is no EditorInfo parameter, indexOfFirst gives -1: getOrNull returns null,
            // the mode index becomes -3, and nothing is changed.
            val editorInfoIndex = parameterTypes.indexOfFirst { it == EditorInfo::class.java }
            val editorInfo = args.getOrNull(editorInfoIndex) as? EditorInfo
            if (editorInfo != null && editorInfo.inputType != InputType.TYPE_NULL) {
                ArctrlHostedImePolicy.requestVisible(true, editorInfo)
            }

            // The soft input mode sits two parameters before the EditorInfo.
            val softInputModeIndex = editorInfoIndex - 2
            // For example, an EditorInfo at index 5 means the mode is read from index 3; an
            // EditorInfo at index 0 or 1 gives a negative index and the method returns.
            if (softInputModeIndex !in args.indices) return
            // A value at that position that is not an Int leaves the arguments as they are.
            val currentMode = args[softInputModeIndex] as? Int ?: return

            // Keeps only the state bits, so adjust bits such as ADJUST_RESIZE do not affect the
            // visibility check.
            val visibility = currentMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE
            if (
                visibility == WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE ||
                visibility == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            ) {
                ArctrlHostedImePolicy.requestVisible(true)
            }

            // Clears the state bits and sets ALWAYS_HIDDEN while keeping the other bits:
            // STATE_VISIBLE or ADJUST_RESIZE becomes ALWAYS_HIDDEN or ADJUST_RESIZE. The request
            // to show the keyboard was already passed to the policy above.
            args[softInputModeIndex] =
                currentMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE.inv() or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        }

        /**
         * A proxy that returns null for a primitive return type causes a NullPointerException, so
         * boolean and numeric types get a success-like value; other types, including void, get
         * null.
         */
        private fun successfulResult(returnType: Class<*>): Any? {
            return when (returnType) {
                java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> true
                Integer.TYPE, java.lang.Integer::class.java -> 1
                java.lang.Long.TYPE, java.lang.Long::class.java -> 1L
                java.lang.Float.TYPE, java.lang.Float::class.java -> 1f
                java.lang.Double.TYPE, java.lang.Double::class.java -> 1.0
                else -> null
            }
        }
    }
}
