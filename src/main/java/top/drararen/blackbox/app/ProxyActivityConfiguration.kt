/*
 * Runs before the main-thread handler dispatches a message and reshapes configuration delivery for
 * non-hosted activities. beforeDispatch is the entry point: it filters for configuration messages,
 * hands them to HostedPlatform when a hosted viewport exists, and otherwise first rewrites the
 * transaction through replaceUnhandledConfigurations. It then snapshots each live non-hosted
 * activity's mCurrentConfig and posts a check that compares it with the configuration afterwards.
 * The pending set is shared by the snapshot step and the posted check, so at most one check is
 * queued per activity. Framework internals are reached by reflection, with branches on SDK level.
 */
package top.drararen.blackbox.app

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import black.android.app.ActivityContext
import black.android.app.ActivityThreadActivityClientRecordContext
import black.android.app.ActivityThreadContext
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.hosted.HostedPlatform
import top.drararen.blackreflection.BlackReflection
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Adjusts configuration delivery for activities that are not hosted.
 *
 * When a hosted viewport exists, the process configuration is constrained to it. Otherwise,
 * activity configuration changes that the activity does not handle through its *configChanges*
 * are turned into relaunches, and activities whose configuration still changed in an unhandled
 * way after the message was dispatched are recreated.
 */
internal object ProxyActivityConfiguration {
    /**
     * Identity-based, so activities are compared by reference rather than equals. An activity is
     * added when its check is posted and removed as soon as that check runs.
     */
    private val pending = Collections.newSetFromMap(IdentityHashMap<Activity, Boolean>())

    @JvmStatic
    fun beforeDispatch(message: Message, handler: Handler) {
        val thread = BActivityThread.currentActivityThread()
        // Returns early until the activity thread is initialised. It also returns for any message
        // that is neither the legacy CONFIGURATION_CHANGED code nor a transaction carrying a
        // configuration item.
        if (!thread.isInit || !isConfigurationEvent(message)) return
        // With a viewport, the hosted path handles the message alone, and both the relaunch
        // rewrite and the recreate checks below are skipped.
        HostedActivities.processViewport()?.let { viewport ->
            HostedPlatform.constrainProcessConfiguration(message, viewport)
            return
        }
        // The rewrite runs before dispatch, so the handler executes relaunch items in place of
        // unhandled configuration items. For a CONFIGURATION_CHANGED message, obj is not a
        // ClientTransaction and the call returns at once.
        replaceUnhandledConfigurations(message.obj)
        // Walks every activity record of the main thread, not only those named by the message, so
        // a process-wide change is checked for all of them.
        BlackReflection.create(ActivityThreadContext::class.java, BlackBoxCore.mainThread(), false)
            .mActivities().toMap().forEach { (token, raw) ->
            val activity = BlackReflection.create(ActivityThreadActivityClientRecordContext::class.java, raw, false)
                .activity() ?: return@forEach
            if (HostedActivities.isHosted(activity) || activity.isFinishing || activity.isDestroyed) {
                return@forEach
            }
            val before = HostedPlatform.field(Activity::class.java, "mCurrentConfig")
                .get(activity) as? Configuration ?: return@forEach
            // Snapshot the configuration before the message is handled; the posted check compares
            // it with the configuration the activity has afterwards.
            val beforeCopy = Configuration(before)
            // If a check for this activity is already queued, that check compares against the
            // older snapshot, so it still sees this message's change.
            if (!pending.add(activity)) return@forEach
            // The runnable is queued behind the message currently being dispatched, so it reads
            // mCurrentConfig after that message has been handled.
            handler.post {
                pending.remove(activity)
                // Skips the check if the token now resolves to a different instance, such as one
                // created by a relaunch from the rewritten transaction.
                if (activity.isFinishing || activity.isDestroyed ||
                    BActivityThread.getActivityByToken(token) !== activity
                ) return@post
                val after = HostedPlatform.field(Activity::class.java, "mCurrentConfig")
                    .get(activity) as? Configuration ?: return@post
                val changes = configurationChanges(raw, beforeCopy, after)
                if (changes == 0) return@post

                val declared = BlackReflection.create(ActivityContext::class.java, activity, false).mActivityInfo()
                val realChanged = HostedPlatform.method(ActivityInfo::class.java, "getRealConfigChanged")
                    .invoke(declared) as Int
                // Recreates only when some changed bit is outside the handled mask. For example,
                // realChanged 0x80 (orientation) and changes 0x480 (orientation plus screen size)
                // leave 0x400, so the activity is recreated.
                if (realChanged.inv() and changes != 0) {
                    Log.i(
                        "BlackBoxConfiguration",
                        "Recreate ${activity.javaClass.name} changes=0x${changes.toString(16)}",
                    )
                    activity.recreate()
                }
            }
        }
    }

