package top.drararen.blackbox.core.system.am

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import android.net.Uri
import top.drararen.blackbox.app.ArctrlSandboxPinState
import top.drararen.blackbox.app.HostedActivities
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.entity.am.PendingResultData
import top.drararen.blackbox.proxy.ProxyManifest
import top.drararen.blackbox.proxy.record.ProxyPendingRecord
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.system.BProcessManagerService
import top.drararen.blackbox.core.system.ISystemService
import top.drararen.blackbox.core.system.user.BUserHandle
import top.drararen.blackbox.entity.am.RunningAppProcesses

/**
 * The sandbox's activity manager: keeps the guest activities by their host tokens and answers
 * what the guests ask about them and about their processes.
 */
class BActivityManagerService private constructor() : ISystemService, IBActivityManagerService {
    private val activities = HashMap<IBinder, ActivityRecord>()
    private val intentSenders = HashMap<IBinder, IntentSenderRecord>()
    val broadcastManager = BroadcastManager()

    private class IntentSenderRecord(val packageName: String, val uid: Int, val userId: Int)

    override fun systemReady() {}

    /** Tracks a guest activity once the host has given it a token. */
    fun onActivityCreated(token: IBinder, record: ActivityRecord) {
        record.token = token
        synchronized(activities) { activities[token] = record }
    }

    fun findActivityRecord(token: IBinder?): ActivityRecord? = synchronized(activities) { activities[token] }

    fun onActivityResumed(token: IBinder?) {
        findActivityRecord(token)?.finished = false
    }

    fun onFinishActivity(token: IBinder?) {
        findActivityRecord(token)?.finished = true
    }

    fun onActivityDestroyed(token: IBinder?) {
        synchronized(activities) { activities.remove(token) }?.finished = true
    }

    /** The component that started the activity for a result, as Activity.getCallingActivity. */
    fun getCallingActivity(token: IBinder?, userId: Int): ComponentName? =
        findActivityRecord(token)?.takeIf { it.userId == userId }?.resultTo

    fun getCallingPackage(token: IBinder?, userId: Int): String? =
        findActivityRecord(token)?.takeIf { it.userId == userId }?.let { it.resultTo?.packageName ?: it.callingPackage }

    /** The package's running guest processes for the user. */
    fun getRunningAppProcesses(packageName: String?, userId: Int): RunningAppProcesses {
        val processes = BProcessManagerService.get().processes()
            .filter { it.userId == userId && (packageName == null || it.packageName == packageName) }
            .map { record ->
                ActivityManager.RunningAppProcessInfo(record.processName, record.pid, arrayOf(record.packageName)).apply {
                    uid = record.uid
                    importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                }
            }
        return RunningAppProcesses(processes)
    }

    /** Records which guest a pending intent the host created stands for. */
    fun getIntentSender(token: IBinder, packageName: String, uid: Int, userId: Int) {
        synchronized(intentSenders) { intentSenders[token] = IntentSenderRecord(packageName, uid, userId) }
    }

    fun getPackageForIntentSender(token: IBinder?, userId: Int): String? =
        synchronized(intentSenders) { intentSenders[token]?.takeIf { it.userId == userId }?.packageName }

    /** The recorded creator's uid, -1 when the pending intent is none of the guest's. */
    fun getUidForIntentSender(token: IBinder?, userId: Int): Int =
        synchronized(intentSenders) { intentSenders[token]?.takeIf { it.userId == userId }?.uid ?: -1 }

    /**
     * For a broadcast that sandbox apps declare receivers for, the host intent that carries it to
     * the host's ProxyBroadcastReceiver; null when no sandbox receiver takes it.
     */
    fun sendBroadcast(intent: Intent, resolvedType: String?, userId: Int): Intent? {
        if (BPackageManagerService.get().queryBroadcastReceivers(intent, resolvedType, userId).isEmpty()) return null
        return Intent(intent.action)
            .setComponent(ComponentName(BlackBoxCore.getHostPkg(), PROXY_BROADCAST_RECEIVER))
            .addFlags(intent.flags and Intent.FLAG_RECEIVER_FOREGROUND)
    }

