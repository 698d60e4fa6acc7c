/*
 * Reads the items of a framework client transaction by reflection, using public getters on API 35
 * and up and private fields on older releases. `items` feeds both `launch` and `scheduleResumed`,
 * and `token` supplies the activity token for an item. `scheduleResumed` posts one message per
 * distinct resumed token onto the given handler. Each message reports the resume to the activity
 * manager and lifecycle callbacks only if the token still maps to an activity.
 */
package top.drararen.blackbox.app

import android.os.Build
import android.os.Handler
import android.os.IBinder

import black.android.app.servertransaction.ClientTransactionContext

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.hosted.HostedPlatform
import top.drararen.blackbox.fake.service.ArboxActivityLifecycleCallbacks
import top.drararen.blackreflection.BlackReflection

object ActivityTransactions {
    @JvmStatic
    fun items(transaction: Any): List<Any> {
        // On API 35 and up the list comes from getTransactionItems, and a null or non-list result
        // becomes an empty list.
        if (Build.VERSION.SDK_INT >= 35) {
            return HostedPlatform.method(transaction.javaClass, "getTransactionItems")
                .invoke(transaction) as? List<Any> ?: emptyList()
        }
        val context = BlackReflection.create(
            ClientTransactionContext::class.java,
            transaction,
            false,
        )
        // Before API 35 the result is the callback list followed by the lifecycle state request if
        // it is non-null, so a transaction with no callbacks and one request yields a single item.
        return (context.mActivityCallbacks().orEmpty() + listOfNotNull(context.mLifecycleStateRequest()))
    }

    @JvmStatic
    fun launch(transaction: Any): Any? = items(transaction).firstOrNull {
        // Matching is by simple class name only, and the result is the first match or null.
        it.javaClass.simpleName == "LaunchActivityItem"
    }

    @JvmStatic
    fun scheduleResumed(transaction: Any, handler: Handler) {
        // distinct() collapses items that share a token, so each activity is reported once per
        // transaction.
        items(transaction)
            .filter { it.javaClass.simpleName == "ResumeActivityItem" }
            .mapNotNull { token(transaction, it) }
            .distinct()
            .forEach { activityToken ->
                handler.post {
                    // Only report tokens that still resolve to a live activity.
                    runCatching {
                        // A lookup that throws is treated the same as a token with no activity.
                        BActivityThread.getActivityByToken(activityToken)
                    }.getOrNull() ?: return@post

                    BlackBoxCore.getBActivityManager().onActivityResumed(activityToken)
                    ArboxActivityLifecycleCallbacks.onResumed(activityToken)
                }
            }
    }

    @JvmStatic
    fun token(transaction: Any, item: Any): IBinder? = if (Build.VERSION.SDK_INT >= 35) {
        HostedPlatform.method(item.javaClass, "getActivityToken")
            .invoke(item) as? IBinder
    } else {
        BlackReflection.create(
            ClientTransactionContext::class.java,
            transaction,
            false,
        ).mActivityToken()
    }
}