    /**
     * Returns the public-field diff mask of two configurations. On S and later, a nonzero diff is
     * passed through SizeConfigurationBuckets.filterDiff with the record's mSizeConfigurations,
     * which can clear size bits that the buckets treat as unchanged.
     */
    private fun configurationChanges(record: Any, before: Configuration, after: Configuration): Int {
        val diff = HostedPlatform.method(Configuration::class.java, "diffPublicOnly", Configuration::class.java)
            .invoke(before, after) as Int
        // Before S there is no bucket filtering, so the raw diff is returned. A zero diff is
        // returned unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || diff == 0) return diff
        val sizeConfigurations = HostedPlatform.field(record.javaClass, "mSizeConfigurations").get(record)
        val buckets = Class.forName("android.window.SizeConfigurationBuckets")
        return HostedPlatform.method(
            buckets,
            "filterDiff",
            Int::class.javaPrimitiveType!!,
            Configuration::class.java,
            Configuration::class.java,
            buckets,
        ).invoke(null, diff, before, after, sizeConfigurations) as Int
    }

    private fun isConfigurationEvent(message: Message): Boolean {
        val handler = Class.forName("android.app.ActivityThread\$H")
        // The message code is read reflectively from ActivityThread$H on every call rather than
        // being hardcoded.
        if (message.what == HostedPlatform.field(handler, "CONFIGURATION_CHANGED").getInt(null)) return true

        val transaction = message.obj ?: return false
        if (transaction.javaClass.name != "android.app.servertransaction.ClientTransaction") return false
        // From API 35, items come from getTransactionItems; earlier versions keep them in
        // mActivityCallbacks. A null or non-list result counts as no configuration event.
        val callbacks = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            HostedPlatform.method(transaction.javaClass, "getTransactionItems").invoke(transaction)
        } else {
            HostedPlatform.field(transaction.javaClass, "mActivityCallbacks").get(transaction)
        } as? List<*> ?: return false
        return callbacks.any {
            // Items are matched by simple class name, so a global ConfigurationChangeItem also
            // triggers the post-dispatch checks.
            it?.javaClass?.simpleName in setOf(
                "ConfigurationChangeItem",
                "ActivityConfigurationChangeItem",
                "MoveToDisplayItem",
            )
        }
    }

    /**
     * Handles only activity-configuration and move-to-display items that target a live non-hosted
     * activity. When the merged configuration changes bits outside the declared mask, the item is
     * swapped in place for an ActivityRelaunchItem. A lifecycle request returning the activity to
     * its current state is then ensured, and the new item is pre-executed.
     */
    private fun replaceUnhandledConfigurations(transaction: Any?) {
        if (transaction?.javaClass?.name != "android.app.servertransaction.ClientTransaction") return
        @Suppress("UNCHECKED_CAST")
        val callbacks = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            HostedPlatform.method(transaction.javaClass, "getTransactionItems").invoke(transaction)
        } else {
            HostedPlatform.field(transaction.javaClass, "mActivityCallbacks").get(transaction)
        } as? MutableList<Any>) ?: return
        val thread = BlackBoxCore.mainThread()
        val activities = BlackReflection.create(ActivityThreadContext::class.java, thread, false).mActivities()
        // index is advanced before an item is processed, so index - 1 is the current item. An item
        // inserted at index is skipped by the following increment.
        var index = 0
        while (index < callbacks.size) {
            val item = callbacks[index]
            index++
            val moving = item.javaClass.simpleName == "MoveToDisplayItem"
            if (!moving && item.javaClass.simpleName != "ActivityConfigurationChangeItem") continue
            // On API 35 and later, each item carries its own token; before that, one token belongs
            // to the whole transaction.
            val token = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                HostedPlatform.method(item.javaClass, "getActivityToken").invoke(item)
            } else {
                HostedPlatform.method(transaction.javaClass, "getActivityToken").invoke(transaction)
            } as IBinder
            val raw = activities[token] ?: continue
            val activity = BlackReflection.create(ActivityThreadActivityClientRecordContext::class.java, raw, false)
                .activity() ?: continue
            if (HostedActivities.isHosted(activity) || activity.isFinishing || activity.isDestroyed) continue
            val before = HostedPlatform.field(Activity::class.java, "mCurrentConfig")
                .get(activity) as? Configuration ?: continue
            // The item's mConfiguration is the override sent for this activity. Merging it with
            // the thread's global configuration gives the configuration the activity would end up
            // with.
            val beforeInput = HostedPlatform.field(item.javaClass, "mConfiguration").get(item) as Configuration
            val globalConfiguration = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                HostedPlatform.method(thread.javaClass, "getConfiguration").invoke(thread)
            } else {
                HostedPlatform.field(thread.javaClass, "mConfiguration").get(thread)
            } as Configuration
            val merged = Class.forName("android.util.MergedConfiguration")
                .getConstructor(Configuration::class.java, Configuration::class.java)
                .newInstance(globalConfiguration, beforeInput)
            val over = HostedPlatform.method(merged.javaClass, "getMergedConfiguration").invoke(merged) as Configuration
            val changes = configurationChanges(raw, before, over)
            val declared = BlackReflection.create(ActivityContext::class.java, activity, false).mActivityInfo()
            val realChanged = HostedPlatform.method(ActivityInfo::class.java, "getRealConfigChanged")
                .invoke(declared) as Int
            // The original item is kept when every changed bit is declared. For example,
            // realChanged 0x80 and changes 0x80 give 0.
            if (realChanged.inv() and changes == 0) continue
            val relaunchClass = Class.forName("android.app.servertransaction.ActivityRelaunchItem")
            // The arguments are two null lists, the change mask, the merged configuration and
            // false. parameterTypes is kept in step with them so the reflective lookup matches the
            // exact signature.
            val arguments = mutableListOf<Any?>(null, null, changes, merged, false)
            val parameterTypes = mutableListOf<Class<*>>(
                java.util.List::class.java,
                java.util.List::class.java,
                Int::class.javaPrimitiveType!!,
                merged.javaClass,
                Boolean::class.javaPrimitiveType!!,
            )
            // API 35 adds a leading token and a trailing ActivityWindowInfo taken from the
            // original item.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                arguments.add(0, token)
                parameterTypes.add(0, IBinder::class.java)
                arguments.add(HostedPlatform.field(item.javaClass, "mActivityWindowInfo").get(item))
                parameterTypes.add(Class.forName("android.window.ActivityWindowInfo"))
            }
            // API 37 appends a display id, read from mTargetDisplayId for a move item and from
            // mDisplayId otherwise.
            if (Build.VERSION.SDK_INT >= 37) {
                val displayId = HostedPlatform.field(item.javaClass, if (moving) "mTargetDisplayId" else "mDisplayId").getInt(item)
                arguments.add(displayId)
                parameterTypes.add(Int::class.javaPrimitiveType!!)
            }
            // API 36 and later construct the item directly; earlier levels call the static obtain
            // factory with the same parameter list.
            val replacement = if (Build.VERSION.SDK_INT >= 36) {
                relaunchClass.getConstructor(*parameterTypes.toTypedArray())
                    .newInstance(*arguments.toTypedArray())
            } else {
                HostedPlatform.method(relaunchClass, "obtain", *parameterTypes.toTypedArray())
                    .invoke(null, *arguments.toTypedArray())
            }
            // The request is computed from the record's current lifecycle state before the item
            // list is modified.
            val lifecycle = HostedPlatform.method(
                Class.forName("android.app.servertransaction.TransactionExecutorHelper"),
                "getLifecycleRequestForCurrentState",
                raw.javaClass,
            ).invoke(null, raw)
            callbacks[index - 1] = replacement
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // A lifecycle item is added only if none already targets this token. It is
                // inserted right after the replacement, and the post-increment keeps the loop from
                // visiting it.
                val hasLifecycle = callbacks.any {
                    HostedPlatform.method(it.javaClass, "isActivityLifecycleItem").invoke(it) == true &&
                        HostedPlatform.method(it.javaClass, "getActivityToken").invoke(it) == token
                }
                // Before API 35, a transaction holds a single lifecycle request, which is set only
                // when absent so that an existing one is kept.
                if (lifecycle != null && !hasLifecycle) callbacks.add(index++, lifecycle)
            } else if (HostedPlatform.method(transaction.javaClass, "getLifecycleStateRequest")
                    .invoke(transaction) == null
            ) {
                HostedPlatform.method(
                    transaction.javaClass,
                    "setLifecycleStateRequest",
                    Class.forName("android.app.servertransaction.ActivityLifecycleItem"),
                ).invoke(transaction, lifecycle)
            }
            // The replacement item still needs its own pre-execution step.
            val threadClass = Class.forName("android.app.ClientTransactionHandler")
            // The preExecute signature differs by level: API 35 and later take only the handler,
            // while earlier levels also take the token.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                HostedPlatform.method(relaunchClass, "preExecute", threadClass)
                    .invoke(replacement, thread)
            } else {
                HostedPlatform.method(relaunchClass, "preExecute", threadClass, IBinder::class.java)
                    .invoke(replacement, thread, token)
            }
            Log.i(
                "BlackBoxConfiguration",
                "Relaunch ${activity.javaClass.name} changes=0x${changes.toString(16)}",
            )
        }
    }
}