    /**
     * Runs the broadcast's sandbox receivers: each receiver's process is started and handed the
     * broadcast with its pending result; with no receiver process the host's result is finished.
     */
    fun scheduleBroadcastReceiver(intent: Intent, data: PendingResultData, userId: Int) {
        val receivers = BPackageManagerService.get().queryBroadcastReceivers(intent, null, userId)
        val processes = BProcessManagerService.get()
        val delivered = receivers.count { info ->
            val process = processes.startProcessLocked(
                info.packageName, info.processName, userId, -1, Process.myPid(), ArctrlSandboxPinState.empty(),
            ) ?: return@count false
            val extras = Bundle().apply {
                putParcelable("intent", Intent(intent).setComponent(ComponentName(info.packageName, info.name)))
                putParcelable("pendingResult", data)
            }
            BlackBoxCore.getContext().contentResolver.call(
                Uri.parse("content://${ProxyManifest.getProxyProvider(process.bpid)}"), "scheduleReceiver", null, extras,
            ) != null
        }
        if (delivered == 0) broadcastManager.finishBroadcast(data)
    }

    /**
     * Starts a sandbox app's service: its process is started and the slot's proxy service is
     * asked to run it. The service's component, or null when no sandbox service takes the intent
     * or its process cannot start.
     */
    fun startService(intent: Intent, resolvedType: String?, requireForeground: Boolean, userId: Int): ComponentName? {
        val info = BPackageManagerService.get().resolveService(intent, 0, resolvedType, userId)?.serviceInfo ?: return null
        val process = BProcessManagerService.get().startProcessLocked(
            info.packageName, info.processName, userId, -1, Process.myPid(), ArctrlSandboxPinState.empty(),
        ) ?: return null
        val component = ComponentName(info.packageName, info.name)
        val proxy = Intent().setClassName(BlackBoxCore.getHostPkg(), ProxyManifest.getProxyService(process.bpid))
        ProxyPendingRecord.saveStub(proxy, Intent(intent).setComponent(component), userId)
        val context = BlackBoxCore.getContext()
        if (requireForeground) context.startForegroundService(proxy) else context.startService(proxy)
        activeServices.start(process, component)
        return component
    }

    private val activeServices = ActiveServices()

    /**
     * Stops a sandbox app's started service: 1 when it was started, 0 when it was not; the slot's
     * proxy service is stopped once no guest service of its process runs.
     */
    fun stopService(intent: Intent, resolvedType: String?, userId: Int): Int {
        val info = BPackageManagerService.get().resolveService(intent, 0, resolvedType, userId)?.serviceInfo ?: return 0
        val record = activeServices.stop(ComponentName(info.packageName, info.name), userId) ?: return 0
        releaseService(record)
        return 1
    }

    /** A started sandbox service stopped itself (stopSelf). */
    fun stopServiceToken(component: ComponentName, token: IBinder?, userId: Int) {
        activeServices.stop(component, userId)?.let(::releaseService)
    }

    /**
     * Binds a sandbox app's service: its process is started and the connection recorded. The host
     * intent of the slot's proxy service that the system binds in its place, or null when no
     * sandbox service takes the intent or its process cannot start.
     */
    fun bindService(intent: Intent, connection: IBinder?, resolvedType: String?, userId: Int, instanceName: String?): Intent? {
        val info = BPackageManagerService.get().resolveService(intent, 0, resolvedType, userId)?.serviceInfo ?: return null
        val process = BProcessManagerService.get().startProcessLocked(
            info.packageName, info.processName, userId, -1, Process.myPid(), ArctrlSandboxPinState.empty(),
        ) ?: return null
        val component = ComponentName(info.packageName, info.name)
        activeServices.bind(process, component, connection)
        return proxyServiceIntent(process.bpid, Intent(intent).setComponent(component), userId, instanceName)
    }

    /** Drops the guest connection from the services it was bound to. */
    fun unbindService(connection: IBinder, userId: Int) {
        activeServices.unbind(connection, userId).forEach(::releaseService)
    }

