/*
 * Drives the lifecycle of Activities hosted in this process by calling private ActivityThread,
 * ResourcesManager, InsetsController and Configuration members through reflection. Construction
 * resolves each framework member once. Where platform releases differ, it tries several
 * signatures, so one instance adapts to the running platform, and a member with no usable
 * signature makes construction throw. Callers launch with create, then drive the Activity through
 * start, resume, pause, stop, restart and destroy, passing the ActivityClientRecord returned by
 * record(token). For a resize, destroyForConfiguration yields the saved Bundle and retained
 * instances for a later create, while the companion caches reflected members and rewrites process
 * and transaction configurations to a viewport.
 */
package top.drararen.blackbox.app.hosted

import android.app.Activity
import android.app.ActivityThread
import android.app.Instrumentation
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowInsetsController

import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.HostedActivities
import top.drararen.blackbox.core.NativeCore
import top.drararen.blackbox.utils.compat.ContextCompat

/**
 * Reflection-only access to ActivityThread internals for hosted Activities.
 * Version-specific framework signatures are resolved here.
 */
class HostedPlatform {
    /**
     * Main ActivityThread instance; every instance method below invokes its reflected members
     * against this object.
     */
    val thread: Any = BlackBoxCore.mainThread()
    private val record = ActivityThread.ActivityClientRecord::class.java
    private val actions = Class.forName("android.app.servertransaction.PendingTransactionActions")
    private val binder = IBinder::class.java
    private val bool = Boolean::class.javaPrimitiveType!!
    private val nonConfig = Class.forName("android.app.Activity\$NonConfigurationInstances")
    private val startNow = method(
        thread.javaClass,
        "startActivityNow",
        Activity::class.java, String::class.java,
        Intent::class.java, ActivityInfo::class.java,
        IBinder::class.java, Bundle::class.java,
        nonConfig, IBinder::class.java, IBinder::class.java,
    )
    private val getClient = method(thread.javaClass, "getActivityClient", IBinder::class.java)
    /**
     * Candidates are tried in order: SceneTransitionInfo options, then ActivityOptions, then the
     * bare two-argument form. optionalArgs yields null when an options class is absent, so
     * listOfNotNull drops that candidate; start later tells the forms apart only by parameter
     * count.
     */
    private val start = firstMethod(
        thread.javaClass,
        "handleStartActivity",
        *listOfNotNull(
            optionalArgs(record, actions, "android.app.ActivityOptions\$SceneTransitionInfo"),
            optionalArgs(record, actions, "android.app.ActivityOptions"),
            arrayOf<Class<*>>(record, actions),
        ).toTypedArray(),
    )
    private val resume = method(thread.javaClass, "performResumeActivity", record, bool, String::class.java)
    private val pause = method(thread.javaClass, "performPauseActivity", binder, bool, String::class.java, actions)
    private val stop = method(thread.javaClass, "performStopActivity", binder, bool, String::class.java)
    private val restart = method(thread.javaClass, "performRestartActivity", record, bool)
    /**
     * Two destroy signatures are accepted; destroyActivity recognises the longer one by its five
     * parameters with an int at index 2.
     */
    private val destroy = firstMethod(
        thread.javaClass,
        "performDestroyActivity",
        arrayOf(record, bool, bool, String::class.java),
        arrayOf(record, bool, Int::class.javaPrimitiveType!!, bool, String::class.java),
    )
    private val getState = method(record, "getLifecycleState")
    /**
     * Either a record-based form with a trailing boolean or an Activity-based form; configuration
     * checks the first parameter type to decide how to call it.
     */
    private val configure = firstMethod(
        thread.javaClass,
        "performActivityConfigurationChanged",
        arrayOf(record, Configuration::class.java, Configuration::class.java, Int::class.javaPrimitiveType!!, bool),
        arrayOf(
            Activity::class.java, Configuration::class.java,
            Configuration::class.java, Int::class.javaPrimitiveType!!,
        ),
    )
    private val saveStop = method(thread.javaClass, "callActivityOnStop", record, bool, String::class.java)
    private val saveState = method(thread.javaClass, "callActivityOnSaveInstanceState", record)
    private val resourcesManagerType = Class.forName("android.app.ResourcesManager")
    private val resourcesManager = method(resourcesManagerType, "getInstance").invoke(null)
    private val updateResources = method(
        resourcesManagerType,
        "updateResourcesForActivity",
        IBinder::class.java,
        Configuration::class.java,
        Int::class.javaPrimitiveType!!,
    )
    private val insetsController = Class.forName("android.view.InsetsController")
    /**
     * Optional lookup: when getRequestedVisibleTypes is absent, the per-source isRequestedVisible
     * method and legacyBars are resolved instead, so exactly one of the two paths is set up.
     */
    private val visibleTypes = runCatching {
        method(insetsController, "getRequestedVisibleTypes")
    }.getOrNull()
    private val visibleSource = if (visibleTypes == null) {
        method(insetsController, "isRequestedVisible", Int::class.javaPrimitiveType!!)
    } else {
        null
    }
    /**
     * Pairs each legacy InsetsState source constant, read from its static field, with the
     * WindowInsets.Type mask it corresponds to.
     */
    private val legacyBars: List<Pair<Int, Int>> = if (visibleTypes != null) {
        emptyList()
    } else {
        val state = Class.forName("android.view.InsetsState")
        listOf(
            "ITYPE_STATUS_BAR" to WindowInsets.Type.statusBars(),
            "ITYPE_NAVIGATION_BAR" to WindowInsets.Type.navigationBars(),
            "ITYPE_CAPTION_BAR" to WindowInsets.Type.captionBar(),
        ).map { (name, bar) -> field(state, name).getInt(null) to bar }
    }
    /**
     * The five-argument form with a trailing reason string is preferred; deliverActivityResult
     * picks its argument list by parameter count.
     */
    private val dispatchResult = firstMethod(
        Activity::class.java,
        "dispatchActivityResult",
        arrayOf(
            String::class.java,
            Int::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!,
            Intent::class.java,
            String::class.java,
        ),
        arrayOf(
            String::class.java,
            Int::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!,
            Intent::class.java,
        ),
    )

