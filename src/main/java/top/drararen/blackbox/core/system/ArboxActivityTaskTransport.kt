/*
 * Intercepts binder calls to the activity task manager interface for one guest package and user,
 * and decides per call whether to answer inside the sandbox, rebuild the request and forward it to
 * the real system service, or route it through ArboxShizukuSystemService. onTransact counts each
 * call, checks the interface token and dispatches by code. Each handler reads the request in the
 * platform's field order, calls done to reject leftover bytes, then writes a reply. Activity
 * starts are matched against the virtual package manager and launched through
 * BActivityManagerService; unmatched ones are rewritten with the host package name and have
 * routing extras removed. Task queries drop or rewrite task info so that host proxy activities
 * report the guest component behind them.
 */
package top.drararen.blackbox.core.system

import android.app.ActivityManager
import android.app.TaskInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import android.util.Log
import android.view.Display
import top.drararen.blackbox.app.ArctrlSandboxMirrorProjection
import top.drararen.blackbox.app.GuestActivityExtras
import top.drararen.blackbox.core.ArboxBinderTransactionCodes
import top.drararen.blackbox.core.SandboxWebIntents
import top.drararen.blackbox.core.system.am.BActivityManagerService
import top.drararen.blackbox.core.system.pm.BPackageInstallerService
import top.drararen.blackbox.core.system.pm.BPackageManagerService

/**
 * Bound to one guest packageName and userId. A null launchTemplate turns prepareIntent into a
 * no-op. descriptor is both checked on incoming parcels and written as the token of every rebuilt
 * parcel. processPolicy is only handed on to the activity client controller wrapper.
 */