    fun getRunningServices(packageName: String, userId: Int): top.drararen.blackbox.entity.am.RunningServices =
        top.drararen.blackbox.entity.am.RunningServices(activeServices.running(packageName, userId))

    /** The binder the system holds for a bound sandbox service, null when it is not bound. */
    fun peekService(intent: Intent, resolvedType: String?, userId: Int): IBinder? {
        val info = BPackageManagerService.get().resolveService(intent, 0, resolvedType, userId)?.serviceInfo ?: return null
        val component = ComponentName(info.packageName, info.name)
        val process = activeServices.findRecord(component, userId)?.ownerProcess ?: return null
        val proxy = proxyServiceIntent(process.bpid, Intent(intent).setComponent(component), userId, null)
        return ActivityManager.getService().peekService(proxy, null, BlackBoxCore.getHostPkg())
    }

    /** Each guest service (and instance) binds under its own data, so the system keeps one binder per service. */
    private fun proxyServiceIntent(bpid: Int, target: Intent, userId: Int, instanceName: String?): Intent =
        Intent().setClassName(BlackBoxCore.getHostPkg(), ProxyManifest.getProxyService(bpid))
            .setData(Uri.fromParts("arbox", target.component!!.flattenToString(), instanceName))
            .also { ProxyPendingRecord.saveStub(it, target, userId) }

    private fun releaseService(record: ActiveServices.RunningServiceRecord) {
        val process = record.ownerProcess ?: return
        if (activeServices.release(record)) {
            BlackBoxCore.getContext().stopService(Intent().setClassName(BlackBoxCore.getHostPkg(), ProxyManifest.getProxyService(process.bpid)))
        }
    }

