/*
 * Starts an activity through IActivityTaskManager, obtained from a Shizuku-provided activity_task
 * binder. The startActivity overload is picked by reflection and its arguments are filled in by
 * position. startActivityOnDisplay copies the intent with FLAG_ACTIVITY_NEW_TASK, finds the
 * method, builds the argument array and treats a non-negative result as success. Overloads may or
 * may not have a String at index 2, and findStartActivityMethod and buildStartActivityArgs both
 * allow for either layout.
 */
package top.drararen.blackbox.core.system

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

import java.lang.reflect.Method

import top.drararen.blackbox.utils.Slog

object ArboxShizukuActivityStarter {
    private const val TAG = "ArboxShizukuActivityStarter"
    private fun activityTaskManager(context: Context): Any {
        val binder = ArboxShizukuSystemService.service(context, "activity_task")
            ?: error("Shizuku activity_task binder unavailable")
        // asInterface wraps the raw binder in the interface proxy. A missing binder or a null
        // proxy raises an error.
        val asInterface = Class.forName("android.app.IActivityTaskManager\$Stub")
            .getDeclaredMethod("asInterface", IBinder::class.java)
            .apply { isAccessible = true }
        return (asInterface.invoke(null, binder) ?: error("IActivityTaskManager unavailable"))
    }

    private fun buildStartActivityArgs(
        parameters: Array<Class<*>>,
        callingPackage: String?,
        intent: Intent?,
        options: Bundle?,
    ): Array<Any?> {
        // For example, with a String at index 2 and twelve parameters: the intent goes to 3,
        // requestCode to 7, flags to 8, options to 10, and index 11 gets a default. Without that
        // String, the intent is at 2, options at 9, and defaults start at 10.
        val args = arrayOfNulls<Any>(parameters.size)
        args[0] = null
        args[1] = callingPackage

        var index = 2
        // The extra String slot is optional and is filled with null only when the overload
        // declares it.
        if (index < parameters.size && parameters[index] == String::class.java) {
            args[index] = null
            index++
        }

        // The intent is followed by three slots that are passed as null.
        args[index] = intent
        index++

        args[index] = null
        index++

        args[index] = null
        index++

        args[index] = null
        index++

        args[index] = -1
        index++ // requestCode

        args[index] = 0
        index++ // flags

        args[index] = null
        index++ // profilerInfo

        args[index] = options
        index++ // options

        for (i in index until parameters.size) {
            val type = parameters[i]
            args[i] = defaultValue(type)
        }

        return args
    }

    private fun defaultValue(type: Class<*>): Any? = when {
        !type.isPrimitive -> null
        type == Boolean::class.javaPrimitiveType -> false
        type == Char::class.javaPrimitiveType -> '\u0000'
        type == Byte::class.javaPrimitiveType -> 0.toByte()
        type == Short::class.javaPrimitiveType -> 0.toShort()
        type == Int::class.javaPrimitiveType -> 0
        type == Long::class.javaPrimitiveType -> 0L
        type == Float::class.javaPrimitiveType -> 0f
        type == Double::class.javaPrimitiveType -> 0.0
        else -> null
    }

    private fun findStartActivityMethod(managerClass: Class<*>): Method {
        for (method in managerClass.methods) {
            if (method.name != "startActivity") continue
            val parameters = method.parameterTypes
            // Only overloads with at least ten parameters and an Intent at index 2 or 3 qualify.
            // The first such overload in the methods array is used.
            if (parameters.size < 10) continue
            val hasIntentAtIndex2 = Intent::class.java.isAssignableFrom(parameters[2])
            val hasIntentAtIndex3 = parameters.size > 3 && Intent::class.java.isAssignableFrom(parameters[3])
            if (!hasIntentAtIndex2 && !hasIntentAtIndex3) continue
            method.isAccessible = true
            return method
        }
        throw NoSuchMethodException("IActivityTaskManager.startActivity")
    }

    @JvmStatic
    fun startActivityOnDisplay(context: Context, intent: Intent?, options: Bundle?): Boolean {
        // A null intent returns false before Shizuku is contacted.
        if (intent == null) return false
        val manager = activityTaskManager(context)
        val method = findStartActivityMethod(manager.javaClass)
        // The copy keeps the caller's intent unchanged when the flag is added.
        val launchIntent = Intent(intent).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val args = buildStartActivityArgs(
            parameters = method.parameterTypes,
            callingPackage = ArboxShizukuSystemService.callingPackageForService(context),
            intent = launchIntent,
            options = options,
        )
        // A non-Int result is logged as 0. The method returns false when a negative result code
        // comes back.
        val result = method.invoke(manager, *args) as? Int ?: 0
        Slog.i(TAG, "Shizuku startActivityOnDisplay result=$result package=${args[1]} intent=$launchIntent options=$options")
        // For example, a result of -1 returns false and 0 returns true.
        return result >= 0
    }
}
