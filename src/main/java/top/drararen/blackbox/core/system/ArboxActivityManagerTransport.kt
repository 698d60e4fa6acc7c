package top.drararen.blackbox.core.system

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Parcel

/**
 * The activity manager transport of one sandboxed package: each canonical IActivityManager code
 * goes to the part that owns it (broadcasts, intent senders, content providers, queries,
 * services). Codes none of them owns return false and go on to the real service.
 */
internal class ArboxActivityManagerTransport(
    context: Context,
    packageName: String,
    userId: Int,
    launchTemplate: Intent?,
    policyBinder: IBinder?,
    descriptor: String,
    transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    private val broadcasts =
        ArboxActivityBroadcastTransport(context, packageName, userId, descriptor, transactionCounter)
    private val intentSenders =
        ArboxActivityIntentSenderTransport(context, packageName, userId, launchTemplate, descriptor, transactionCounter)
    private val providers =
        ArboxActivityProviderTransport(context, packageName, userId, descriptor, transactionCounter)
    private val queries = ArboxActivityQueryTransport(
        packageName, userId, context.applicationInfo.uid, policyBinder, descriptor, transactionCounter
    )
    private val services =
        ArboxActivityServiceTransport(context, packageName, userId, descriptor, transactionCounter, policyBinder)

    fun dispatchRegisteredReceivers(intent: Intent?): Int = broadcasts.dispatchRegisteredReceivers(intent)

    /** The reply is null for one-way calls; the provider and query parts answer two-way calls only. */
    fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
        broadcasts.onTransact(code, data, reply, flags) ||
            intentSenders.onTransact(code, data, reply, flags) ||
            (reply != null && providers.onTransact(code, data, reply, flags)) ||
            (reply != null && queries.onTransact(code, data, reply, flags)) ||
            services.onTransact(code, data, reply, flags)
}