internal class ArboxActivityTaskTransport(
    private val context: Context,
    private val packageName: String,
    private val userId: Int,
    private val launchTemplate: Intent?,
    private val processPolicy: IBinder,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter
) {
    private val hostPackageName = context.packageName
    /**
     * Looked up once at construction and null if the ServiceManager lookup throws; forward then
     * throws IllegalStateException, which onTransact turns into an exception reply.
     */
    private val systemService: IBinder? =
        systemService("activity_task")
    /**
     * Fixed for the object's lifetime. It decides whether a feature id string follows the calling
     * package, both when reading startActivity and startActivities requests and when writing their
     * forwarded copies.
     */
    private val startActivityHasFeatureId = detectStartActivityHasFeatureId()
    /**
     * These values are compared against incoming codes in onTransact, and the start codes are
     * reused as outgoing codes when forwarding. The task query and listener codes are served only
     * when hasPlatformCode reports a route for them.
     */
    private val startActivityCode = 1
    private val startActivityAsUserCode = 10006
    private val startActivitiesCode = 2
    private val isActivityStartAllowedOnDisplayCode = 16
    private val activityClientControllerCode = 17
    private val getAppTasksCode = 37
    private val getTaskForActivityCode = 10001
    private val getTaskSnapshotCode = 10004
    private val getTasksCode = 10005
    private val registerTaskStackListenerCode = 10002
    private val unregisterTaskStackListenerCode = 10003
    /**
     * Evaluated once; code 17 is served only when the client controller stub class loads and the
     * platform declares a route for it.
     */
    private val activityClientControllerAvailable =
        classAvailable(
            "android.app.IActivityClientController\$Stub"
        ) && hasPlatformCode(17)

    /**
     * A false return reports the code as unhandled. Any throwable, including a layout mismatch
     * detected by done, is logged and returned to the client as an exception reply, and true is
     * returned.
     */
    fun onTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        transactionCounter.increment()
        return try {
            // Rewinds so that enforceInterface reads the token from the start, whatever position
            // the parcel had before.
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            // Each gated branch evaluates to false when its gate fails, so the call counts as
            // unhandled instead of being answered.
            when (code) {
                startActivityCode -> startActivityCode > 0 && startActivity(data, reply, flags)
                startActivityAsUserCode -> startActivity(data, reply, flags, asUser = true)
                startActivitiesCode -> startActivitiesCode > 0 &&
                    startActivities(data, reply, flags)
                isActivityStartAllowedOnDisplayCode ->
                    isActivityStartAllowedOnDisplayCode > 0 &&
                        isActivityStartAllowedOnDisplay(data, reply)
                activityClientControllerCode ->
                    activityClientControllerAvailable &&
                        getActivityClientController(data, reply, flags)
                getAppTasksCode -> getAppTasksCode > 0 &&
                    getAppTasks(data, reply, flags)
                getTaskForActivityCode ->
                    hasPlatformCode(getTaskForActivityCode) &&
                        getTaskForActivity(data, reply, flags)
                // Snapshots are served only on the Shizuku path; otherwise
                // forwardWithShizukuActivityTask returns false and the code is reported as
                // unhandled.
                getTaskSnapshotCode ->
                    hasPlatformCode(getTaskSnapshotCode) &&
                        forwardWithShizukuActivityTask(
                            code,
                            data,
                            reply,
                            flags,
                            "getTaskSnapshot"
                        )
                getTasksCode -> hasPlatformCode(getTasksCode) && getTasks(data, reply, flags)
                // Register and unregister share one handler, which reads the listener binder and
                // replies with an empty success.
                registerTaskStackListenerCode ->
                    hasPlatformCode(registerTaskStackListenerCode) &&
                        acknowledgeTaskStackListener(data, reply)
                unregisterTaskStackListenerCode ->
                    hasPlatformCode(unregisterTaskStackListenerCode) &&
                        acknowledgeTaskStackListener(data, reply)
                else -> false
            }
        } catch (throwable: Throwable) {
            Log.e(TAG, "activity_task transact failed code=$code", throwable)
            // The client always receives an IllegalStateException; for example, an
            // IllegalArgumentException from done arrives as "IllegalArgumentException: unexpected
            // trailing ActivityTask parcel bytes=4".
            reply.writeException(
                IllegalStateException(
                    "${throwable.javaClass.simpleName}: ${throwable.message}"
                )
            )
            true
        }
    }

    /**
     * Passes the parcel and descriptor to ArboxBinderForwarder. A missing system service raises
     * IllegalStateException, which onTransact reports to the client.
     */
    private fun forward(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean =
        systemService?.let {
            ArboxBinderForwarder.transact(it, descriptor, code, data, reply, flags)
        } ?: throw IllegalStateException("real activity_task missing")

    private fun forwardWithShizukuActivityTask(
        code: Int,
        data: Parcel,
        reply: Parcel,
        flags: Int,
        operation: String
    ): Boolean {
        // Returning false here makes onTransact report the code as unhandled.
        if (!ArctrlSandboxMirrorProjection.shouldUseShizukuForCurrentCall()) {
            return false
        }
        return ArboxShizukuSystemService.transact(
            context,
            "activity_task",
            descriptor,
            code,
            data,
            reply,
            flags,
            operation
        )
    }

    /**
     * Fields are read positionally in the platform order, so a wrong startActivityHasFeatureId
     * shifts every later read. Routing order: host proxy targets are forwarded as-is; guest HOME
     * goes to the host launcher; ArboxHostedDisplays may take the launch; otherwise the intent is
     * prepared and then tried as a real host start, a virtual start or a forward.
     */
    private fun startActivity(
        data: Parcel,
        reply: Parcel,
        flags: Int,
        asUser: Boolean = false
    ): Boolean {
        val caller = data.readStrongBinder()
        // The guest's calling package is dropped; forwarded requests substitute hostPackageName.
        data.readString()
        val featureId = if (startActivityHasFeatureId) data.readString() else null
        // Unwrapped first, so that every later check and the forwarded parcel see the inner
        // intent.
        val target = SandboxWebIntents.unwrap(data.readTypedObject(Intent.CREATOR))
        val resolvedType = data.readString()
        val resultTo = data.readStrongBinder()
        val resultWho = data.readString()
        val requestCode = data.readInt()
        val startFlags = data.readInt()
        val profilerInfo = readTypedObject(data, "android.app.ProfilerInfo")
        val options = data.readTypedObject(android.os.Bundle.CREATOR)
        // Present only for the as-user code. A non-null value later makes forwardStartActivity
        // append it and send startActivityAsUserCode.
        val requestedUser = if (asUser) data.readInt() else null
        // Must run after the last read. Leftover bytes, such as a feature id the detection did not
        // expect, throw here instead of producing misread fields.
        done(data)
        // Runs before any routing decision, on the unwrapped target.
        BPackageInstallerService.rejectSystemInstallerRequest(target)
        return when {
            // Proxy targets are already host launches, so they skip prepareIntent and extra
            // removal.
            isHostProxyActivity(target) -> {
                Log.i(
                    TAG,
                    "forward host proxy activity target=$target options=$options resultTo=$resultTo"
                )
                forwardStartActivity(
                    caller,
                    featureId,
                    target,
                    resolvedType,
                    resultTo,
                    resultWho,
                    requestCode,
                    startFlags,
                    profilerInfo,
                    options,
                    reply,
                    flags,
                    requestedUser
                )
            }
            isHomeIntent(target) -> {
                // Guest HOME requests are sent to the host launcher.
                val hostLauncherIntent = sandboxHomeIntent()
                // The replacement intent names a host component, so prepareIntent also applies
                // GuestActivityExtras.restore to it.
                prepareIntent(hostLauncherIntent)
                Log.i(
                    TAG,
                    "Route sandbox HOME to host launcher package=$packageName " +
                        "target=$hostLauncherIntent"
                )
                // resolvedType is dropped because the replacement intent has an explicit
                // component.
                forwardStartActivity(
                    caller,
                    featureId,
                    hostLauncherIntent,
                    null,
                    resultTo,
                    resultWho,
                    requestCode,
                    startFlags,
                    profilerInfo,
                    options,
                    reply,
                    flags,
                    requestedUser
                )
            }
            else -> if (ArboxHostedDisplays.start(packageName, target, options)) {
                // ArboxHostedDisplays started the activity, so a zero result is reported without
                // contacting the system.
                reply.writeNoException()
                reply.writeInt(0)
                true
            } else {
                prepareIntent(target)
                // The cases are tried in order. A non-web intent may first go to the real host
                // through Shizuku. Intents without an embedded EXTRA_TARGET intent are then
                // matched against the virtual package manager. Everything else is refused if web,
                // or forwarded.
                val result = when {
                    !SandboxWebIntents.isWeb(target) &&
                        startRealHostActivityIfNeeded(target, options, reply) -> true
                    // Only intents that carry no embedded EXTRA_TARGET intent are matched against
                    // the guest's virtual activities.
                    target != null && targetIntent(target) == null -> {
                        val resolved = BPackageManagerService.get().resolveVirtualActivityForSandboxLaunch(
                            target,
                            PackageManager.GET_META_DATA,
                            resolvedType,
                            userId
                        )
                        val activity = resolved?.activityInfo
                        if (activity != null) {
                            // The component is pinned so that BActivityManagerService receives an
                            // explicit target.
                            target.component = ComponentName(activity.packageName, activity.name)
                            val launchResult = BActivityManagerService.get().startActivityAms(
                                userId,
                                target,
                                resolvedType,
                                resultTo,
                                resultWho,
                                requestCode,
                                startFlags,
                                options,
                                caller
                            )
                            reply.writeNoException()
                            // The virtual manager's start result is returned to the caller as is.
                            reply.writeInt(launchResult)
                            true
                        } else if (SandboxWebIntents.isWeb(target)) {
                            Log.w(TAG, "No sandbox browser can handle web Activity request")
                            reply.writeNoException()
                            // The refusal is a normal reply carrying result -1, not an exception.
                            reply.writeInt(-1)
                            true
                        } else {
                            // Routing extras are removed before the intent leaves the sandbox for
                            // the real system.
                            if (target != null) removeSandboxRoutingExtras(target)
                            forwardStartActivity(
                                caller,
                                featureId,
                                target,
                                resolvedType,
                                resultTo,
                                resultWho,
                                requestCode,
                                startFlags,
                                profilerInfo,
                                options,
                                reply,
                                flags,
                                requestedUser
                            )
                        }
                    }
                    // A web intent reaches this case only when it carries an embedded EXTRA_TARGET
                    // intent, because the previous case handles all others.
                    SandboxWebIntents.isWeb(target) -> {
                        Log.w(TAG, "No sandbox browser can handle web Activity request")
                        reply.writeNoException()
                        reply.writeInt(-1)
                        true
                    }
                    else -> {
                        // Same forwarding path as the unmatched non-web case above, used for
                        // intents that carry an embedded target.
                        if (target != null) removeSandboxRoutingExtras(target)
                        forwardStartActivity(
                            caller,
                            featureId,
                            target,
                            resolvedType,
                            resultTo,
                            resultWho,
                            requestCode,
                            startFlags,
                            profilerInfo,
                            options,
                            reply,
                            flags,
                            requestedUser
                        )
                    }
                }
                result
            }
        }
    }

    /**
     * Returns true only after a successful start, having written a zero result. On false, nothing
     * has been written to reply and startActivity moves to its next case.
     */
    private fun startRealHostActivityIfNeeded(
        intent: Intent?,
        options: android.os.Bundle?,
        reply: Parcel
    ): Boolean {
        if (!shouldStartRealHostActivity(intent)) {
            return false
        }
        // Works on a copy, so a failed start leaves the original target for the later cases
        // without NEW_TASK added and with its extras intact.
        val hostIntent = Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        removeSandboxRoutingExtras(hostIntent)
        if (!ArboxShizukuActivityStarter.startActivityOnDisplay(context, hostIntent, options)) {
            return false
        }
        Log.i(
            TAG,
            "Started real host activity from Shizuku sandbox package=$packageName" +
                " intent=$hostIntent options=$options"
        )
        reply.writeNoException()
        reply.writeInt(0)
        return true
    }

    /**
     * True only on the Shizuku path and only for intents bound to a third package. Example with
     * guest com.a and host com.h: component com.b/X gives true, while com.a/X or com.h/X gives
     * false. An implicit intent is judged by the package it resolves to on the host.
     */
    private fun shouldStartRealHostActivity(intent: Intent?): Boolean {
        if (!ArctrlSandboxMirrorProjection.shouldUseShizukuForCurrentCall()) {
            return false
        }
        // Intents that carry an embedded target intent are never started on the host.
        if (intent == null || targetIntent(intent) != null) {
            return false
        }
        val component = intent.component
        if (component != null) {
            val packageName = component.packageName
            return this.packageName != packageName && hostPackageName != packageName
        }
        val parcelPackage = intent.`package`
        // An explicit package of another app does not decide the result; resolution below does.
        if (this.packageName == parcelPackage || hostPackageName == parcelPackage) {
            return false
        }
        // Implicit intents are resolved against the host's package manager.
        val resolved = resolveHostActivity(intent) ?: return false
        val packageName = resolved.activityInfo?.packageName
        return packageName != null &&
            this.packageName != packageName &&
            hostPackageName != packageName
    }

    /**
     * Works all or nothing: the batch starts locally only if every intent resolves to a virtual
     * activity. Otherwise it is refused when any intent is web, or forwarded whole to the system.
     * An unresolved web intent ends the call with -1 in the middle of the loop.
     */
    private fun startActivities(data: Parcel, reply: Parcel, flags: Int): Boolean {
        val caller = data.readStrongBinder()
        data.readString()
        val featureId = if (startActivityHasFeatureId) data.readString() else null
        val intents = data.createTypedArray(Intent.CREATOR)
        val resolvedTypes = data.createStringArray()
        val resultTo = data.readStrongBinder()
        val options = data.readTypedObject(android.os.Bundle.CREATOR)
        // Used only in the forwarded parcel; the local start uses the constructor's userId.
        val requestedUserId = data.readInt()
        done(data)
        // A null or empty array can never start locally and ends up forwarded as is.
        var canStartLocally = intents?.isNotEmpty() == true
        // Elements are replaced in place, so the later local start or forward sees the unwrapped,
        // prepared intents.
        intents?.forEachIndexed { index, original ->
            val intent = SandboxWebIntents.unwrap(original)
            intents[index] = intent
            BPackageInstallerService.rejectSystemInstallerRequest(intent)
            prepareIntent(intents[index])
            val resolvedType = resolvedTypes?.getOrNull(index)
            val resolved = BPackageManagerService.get().resolveVirtualActivityForSandboxLaunch(
                intents[index],
                PackageManager.GET_META_DATA,
                resolvedType,
                userId
            )
            val activity = resolved?.activityInfo
            if (activity == null) {
                canStartLocally = false
                if (SandboxWebIntents.isWeb(intents[index])) {
                    reply.writeNoException()
                    reply.writeInt(-1)
                    // Non-local return from the inline forEachIndexed, ending startActivities with
                    // the -1 reply.
                    return true
                }
            } else {
                intents[index].component = ComponentName(activity.packageName, activity.name)
            }
        }
        if (canStartLocally) {
            val result = BActivityManagerService.get().startActivities(
                userId,
                intents,
                resolvedTypes,
                resultTo,
                options,
                caller
            )
            reply.writeNoException()
            reply.writeInt(result)
            return true
        }
        // Covers batches where a web intent did resolve but another intent did not. Example:
        // [resolved web, unresolved app] gives -1 instead of a forward.
        if (intents?.any(SandboxWebIntents::isWeb) == true) {
            reply.writeNoException()
            reply.writeInt(-1)
            return true
        }
        // Rebuilt in the platform field order, with hostPackageName as the calling package.
        val forwarded = Parcel.obtain()
        return try {
            forwarded.writeInterfaceToken(descriptor)
            forwarded.writeStrongBinder(caller)
            forwarded.writeString(hostPackageName)
            if (startActivityHasFeatureId) forwarded.writeString(featureId)
            // Extras are removed before writeTypedArray, which serializes the intents as they are
            // at that moment.
            intents?.forEach(::removeSandboxRoutingExtras)
            forwarded.writeTypedArray(intents, 0)
            forwarded.writeStringArray(resolvedTypes)
            forwarded.writeStrongBinder(resultTo)
            forwarded.writeTypedObject(options, 0)
            forwarded.writeInt(requestedUserId)
            forward(startActivitiesCode, forwarded, reply, flags)
        } finally {
            // Recycled even when forward throws.
            forwarded.recycle()
        }
    }

    /**
     * Answers true without asking the system. The request is still read fully so that done can
     * check its layout.
     */
    private fun isActivityStartAllowedOnDisplay(data: Parcel, reply: Parcel): Boolean {
        val displayId = data.readInt()
        val target = data.readTypedObject(Intent.CREATOR)
        val resolvedType = data.readString()
        // This local shadows the userId property only within this method; prepareIntent still uses
        // the constructor's userId.
        val userId = data.readInt()
        done(data)
        prepareIntent(target)
        Log.i(
            TAG,
            "isActivityStartAllowedOnDisplay display=$displayId allowed=true " +
                "target=$target resolvedType=$resolvedType requestedUser=$userId"
        )
        reply.writeNoException()
        reply.writeBoolean(true)
        return true
    }

    /**
     * Sends a request that holds only the token and gets the real controller binder. It returns a
     * ArboxActivityClientControllerTransport wrapper that always supplies that same binder. A
     * remote exception rethrown by readException reaches onTransact's catch.
     */
    private fun getActivityClientController(data: Parcel, reply: Parcel, flags: Int): Boolean {
        done(data)
        val forwarded = Parcel.obtain()
        val forwardedReply = Parcel.obtain()
        try {
            forwarded.writeInterfaceToken(descriptor)
            forward(activityClientControllerCode, forwarded, forwardedReply, flags)
            forwardedReply.readException()
            val real = forwardedReply.readStrongBinder()
                ?: throw IllegalStateException("null activity client controller")
            reply.writeNoException()
            reply.writeStrongBinder(
                ArboxActivityClientControllerTransport(
                    { real },
                    processPolicy,
                    userId,
                    transactionCounter
                ).asBinder()
            )
        } finally {
            // Both parcels are recycled even when forwarding or reading throws.
            forwardedReply.recycle()
            forwarded.recycle()
        }
        return true
    }

    private fun acknowledgeTaskStackListener(data: Parcel, reply: Parcel): Boolean {
        // The listener is accepted but never passed on to the system.
        data.readStrongBinder()
        done(data)
        // The reply holds nothing beyond the no-exception header.
        reply.writeNoException()
        return true
    }

    /**
     * Passes the incoming parcel, with the guest's own arguments, through without any change.
     */
    private fun getTaskForActivity(data: Parcel, reply: Parcel, flags: Int): Boolean =
        forward(getTaskForActivityCode, data, reply, flags)

    /**
     * Drops the guest's package argument and asks the system for the host package's tasks. It
     * keeps only tasks whose base intent, as recorded by BActivityManagerService, belongs to the
     * guest, and wraps each kept task in GuestAppTask. Example: tasks with base packages com.a and
     * com.b, with guest com.a, returns one wrapper.
     */
    private fun getAppTasks(data: Parcel, reply: Parcel, flags: Int): Boolean {
        data.readString()
        done(data)
        val forwardedData = Parcel.obtain()
        val forwardedReply = Parcel.obtain()
        try {
            forwardedData.writeInterfaceToken(descriptor)
            forwardedData.writeString(hostPackageName)
            // A false transact leaves reply empty and reports the code as unhandled.
            if (!forward(getAppTasksCode, forwardedData, forwardedReply, flags)) return false
            // The reply is read from its start.
            forwardedReply.setDataPosition(0)
            forwardedReply.readException()
            // A null list counts as empty. A task whose info cannot be read has a null component
            // and never matches packageName, so it is dropped.
            val exposed = forwardedReply.createBinderArrayList().orEmpty().mapNotNull { task ->
                val info = readAppTaskInfo(task)
                val base = info?.let {
                    BActivityManagerService.get().getTaskBaseIntent(it.taskId, userId)
                }
                // The component's package is preferred, and the intent's package is the fallback.
                val component = base?.component?.packageName ?: base?.`package`
                task.takeIf { component == packageName }
                    ?.let { GuestAppTask(it) }
            }
            reply.writeNoException()
            reply.writeBinderList(exposed)
            return true
        } finally {
            forwardedData.recycle()
            forwardedReply.recycle()
        }
    }

    /**
     * Three paths are tried in order. On API 30 and later, a hosted, non-IME caller gets at most
     * its own running task. When ArboxHostedDisplays is enabled for the caller, its task list is
     * returned. Otherwise the request goes to the system through Shizuku or forward, and proxy
     * tasks are rewritten.
     */
    private fun getTasks(data: Parcel, reply: Parcel, flags: Int): Boolean {
        val caller = BProcessManagerService.get().findProcessByPid(Binder.getCallingPid())
        if (caller?.hostedTask == true && !caller.hostedIme && Build.VERSION.SDK_INT >= 30) {
            // A maxNum of zero or less yields an empty list without querying the process.
            val maxNum = data.readInt()
            // Fewer than 12 bytes (three ints) left means no display filter. Otherwise
            // three ints are consumed and the value of this block is the third one, which becomes
            // the wanted display.
            val wantedDisplay = if (data.dataAvail() < 12) {
                Display.INVALID_DISPLAY
            } else {
                data.readInt()
                data.readInt()
                data.readInt()
            }
            val task = if (maxNum > 0) {
                // Queries the caller's own activity thread; a missing thread or a missing "task"
                // entry gives null and thus an empty list.
                caller.bActivityThread?.hostedActivity(
                    android.os.Bundle().apply { putString("operation", "runningTask") }
                )?.getParcelable<ActivityManager.RunningTaskInfo>("task")
            } else null
            // displayId is read by reflection. Example: wanted display 2 and a task on display 0
            // gives an empty list; INVALID_DISPLAY accepts any display.
            val returned = if (task != null && (
                    wantedDisplay == Display.INVALID_DISPLAY ||
                        task.javaClass.getField("displayId").getInt(task) == wantedDisplay
                    )) listOf(task) else emptyList()
            reply.writeNoException()
            reply.writeTypedList(returned, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            return true
        }
        // The request parcel is not read on this path; the reply comes wholly from
        // ArboxHostedDisplays.
        if (ArboxHostedDisplays.callerEnabled()) {
            reply.writeNoException()
            reply.writeTypedList(
                ArboxHostedDisplays.tasks(packageName),
                Parcelable.PARCELABLE_WRITE_RETURN_VALUE
            )
            return true
        }
        val forwardedReply = Parcel.obtain()
        try {
            // The incoming parcel is passed through unchanged on either route; only the reply is
            // rewritten.
            val handled = if (ArctrlSandboxMirrorProjection.shouldUseShizukuForCurrentCall()) {
                ArboxShizukuSystemService.transact(
                    context,
                    "activity_task",
                    descriptor,
                    getTasksCode,
                    data,
                    forwardedReply,
                    flags,
                    "getTasks"
                )
            } else {
                forward(getTasksCode, data, forwardedReply, flags)
            }
            // An unhandled transaction leaves reply empty and reports the code as unhandled.
            if (!handled) return false

            forwardedReply.setDataPosition(0)
            forwardedReply.readException()
            // Host proxy tasks are shown with their guest components, and tasks that cannot be
            // mapped are dropped.
            val tasks = restoreGuestTaskIdentity(
                forwardedReply.createTypedArrayList(ActivityManager.RunningTaskInfo.CREATOR)
            )
            reply.writeNoException()
            reply.writeTypedList(tasks, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            return true
        } finally {
            forwardedReply.recycle()
        }
    }

    /**
     * Writes the platform startActivity layout with hostPackageName as the calling package. The
     * flags parameter holds start flags, while transactionFlags are the binder flags. A non-null
     * requestedUser is appended and selects startActivityAsUserCode.
     */
    private fun forwardStartActivity(
        caller: IBinder?,
        featureId: String?,
        intent: Intent?,
        resolvedType: String?,
        resultTo: IBinder?,
        resultWho: String?,
        requestCode: Int,
        flags: Int,
        profilerInfo: Parcelable?,
        options: android.os.Bundle?,
        reply: Parcel,
        transactionFlags: Int,
        requestedUser: Int? = null
    ): Boolean {
        val forwarded = Parcel.obtain()
        return try {
            forwarded.writeInterfaceToken(descriptor)
            forwarded.writeStrongBinder(caller)
            forwarded.writeString(hostPackageName)
            if (startActivityHasFeatureId) forwarded.writeString(featureId)
            forwarded.writeTypedObject(intent, 0)
            forwarded.writeString(resolvedType)
            forwarded.writeStrongBinder(resultTo)
            forwarded.writeString(resultWho)
            forwarded.writeInt(requestCode)
            forwarded.writeInt(flags)
            forwarded.writeTypedObject(profilerInfo, 0)
            forwarded.writeTypedObject(options, 0)
            // Without this trailing int, the as-user code would receive a parcel one field short.
            requestedUser?.let(forwarded::writeInt)
            forward(
                if (requestedUser == null) startActivityCode else startActivityAsUserCode,
                forwarded,
                reply,
                transactionFlags
            )
        } finally {
            forwarded.recycle()
        }
    }

    /**
     * Does nothing when intent or launchTemplate is null. Otherwise it canonicalizes the intent's
     * identity, copies the template's extras in through GuestActivityExtras.wrap, restores extras
     * for host-package targets, and may clear NEW_TASK. Example: a template without NEW_TASK and a
     * guest-bound intent that has it clears the flag.
     */
    private fun prepareIntent(intent: Intent?) {
        if (intent == null) return
        launchTemplate ?: return
        // Runs before the component checks below, which read intent.component after this call.
        ArboxPackageIdentityCanonicalizer.activityIntent(intent, packageName, userId)
        GuestActivityExtras.wrap(intent, launchTemplate.extras)
        // Host-package targets get GuestActivityExtras.restore with the host class loader right
        // after wrapping.
        if (intent.component?.packageName == hostPackageName) {
            GuestActivityExtras.restore(intent, context.classLoader)
        }
        if (intent.component?.packageName == packageName &&
            (launchTemplate.flags and Intent.FLAG_ACTIVITY_NEW_TASK) == 0
        ) {
            // Guest-package targets only keep NEW_TASK when the launch template has it.
            intent.flags = intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
        }
    }

    /**
     * Explicit host launcher component with a boolean marker extra. CLEAR_TOP with SINGLE_TOP lets
     * an existing launcher instance on top of its task receive the intent instead of a new one
     * being created.
     */
    private fun sandboxHomeIntent(): Intent =
        Intent()
            .setComponent(ComponentName(hostPackageName, ARCTRL_LAUNCHER_ACTIVITY))
            .putExtra("com.nortevo.arctrl.extra.BLACKBOX_SANDBOX_LAUNCHER", true)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )

    /**
     * Mutates the intent in place. It is applied to ordinary forwarded launches and real host
     * starts, but not on the host proxy or HOME routes. Removing an absent key does nothing, so
     * the call can be repeated.
     */
    private fun removeSandboxRoutingExtras(intent: Intent) {
        intent.removeExtra("top.drararen.blackbox.extra.LAUNCH_DISPLAY_ID")
        intent.removeExtra("top.drararen.blackbox.extra.CONTROL_SESSION_ID")
        intent.removeExtra("top.drararen.blackbox.extra.SOURCE_DISPLAY_ID")
        intent.removeExtra("com.nortevo.arctrl.extra.BLACKBOX_SANDBOX_PROJECTION_ENABLED")
        intent.removeExtra("com.nortevo.arctrl.extra.BLACKBOX_SANDBOX_MAIN_DISPLAY_MIRROR")
        intent.removeExtra("com.nortevo.arctrl.extra.BLACKBOX_SANDBOX_SOURCE_RESOLUTION_CONSTRAINED")
        intent.removeExtra("com.nortevo.arctrl.extra.BLACKBOX_SANDBOX_CONTROL_OVERLAY_ENABLED")
        intent.removeExtra("com.nortevo.arctrl.extra.BLACKBOX_SANDBOX_CONTROL_METHOD")
        intent.removeExtra("com.nortevo.arctrl.extra.BLACKBOX_SANDBOX_CONTROL_HOST_WIDTH")
        intent.removeExtra("com.nortevo.arctrl.extra.BLACKBOX_SANDBOX_CONTROL_HOST_HEIGHT")
        intent.removeExtra("com.nortevo.arctrl.extra.BLACKBOX_SANDBOX_AUDIO_CAPTURE_ENABLED")
        intent.removeExtra("arctrl.sandbox.audio_keep_local")
        intent.removeExtra("com.nortevo.arctrl.extra.BLACKBOX_SANDBOX_USING_SHIZUKU")
        intent.removeExtra("com.nortevo.arctrl.extra.BLACKBOX_STEREO_RENDER_MODE")
        GuestActivityExtras.restoreForExternalLaunch(intent)
    }

    /**
     * Calls getTaskInfo directly on the task binder, using the code read by reflection. A remote
     * IllegalArgumentException or a RemoteException gives null. A transact that returns false
     * throws IllegalStateException, which in getAppTasks reaches onTransact's catch.
     */
    private fun readAppTaskInfo(task: IBinder): ActivityManager.RecentTaskInfo? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken("android.app.IAppTask")
            if (!task.transact(appTaskInfoCode, data, reply, 0)) {
                throw IllegalStateException("IAppTask.getTaskInfo unavailable")
            }
            try {
                reply.readException()
            } catch (throwable: IllegalArgumentException) {
                return null
            }
            reply.readTypedObject(ActivityManager.RecentTaskInfo.CREATOR)
        } catch (_: RemoteException) {
            null
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Stands in for a host IAppTask handed to the guest. The null owner in attachInterface makes
     * queryLocalInterface return null, so callers always go through transact. Only getTaskInfo is
     * rewritten.
     */
    inner class GuestAppTask(private val task: IBinder) : Binder() {
        init { attachInterface(null, "android.app.IAppTask") }

        override fun onTransact(
            code: Int,
            data: Parcel,
            reply: Parcel,
            flags: Int
        ): Boolean {
            // Interface queries are answered by Binder with the descriptor attached in init.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags)
            }
            if (code != appTaskInfoCode) {
                // Every other call goes to the real task binder unchanged.
                return task.transact(code, data, reply, flags)
            }
            data.enforceInterface("android.app.IAppTask")
            ArboxParcelCompat.enforceNoDataAvail(data)
            val info = readAppTaskInfo(task)
            // Unreadable info, or a proxy task whose identity cannot be restored, leaves restored
            // null, which is written as a null typed object.
            val restored = restoreGuestTaskIdentity(listOfNotNull(info))?.firstOrNull()
            reply.writeNoException()
            reply.writeTypedObject(restored, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            return true
        }
    }

    /**
     * Null or empty input is returned as is, so a null reply list stays null. Non-proxy tasks pass
     * unchanged. Proxy tasks take the guest identity from their embedded EXTRA_TARGET intent, or
     * else from BActivityManagerService's record for the task id. The TaskInfo objects are changed
     * in place.
     */
    private fun <T : TaskInfo> restoreGuestTaskIdentity(tasks: List<T>?): List<T>? {
        if (tasks.isNullOrEmpty()) return tasks
        val restoredTasks = ArrayList<T>(tasks.size)
        tasks.forEach { info ->
            if (!isHostProxyActivity(info.baseIntent)) {
                restoredTasks.add(info)
                return@forEach
            }
            // The embedded target intent wins over the task record kept by
            // BActivityManagerService.
            val restored = targetIntent(info.baseIntent)
                ?: BActivityManagerService.get().getTaskBaseIntent(info.taskId, userId)
            val component = restored?.component ?: run {
                // Tasks whose guest identity cannot be restored are left out.
                Log.w(
                    TAG,
                    "Hide task with unresolved host proxy identity taskId=${info.taskId}"
                )
                return@forEach
            }
            // The base intent is replaced by a copy, so restoring extras does not touch the
            // restored source intent.
            info.baseIntent = Intent(restored).also(GuestActivityExtras::restoreForExternalLaunch)
            info.baseActivity = component
            info.topActivity = component
            // origActivity is overwritten only when set, so a null value stays null.
            if (info.origActivity != null) info.origActivity = component
            restoredTasks.add(info)
            Log.i(
                TAG,
                "Restore guest task identity taskId=${info.taskId} component=$component"
            )
        }
        return restoredTasks
    }

    /**
     * Requires the MAIN action and the HOME category; other categories may also be present.
     */
    private fun isHomeIntent(intent: Intent?): Boolean =
        intent?.action == Intent.ACTION_MAIN &&
            intent.categories?.contains(Intent.CATEGORY_HOME) == true

    /**
     * Matches only components in the host package whose class name begins with one of three proxy
     * prefixes, each ending in '$'. A class named exactly ProxyActivity does not match, while
     * ProxyActivity$A does.
     */
    private fun isHostProxyActivity(intent: Intent?): Boolean {
        val component = intent?.component ?: return false
        return hostPackageName == component.packageName &&
            (component.className.startsWith("top.drararen.blackbox.proxy.ProxyActivity\$") ||
                component.className.startsWith("top.drararen.blackbox.proxy.TransparentProxyActivity\$") ||
                component.className.startsWith("top.drararen.blackbox.proxy.ProxyPendingActivity\$"))
    }

    /**
     * Package manager failures are logged and treated as no match, which makes
     * shouldStartRealHostActivity return false.
     */
    private fun resolveHostActivity(intent: Intent): ResolveInfo? =
        try {
            context.packageManager.resolveActivity(
                intent,
                PackageManager.GET_META_DATA
            )
        } catch (throwable: Throwable) {
            Log.w(TAG, "Unable to resolve host activity intent=$intent", throwable)
            null
        }

    private companion object {
        const val TAG = "ArboxActivityTaskTransport"
        const val ARCTRL_LAUNCHER_ACTIVITY = "com.nortevo.arctrl.LauncherActivity"
        const val EXTRA_TARGET = "_B_|_target_"

        /**
         * Read by reflection on first use. A Kotlin lazy whose initializer throws is retried on
         * the next access.
         */
        val appTaskInfoCode: Int by lazy {
            Class.forName("android.app.IAppTask\$Stub")
                .getDeclaredField("TRANSACTION_getTaskInfo")
                .apply { isAccessible = true }
                .getInt(null)
        }

        /**
         * Checks whichever startActivity method reflection lists first, and takes String, String,
         * Intent in parameters 1 to 3 as a sign of a feature id. Example: (binder, String, Intent,
         * ...) gives false. If reflection fails or no such method is found, the result is SDK 30
         * or later.
         */
        fun detectStartActivityHasFeatureId(): Boolean =
            try {
                Class.forName("android.app.IActivityTaskManager").declaredMethods
                    .firstOrNull { it.name == "startActivity" }
                    ?.parameterTypes
                    ?.let { types ->
                        types.size > 3 &&
                            types[1] == String::class.java &&
                            types[2] == String::class.java &&
                            types[3] == Intent::class.java
                    }
            } catch (_: Throwable) {
                null
            } ?: (Build.VERSION.SDK_INT >= 30)

        /**
         * A route counts as present when the platform code is greater than zero.
         */
        fun hasPlatformCode(canonicalCode: Int): Boolean =
            ArboxBinderTransactionCodes.platformCodeForDeclaredRoute(
                "android.app.IActivityTaskManager",
                canonicalCode
            ) > 0

        fun classAvailable(className: String): Boolean =
            try { Class.forName(className); true } catch (_: Throwable) { false }

        /**
         * Loads the creator by class name; a missing class or field throws, and onTransact turns
         * that into an exception reply.
         */
        fun readTypedObject(data: Parcel, className: String): Parcelable? {
            val creator = Class.forName(className).getField("CREATOR").get(null)
            @Suppress("UNCHECKED_CAST")
            return data.readTypedObject(creator as Parcelable.Creator<Parcelable>)
        }

        /**
         * Any failure of the hidden ServiceManager lookup yields null.
         */
        fun systemService(name: String): IBinder? = try {
            android.os.ServiceManager.getService(name)
        } catch (_: Throwable) {
            null
        }

        /**
         * Reads the intent stored under EXTRA_TARGET, using the typed getter on API 33 and later;
         * a null input or a missing extra gives null.
         */
        fun targetIntent(proxyIntent: Intent?): Intent? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                proxyIntent?.getParcelableExtra(EXTRA_TARGET, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                proxyIntent?.getParcelableExtra<Intent?>(EXTRA_TARGET)
            }

        /**
         * Called after a handler's last read; any unread byte means the request layout differs
         * from what was parsed, so it throws.
         */
        fun done(data: Parcel) {
            if (data.dataAvail() != 0) {
                throw IllegalArgumentException(
                    "unexpected trailing ActivityTask parcel bytes=${data.dataAvail()}"
                )
            }
        }
    }
}