    /**
     * Looks up the client record that ActivityThread keeps for this token; the result may be null
     * when the token is unknown.
     */
    fun record(token: IBinder): Any? = getClient.invoke(thread, token)

    /**
     * Returns a WindowInsets.Type bitmask. On the legacy path, if only the status and navigation
     * sources report visible, the fold yields statusBars() or navigationBars(), and a caption bar
     * that is not visible adds nothing.
     */
    fun requestedVisibleBars(controller: WindowInsetsController): Int =
        if (visibleTypes != null) {
            visibleTypes.invoke(controller) as Int
        } else {
            legacyBars.fold(0) { bars, (source, type) ->
                if (visibleSource!!.invoke(controller, source) == true) bars or type else bars
            }
        }

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun configuration(record: Any, config: Configuration, displayId: Int) {
        // The override configuration is stored on the record before dispatch, and the same config
        // is passed as both the new and the override configuration.
        recordConfiguration(record, config)
        if (configure.parameterTypes[0] == Activity::class.java) {
            configure.invoke(thread, field(record.javaClass, "activity").get(record), config, config, displayId)
        } else {
            configure.invoke(thread, record, config, config, displayId, true)
        }
    }

    fun recordConfiguration(record: Any, config: Configuration) {
        // A copy is stored, so later changes the caller makes to config do not alter the record.
        field(record.javaClass, "overrideConfig").set(record, Configuration(config))
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun resources(token: IBinder, config: Configuration, displayId: Int) {
        updateResources.invoke(resourcesManager, token, config, displayId)
    }

    /**
     * For the duration of startActivityNow, the thread's Instrumentation is swapped for a wrapper
     * that prepares the Activity just before onCreate. Both the new Activity and the thread get
     * the previous Instrumentation back afterwards, the thread even if the launch throws.
     */
    fun create(token: IBinder, intent: Intent, info: ActivityInfo, state: Bundle? = null, retained: Any? = null): Activity {
        val instrumentField = field(thread.javaClass, "mInstrumentation")
        val previous = getInstrumentation()
        // Temporarily route the launch through an Instrumentation that prepares the hosted Activity.
        val hosted = object : Instrumentation() {
            // Instantiation is delegated unchanged; only the create callback is intercepted.
            override fun newActivity(cl: ClassLoader, className: String, intent: Intent): Activity =
                previous.newActivity(cl, className, intent)

            override fun callActivityOnCreate(activity: Activity, icicle: Bundle?) {
                // Preparation must happen before the previous Instrumentation runs onCreate, so
                // the Activity's code sees the prepared context.
                prepareHostedActivityForCreate(activity)
                previous.callActivityOnCreate(activity, icicle)
            }
        }
        instrumentField.set(thread, hosted)
        // Parent Activity and id are null; the token, saved state and retained instances come from
        // the caller, and fresh Binders fill the two remaining IBinder parameters.
        return try {
            (startNow.invoke(
                thread,
                null,
                null,
                intent,
                info,
                token,
                state,
                retained,
                Binder(),
                Binder(),
            ) as Activity).also {
                // The Activity keeps the Instrumentation it was attached with, so the wrapper is
                // replaced by the previous one, but only if the field still holds the wrapper.
                if (field(Activity::class.java, "mInstrumentation").get(it) === hosted) {
                    field(Activity::class.java, "mInstrumentation").set(it, previous)
                }
            }
        } finally {
            // The identity check leaves alone any Instrumentation installed on the thread by
            // someone else during the launch.
            if (instrumentField.get(thread) === hosted) {
                instrumentField.set(thread, previous)
            }
        }
    }

    private fun prepareHostedActivityForCreate(activity: Activity) {
        HostedActivities.prepare(activity)
        ContextCompat.fix(activity)
    }

    /**
     * Records the Activity name in mCurrentActivity only when that field exists, is a String and
     * is still null. A missing field makes this a silent no-op, because field throws
     * NoSuchFieldException.
     */
    fun prepareHostedActivity(activityName: String) {
        val current = try {
            field(thread.javaClass, "mCurrentActivity")
        } catch (e: NoSuchFieldException) {
            return
        }
        if (current.type == String::class.java && current.get(thread) == null) {
            current.set(thread, activityName)
        }
    }

    fun getInstrumentation(): Instrumentation =
        field(thread.javaClass, "mInstrumentation").get(thread) as Instrumentation

    /**
     * Final close: finishing is true and no non-configuration instances are retained.
     */
    fun destroy(record: Any) {
        destroyActivity(record, true, false, "Arctrl hosted close")
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun destroyForConfiguration(record: Any): Pair<Bundle?, Any?> {
        val activity = field(record.javaClass, "activity").get(record) as Activity
        // Marks the Activity as changing configurations before any teardown callbacks run, so
        // those callbacks observe it.
        field(Activity::class.java, "mChangingConfigurations").setBoolean(activity, true)
        if (state(record) == 3) {
            val token = field(record.javaClass, "token").get(record)
            pause(token as IBinder)
            BlackBoxCore.get().appLifecycleCallbacks.forEach { it.onActivityPaused(activity) }
        }
        if (state(record) != 5) {
            saveStop.invoke(thread, record, true, "Arctrl hosted resize")
            BlackBoxCore.get().appLifecycleCallbacks.forEach { it.onActivityStopped(activity) }
        } else if (field(record.javaClass, "state").get(record) == null) {
            saveState.invoke(thread, record)
        }
        // finishing is false and getNonConfig is true, so lastNonConfigurationInstances is filled
        // before the record fields are read below.
        destroyActivity(record, false, true, "Arctrl hosted resize")
        BlackBoxCore.get().appLifecycleCallbacks.forEach { it.onActivityDestroyed(activity) }
        // The Bundle and retained instances match create's state and retained parameters.
        return Pair(
            field(record.javaClass, "state").get(record) as? Bundle,
            field(record.javaClass, "lastNonConfigurationInstances").get(record),
        )
    }

    /**
     * The five-argument form needs an extra reason string; otherwise the four values are passed as
     * they are.
     */
    fun deliverActivityResult(activity: Activity, who: String?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (dispatchResult.parameterTypes.size == 5) {
            dispatchResult.invoke(activity, who, requestCode, resultCode, data, "hosted-activity-result")
        } else {
            dispatchResult.invoke(activity, who, requestCode, resultCode, data)
        }
    }

    /**
     * The framework start is called with null pending actions and options. Saved state is restored
     * only when present, and onPostCreate runs in every case, with null state for a fresh launch.
     */
    fun start(record: Any, activity: Activity, state: Bundle? = null) {
        if (start.parameterTypes.size == 2) {
            start.invoke(thread, record, null)
        } else {
            start.invoke(thread, record, null, null)
        }
        if (state != null) {
            getInstrumentation().callActivityOnRestoreInstanceState(activity, state)
        }
        getInstrumentation().callActivityOnPostCreate(activity, state)
    }

    fun resume(record: Any) {
        // check throws IllegalStateException unless the reflected call returns true.
        check(resume.invoke(thread, record, true, "Arctrl hosted resume") == true) {
            "ActivityThread did not resume the hosted Activity"
        }
    }

    fun pause(token: IBinder) {
        // Not finishing, with null pending transaction actions.
        pause.invoke(thread, token, false, "Arctrl hosted cover", null)
    }

    fun stop(token: IBinder) {
        stop.invoke(thread, token, false, "Arctrl hosted cover")
    }

    fun restart(record: Any) {
        restart.invoke(thread, record, true)
    }

    /**
     * Reads the record's lifecycle state as an int; destroyForConfiguration compares it against 3
     * and 5.
     */
    fun state(record: Any): Int =
        getState.invoke(record) as Int

    fun processConfiguration(config: Configuration) {
        configureProcess(config)
    }

    private fun destroyActivity(
        record: Any,
        finishing: Boolean,
        getNonConfig: Boolean,
        reason: String,
    ) {
        if (
            destroy.parameterTypes.size == 5 &&
            destroy.parameterTypes[2] == Int::class.javaPrimitiveType
        ) {
            destroy.invoke(thread, record, finishing, 0, getNonConfig, reason)
        } else {
            destroy.invoke(thread, record, finishing, getNonConfig, reason)
        }
    }

    companion object {
        private val methods = ConcurrentHashMap<MethodKey, Method>()
        private val fields = ConcurrentHashMap<Pair<Class<*>, String>, Field>()

        /**
         * From SDK 31 the handler lives on the thread's mConfigurationController, so the target
         * object is swapped before lookup; CompatibilityInfo is passed as null.
         */
        fun configureProcess(config: Configuration) {
            var controller = BlackBoxCore.mainThread()
            if (Build.VERSION.SDK_INT >= 31) {
                controller = field(controller.javaClass, "mConfigurationController").get(controller)
            }
            method(
                controller.javaClass,
                "handleConfigurationChanged",
                Configuration::class.java,
                Class.forName("android.content.res.CompatibilityInfo"),
            ).invoke(controller, config, null)
        }

        @Throws(ClassNotFoundException::class, IllegalAccessException::class, InvocationTargetException::class)
        fun constrainProcessConfiguration(message: Message, viewport: Configuration) {
            var controller = BlackBoxCore.mainThread()
            val resources = method(Class.forName("android.app.ResourcesManager"), "getInstance")
                .invoke(null)
            if (Build.VERSION.SDK_INT >= 31) {
                controller = field(controller.javaClass, "mConfigurationController").get(controller)
            }
            // The edits run while holding the ResourcesManager instance's monitor.
            synchronized(resources) {
                (field(controller.javaClass, "mPendingConfiguration").get(controller) as? Configuration)
                    ?.constrain(viewport)
                (message.obj as? Configuration)?.constrain(viewport)
                message.obj
                    ?.takeIf { it.javaClass.name == "android.app.servertransaction.ClientTransaction" }
                    ?.let { transaction ->
                        (
                            if (Build.VERSION.SDK_INT >= 35) {
                                // From SDK 35 the items come from getTransactionItems; earlier
                                // releases read the mActivityCallbacks field.
                                method(transaction.javaClass, "getTransactionItems")
                                    .invoke(transaction)
                            } else {
                                field(transaction.javaClass, "mActivityCallbacks").get(transaction)
                            }
                            )
                            .let { it as? List<*> }
                            ?.filterNotNull()
                            ?.filter { item -> item.javaClass.simpleName == "ConfigurationChangeItem" }
                            ?.forEach { item ->
                                (
                                    field(item.javaClass, "mConfiguration").get(item)
                                        as Configuration
                                    ).constrain(viewport)
                            }
                    }
            }
        }

        /**
         * Builds a copy of base sized to a pixel viewport. For 1080 by 1920 at densityDpi 480:
         * width is 1080*160/480 = 360 dp, height is 640 dp, smallest width is 360 and orientation
         * is portrait. Integer division truncates, and a zero size or zero density fails require.
         */
        fun viewport(base: Configuration, width: Int, height: Int): Configuration {
            require(width > 0 && height > 0 && base.densityDpi > 0)
            return Configuration(base).apply {
                val density = densityDpi
                // dp values are relative to the baseline density.
                screenWidthDp = width * DisplayMetrics.DENSITY_DEFAULT / density
                screenHeightDp = height * DisplayMetrics.DENSITY_DEFAULT / density
                smallestScreenWidthDp = minOf(screenWidthDp, screenHeightDp)
                // A square viewport counts as landscape because the comparison is
                // greater-or-equal.
                orientation = if (width >= height) {
                    Configuration.ORIENTATION_LANDSCAPE
                } else {
                    Configuration.ORIENTATION_PORTRAIT
                }
                // seq is reset to 0 on the copy.
                field(Configuration::class.java, "seq").setInt(this, 0)
                val bounds = field(Configuration::class.java, "windowConfiguration").get(this)
                val rect = Rect(0, 0, width, height)
                // Bounds and app bounds are set to a rect at the origin, and max bounds too from
                // SDK 30.
                listOf(
                    "setBounds",
                    "setAppBounds",
                ).let {
                    if (Build.VERSION.SDK_INT >= 30) it + "setMaxBounds" else it
                }.forEach { name ->
                    method(bounds.javaClass, name, Rect::class.java).invoke(bounds, rect)
                }
            }
        }

        @Throws(IllegalAccessException::class, InvocationTargetException::class)
        private fun Configuration.constrain(configuration: Configuration) {
            orientation = configuration.orientation
            screenWidthDp = configuration.screenWidthDp
            screenHeightDp = configuration.screenHeightDp
            smallestScreenWidthDp = configuration.smallestScreenWidthDp
            densityDpi = configuration.densityDpi
            screenLayout = configuration.screenLayout
            val windowConfiguration = field(Configuration::class.java, "windowConfiguration").get(this)
            method(
                windowConfiguration.javaClass,
                "setTo",
                windowConfiguration.javaClass,
            ).invoke(windowConfiguration, field(Configuration::class.java, "windowConfiguration").get(configuration))
        }

        /**
         * Returns a cached Method or searches the class and then each superclass for a declared
         * match, making it accessible. The cache key is the requested type, so a method found on a
         * superclass is cached under the subclass key. On failure, the error lists every
         * same-named declaration seen along the chain.
         */
        fun method(type: Class<*>, name: String, vararg args: Class<*>): Method {
            val key = MethodKey(type, name, args.toList())
            methods[key]?.let { return it }
            // Called only on a cache miss, before the declared members are searched.
            NativeCore.ensureHiddenApiAccess()
            var current: Class<*>? = type
            val available = mutableListOf<String>()
            while (current != null) {
                try {
                    val method = current.getDeclaredMethod(name, *args).apply { isAccessible = true }
                    methods[key] = method
                    return method
                } catch (e: NoSuchMethodException) {
                    available += current.declaredMethods
                        .filter { it.name == name }
                        .map { it.toGenericString() }
                }
                current = current.superclass
            }
            error("Unsupported ${type.name}.$name signature. Available: ${available.joinToString()}")
        }

        /**
         * Same chain walk and caching as method, but ends with NoSuchFieldException carrying only
         * the name, which prepareHostedActivity relies on.
         */
        fun field(type: Class<*>, name: String): Field {
            val key = type to name
            fields[key]?.let { return it }
            NativeCore.ensureHiddenApiAccess()
            var current: Class<*>? = type
            while (current != null) {
                try {
                    return current.getDeclaredField(name)
                        .apply { isAccessible = true }
                        .also { fields[key] = it }
                } catch (e: NoSuchFieldException) {
                    current = current.superclass
                }
            }
            throw NoSuchFieldException(name)
        }

        /**
         * Returns the first signature that resolves. If none does, the last failure is rethrown,
         * and with no signatures at all an IllegalStateException is thrown.
         */
        fun firstMethod(type: Class<*>, name: String, vararg signatures: Array<Class<*>>): Method {
            var failure: Throwable? = null
            for (signature in signatures) {
                try {
                    return method(type, name, *signature)
                } catch (error: Throwable) {
                    failure = error
                }
            }
            throw failure ?: IllegalStateException("Unsupported $name")
        }

        /**
         * Class arguments pass through and names are loaded with Class.forName. Any name that
         * fails to load, or any other argument type, makes the whole result null through the
         * non-local return from the inline map.
         */
        fun optionalArgs(vararg args: Any?): Array<Class<*>>? =
            args.map {
                when (it) {
                    is Class<*> -> it
                    is String -> runCatching { Class.forName(it) }.getOrNull() ?: return null
                    else -> return null
                }
            }.toTypedArray()

        /**
         * Data-class equality over a List compares parameter types by content, which a raw array
         * would not.
         */
        data class MethodKey(
            val type: Class<*>,
            val name: String,
            val args: List<Class<*>>,
        )
    }
}