    /**
     * Starts a sandbox app's activity: its process is started and the slot's proxy activity is
     * launched carrying the target. False when no sandbox activity takes the intent or its process
     * cannot start.
     */
    fun startActivity(intent: Intent, userId: Int): Boolean {
        val info = BPackageManagerService.get().resolveActivity(intent, 0, intent.type, userId)?.activityInfo ?: return false
        val process = BProcessManagerService.get().startProcessLocked(
            info.packageName, info.processName, userId, -1, Process.myPid(), ArctrlSandboxPinState.empty(),
        ) ?: return false
        val target = Intent(intent).setComponent(ComponentName(info.packageName, info.name))
        val proxy = Intent().setClassName(BlackBoxCore.getHostPkg(), ProxyManifest.getProxyActivity(process.bpid))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_TARGET, target)
        BlackBoxCore.getContext().startActivity(proxy)
        return true
    }

    private val displayPolicy = ActivityStackDisplayPolicy()
    private val hostLauncher = ActivityStackHostLauncher(displayPolicy)

    /**
     * A guest's start of a sandbox activity: its process is started and the slot's proxy activity
     * is launched carrying the target, from the calling activity (resultTo) into its task, or into
     * a new host task when there is no calling activity, the target asks for a new task or the
     * caller's task sits on another display than the one asked for. The start result for the
     * guest: 0, START_CLASS_NOT_FOUND when no sandbox activity takes the intent, START_CANCELED
     * when its process cannot start.
     */
    fun startActivityAms(
        userId: Int,
        intent: Intent,
        resolvedType: String?,
        resultTo: IBinder?,
        resultWho: String?,
        requestCode: Int,
        flags: Int,
        options: Bundle?,
        caller: IBinder?,
    ): Int {
        val info = BPackageManagerService.get().resolveActivity(intent, 0, resolvedType, userId)?.activityInfo
            ?: return ActivityManager.START_CLASS_NOT_FOUND
        val target = Intent(intent).setComponent(ComponentName(info.packageName, info.name))
        val pinState = ArctrlSandboxPinState.fromIntent(target, null)
        val process = BProcessManagerService.get().startProcessLocked(
            info.packageName, info.processName, userId, -1, Process.myPid(), pinState,
        ) ?: return ActivityManager.START_CANCELED
        val source = findActivityRecord(resultTo)
        val shadow = Intent().setClassName(BlackBoxCore.getHostPkg(), ProxyManifest.getProxyActivity(process.bpid))
            .putExtra(EXTRA_TARGET, target)
        val launchOptions = displayPolicy.resolveLaunchOptions(info, target, options)
        if (resultTo != null && (target.flags and Intent.FLAG_ACTIVITY_NEW_TASK) == 0 &&
            !displayPolicy.shouldStartNewHostTask(source?.task, displayPolicy.getLaunchDisplayId(launchOptions))
        ) {
            return hostLauncher.realStartActivity(
                top.drararen.blackbox.utils.compat.ApplicationThreadCompat.asInterface(caller),
                shadow, resolvedType, resultTo, resultWho, requestCode, flags, launchOptions,
            )
        }
        val record = ActivityRecord(target, info, userId, source?.info?.packageName, null).apply { processRecord = process }
        hostLauncher.setNewTaskIdentity(shadow, record, pinState)
        hostLauncher.startHostActivity(shadow, launchOptions, target, "startActivity", caller, process)
        return ActivityManager.START_SUCCESS
    }

    /**
     * A guest's startActivities: the intents are started in order as by startActivityAms, the
     * options going with the last one as on the platform. The first failing start's result, else
     * the last one's.
     */
    fun startActivities(
        userId: Int,
        intents: Array<Intent>,
        resolvedTypes: Array<String?>?,
        resultTo: IBinder?,
        options: Bundle?,
        caller: IBinder?,
    ): Int {
        var result = ActivityManager.START_SUCCESS
        for ((index, intent) in intents.withIndex()) {
            result = startActivityAms(
                userId, intent, resolvedTypes?.getOrNull(index), resultTo, null, -1, 0,
                options.takeIf { index == intents.lastIndex }, caller,
            )
            if (result < 0) break
        }
        return result
    }

    /** The base intent (its first activity's intent) of the user's guest task with that id, or null. */
    fun getTaskBaseIntent(taskId: Int, userId: Int): Intent? =
        synchronized(activities) {
            activities.values.firstNotNullOfOrNull { record -> record.task?.takeIf { it.id == taskId && it.userId == userId } }
        }?.activities?.firstOrNull()?.intent

    /**
     * The binder of a sandbox app's content provider: its process is started and the slot's proxy
     * provider is asked for it. Null when the process cannot start or hands back no binder.
     */
    fun acquireContentProviderClient(info: ProviderInfo): IBinder? {
        val process = BProcessManagerService.get().startProcessLocked(
            info.packageName, info.processName, BUserHandle.getUserId(info.applicationInfo.uid), -1,
            Process.myPid(), ArctrlSandboxPinState.empty(),
        ) ?: return null
        val extras = Bundle().apply { putParcelable("providerInfo", info) }
        return BlackBoxCore.getContext().contentResolver
            .call(Uri.parse("content://${ProxyManifest.getProxyProvider(process.bpid)}"), "acquireProvider", info.authority, extras)
            ?.getBinder("provider")
    }

    override fun hostedActivity(request: Bundle): Bundle = HostedActivities.dispatch(request, false) ?: Bundle()

    /** Sends a sandbox event (e.g. the hosted IME's visibility request) to the host app. */
    fun publishArctrlSandboxEvent(event: Bundle): Boolean {
        val context = BlackBoxCore.getContext()
        context.sendBroadcast(Intent(ACTION_SANDBOX_EVENT).setPackage(context.packageName).putExtras(event))
        return true
    }

    companion object {
        private const val EXTRA_TARGET = "_B_|_target_"
        private const val PROXY_BROADCAST_RECEIVER = "top.drararen.blackbox.proxy.ProxyBroadcastReceiver"
        const val ACTION_SANDBOX_EVENT = "top.drararen.blackbox.action.ARCTRL_SANDBOX_EVENT"
        private val sService = BActivityManagerService()

        @JvmStatic
        fun get(): BActivityManagerService = sService
    }
}
