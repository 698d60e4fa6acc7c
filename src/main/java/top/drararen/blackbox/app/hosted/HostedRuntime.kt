/*
 * Runs both sides of showing a sandboxed app's Activity or input method inside a surface drawn by
 * the host. On the managing side, service() checks a request and starts or reuses a sandbox
 * process. It ties the caller's owner binder to that process through a death recipient and a bound
 * lease service, then forwards the request to the process's bActivityThread; release() undoes all
 * of this. On the guest side, guest() builds one HostedSession, HostedDisplaySession or
 * HostedImeSession per process and returns a Binder endpoint that checks the caller's UID before
 * running work on the main thread. The owners map is guarded by synchronized(owners), and the
 * guest-side session maps change only on the main looper.
 */
package top.drararen.blackbox.app.hosted

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface

import black.android.app.ActivityContext

import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.ArctrlSandboxPinState
import top.drararen.blackbox.app.ArctrlSandboxProcessState
import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.app.GuestActivityExtras
import top.drararen.blackbox.app.HostedActivities
import top.drararen.blackbox.core.system.ArboxHostedDisplays
import top.drararen.blackbox.core.system.ArboxVirtualGamepads
import top.drararen.blackbox.core.system.BProcessManagerService
import top.drararen.blackbox.core.system.ProcessRecord
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.proxy.ProxyManifest
import top.drararen.blackreflection.BlackReflection

class HostedRuntime : HostedActivities.Runtime {
    /**
     * Bookkeeping for one owner binder on the managing side. It holds the sandbox process in use,
     * the death recipient to unlink, whether release may kill that process, and the parent
     * session's owner when this is a child. linked turns true only after linkToDeath succeeds, so
     * release() unlinks only what was actually linked.
     */
    private inner class Owner(
        val process: ProcessRecord,
        val death: IBinder.DeathRecipient,
        val ownsProcess: Boolean,
        val parentOwner: IBinder? = null,
        var linked: Boolean = false,
    ) {
        /**
         * Set from bindService's result in service(). unbindProcess() clears it before unbinding,
         * so a disconnect followed by a release unbinds at most once.
         */
        var processBound = false
        /**
         * Exists only to keep a binding to the process's proxy service for the life of the
         * session; the binder delivered on connect is not used.
         */
        val connection = object : ServiceConnection {
            override fun onServiceConnected(
                className: ComponentName, binder: IBinder,
            ) {
            }

            // Takes the owners lock so it cannot interleave with release(), which also runs under
            // that lock and calls unbindProcess().
            override fun onServiceDisconnected(className: ComponentName) = synchronized(owners) { unbindProcess() }
        }

        fun unbindProcess() {
            if (!processBound) return
            processBound = false
            BlackBoxCore.getContext().unbindService(connection)
        }
    }

    /**
     * Managing-side registry keyed by the caller's owner binder. Every add and remove in this
     * class happens under synchronized(owners), so the check-then-put in the create paths stays
     * atomic.
     */
    private val owners = ConcurrentHashMap<IBinder, Owner>()
    /**
     * Guest-side sessions keyed by owner binder. Both create paths refuse when any of these three
     * maps has an entry, so together they hold at most one session per process.
     */
    private val sessions = LinkedHashMap<IBinder, HostedSession>()
    private val displaySessions = LinkedHashMap<IBinder, HostedDisplaySession>()
    private val imeSessions = LinkedHashMap<IBinder, HostedImeSession>()
    /**
     * Maps each Activity token that a HostedSession reports to that session; the session adds
     * entries through the callback given at creation, and a null session removes them. It backs
     * owns(), prepare(), controller(), start() and deliverLocalResult().
     */
    private val tokens = ConcurrentHashMap<IBinder, HostedSession>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Source of task ids for forwarded create requests: the first call gets 1_000_001, the next
     * 1_000_002, and so on.
     */
    private val taskIds = AtomicInteger(1_000_000)

    /**
     * Written by the HostedSession callback and read by the guest "runningTask" operation, which
     * answers from the calling thread without switching to the main thread.
     */
    @Volatile
    private var runningTask: ActivityManager.RunningTaskInfo? = null

    /**
     * Guest-side entry point. "runningTask" and "startActivity" reply at once from the calling
     * thread; every other operation goes through guestOnMain and blocks until the main thread has
     * handled it.
     */
    override fun guest(request: Bundle): Bundle =
        when (request.getString("operation")) {
            "runningTask" -> Bundle().apply { putParcelable("task", runningTask) }
            "startActivity" -> {
                // A copy of the caller's Intent gets the guest application's class loader for its
                // extras; requireNotNull fails the call if no application is bound yet.
                val intent = Intent(requireNotNull(request.getParcelable<Intent>("intent"))).also {
                    GuestActivityExtras.restore(
                        it,
                        requireNotNull(BActivityThread.getApplication()).classLoader,
                    )
                }
                // The launch is posted, so the empty Bundle returns before it runs, and a rejected
                // launch fails inside the session's queue rather than in the caller. Because
                // create allows one session per process, this loop reaches at most one session.
                main.post {
                    sessions.values.forEach {
                        it.enqueue { session ->
                            check(
                                session.startDetached(
                                    intent,
                                ),
                            ) { "Hosted Activity launch was rejected" }
                        }
                    }
                }
                Bundle()
            }

            else -> guestOnMain(request)
        }

    /**
     * Runs the block directly when already on the main thread, since waiting on a task that this
     * same thread would have to run could never finish. Otherwise the block is posted as a
     * FutureTask and the caller waits up to 20 seconds. A timeout surfaces as TimeoutException,
     * and a failure inside the block as ExecutionException.
     */
    private fun <T> onMain(block: () -> T): T =
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else FutureTask { block() }.also(main::post).get(20, TimeUnit.SECONDS)

    private fun guestOnMain(request: Bundle): Bundle = onMain {
        val operation = request.getString("operation")
        // Handled before the owner lookup because this operation carries no owner binder.
        if (operation == "imeExternalActivityStarted") {
            imeSessions.values.forEach(HostedImeSession::externalActivityStarted)
            return@onMain Bundle()
        }
        val owner = requireNotNull(request.getBinder("owner"))
        when (operation) {
            "create" -> {
                // Any existing session blocks creation, whatever its kind; for example, a process
                // already running an IME session rejects an Activity create.
                check(sessions.isEmpty() && displaySessions.isEmpty() && imeSessions.isEmpty()) {
                    "One hosted content session per guest process"
                }
                val configuration = HostedPlatform.viewport(
                    requireNotNull(request.getParcelable<Configuration>("configuration")),
                    request.getInt("width"), request.getInt("height"),
                )
                val ownsProcess = request.getBoolean("ownsProcess", true)
                // On API 29 the content is drawn by a HostedDisplaySession onto the supplied
                // output surface, and its displayId is returned; the managing side stores that id
                // and sends the launch Intent itself. Other API levels use a HostedSession that
                // receives the Intent and ActivityInfo here.
                if (Build.VERSION.SDK_INT == 29) {
                    // Process-wide configuration is applied only when this session owns the
                    // process, so a shared process keeps its own. It is applied before
                    // bindApplication runs.
                    if (ownsProcess) HostedPlatform.configureProcess(configuration)
                    BActivityThread.currentActivityThread().bindApplication()
                    HostedDisplaySession(
                        request.getInt("width"), request.getInt("height"), configuration,
                        requireNotNull(request.getParcelable<Surface>("outputSurface")),
                        IHostedSessionObserver.Stub.asInterface(owner),
                    ).also { displaySessions[owner] = it }.let {
                        Bundle().apply {
                            putBinder("session", DisplaySessionEndpoint(it))
                            putInt("displayId", it.displayId)
                        }
                    }
                } else {
                    // Each session gets its own HostedPlatform; the process configuration and the
                    // target Activity name are set on it before the application is bound.
                    val platform = HostedPlatform()
                    if (ownsProcess) platform.processConfiguration(configuration)
                    val activity = requireNotNull(request.getParcelable<ActivityInfo>("activityInfo"))
                    platform.prepareHostedActivity(activity.name)
                    BActivityThread.currentActivityThread().bindApplication()
                    // The two callbacks let the session publish the running task and register or
                    // drop Activity tokens in tokens, which the Runtime hooks below consult.
                    HostedSession(
                        request.getInt("width"), request.getInt("height"), configuration, platform,
                        ownsProcess, request.getInt("displayId"), requireNotNull(request.getBinder("hostToken")),
                        request.getInt("taskId"), requireNotNull(request.getParcelable<Intent>("intent")), activity,
                        IHostedSessionObserver.Stub.asInterface(owner), { runningTask = it },
                        { token, session ->
                            if (session == null) tokens.remove(token) else tokens[token] = session
                        },
                        request.getBoolean("useBufferWindowComposition"),
                        request.getBinder("layerOutput")?.let(IHostedLayerOutput.Stub::asInterface),
                    ).also { sessions[owner] = it }.let {
                        Bundle().apply { putBinder("session", SessionEndpoint(it)) }
                    }
                }
            }

            "createIme" -> {
                check(sessions.isEmpty() && displaySessions.isEmpty() && imeSessions.isEmpty()) { "One hosted content session per guest process" }
                // IME sessions apply the process configuration unconditionally; the managing side
                // starts a dedicated process for each IME and forwards ownsProcess as true.
                ArctrlSandboxProcessState.setHostedImeViewport(true)
                val configuration = HostedPlatform.viewport(
                    requireNotNull(request.getParcelable<Configuration>("configuration")),
                    request.getInt("width"), request.getInt("height"),
                )
                HostedPlatform.configureProcess(configuration)
                // imeFloating defaults to true when the request omits it.
                HostedImeSession(
                    request.getInt("width"), request.getInt("height"), configuration,
                    requireNotNull(request.getParcelable<Surface>("outputSurface")),
                    requireNotNull(request.getParcelable<ServiceInfo>("serviceInfo")),
                    IHostedSessionObserver.Stub.asInterface(owner),
                    request.getBoolean("imeFloating", true),
                ).also { imeSessions[owner] = it }.let {
                    Bundle().apply { putBinder("session", ImeSessionEndpoint(it)) }
                }
            }

            "close" -> {
                // Removes the owner from all three maps and closes whatever was found. An unknown
                // owner, or a repeated close, just gets an empty Bundle.
                displaySessions.remove(owner)?.close()
                sessions.remove(owner)?.close()
                imeSessions.remove(owner)?.close()
                Bundle()
            }

            else -> error("Unsupported hosted management command: $operation")
        }
    }

    /**
     * True when the token was registered by a HostedSession or is claimed by a display session.
     */
    override fun owns(token: IBinder): Boolean =
        tokens.containsKey(token) || displaySessions.values.any { it.owns(token) }

    override fun prepare(activity: Activity) {
        // The Activity's token is read through BlackReflection and used to find its HostedSession;
        // a display session that claims the Activity is prepared as well.
        val owner = BlackReflection.create(ActivityContext::class.java, activity, false).mToken()
        tokens[owner]?.prepare(activity)
        displaySessions.values.firstOrNull { it.owns(activity) }?.prepare(activity)
    }

    /**
     * Posted, so it may be called from any thread. Display sessions get an empty block through
     * enqueue, and any effect comes from enqueue's own handling in HostedDisplaySession.
     */
    override fun windowsChanged() {
        main.post {
            imeSessions.values.forEach(HostedImeSession::windowsChanged)
            displaySessions.values.forEach { it.enqueue {} }
        }
    }

    /**
     * Null when no IME session exists; only an IME session supplies a process viewport here.
     */
    override fun processViewport(): Configuration? = imeSessions.values.firstOrNull()?.processViewport()

    override fun deliverLocalResult(
        token: IBinder?,
        who: String?,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean {
        // false tells the caller the token is not hosted here, so it handles the result itself;
        // true only means the delivery was queued.
        val session = token?.let(tokens::get) ?: return false
        session.enqueue { it.deliverLocalResult(token, who, requestCode, resultCode, data) }
        return true
    }

    override fun controller(method: Method, args: Array<Any?>?): Any? {
        // The first argument must be an Activity token registered in tokens; any other call
        // returns FORWARD so the caller continues on its normal path.
        val token = args?.firstOrNull() as? IBinder ?: return HostedActivities.FORWARD
        val session = tokens[token] ?: return HostedActivities.FORWARD
        return session.controller(method, args)
    }

    /**
     * Without a token, the launch is tried on the main thread against sessions from newest to
     * oldest until one accepts. With a token, the result only says whether a session owns that
     * token, not whether its start succeeded.
     */
    override fun start(
        token: IBinder?,
        intent: Intent,
        requestCode: Int,
        resultWho: String?,
        options: Bundle?,
    ): Boolean = if (token == null) onMain {
        sessions.values.reversed().any { it.startDetached(intent) }
    } else tokens[token]?.also { it.start(token, intent, requestCode, resultWho, options) } != null

    private companion object {
        /**
         * Upper bound on how long release() waits for the guest to answer its close request.
         */
        const val GUEST_CLOSE_TIMEOUT_MS = 2_000L
    }

    /**
     * Clears the way for a root session in a package that may still have sandbox processes for
     * this user, and returns at once when there are none. Otherwise the request must set
     * restartPackageForProjection and come from this UID but not from a sandbox process. A
     * still-alive owner of the same package then blocks the start, owners whose binders died are
     * released, and any processes left for the package are killed.
     */
    private fun prepareRootProcess(request: Bundle, packageName: String, userId: Int) {
        val manager = BProcessManagerService.get()
        if (manager.getPackageProcessAsUser(packageName, userId).isEmpty()) return
        if (!request.getBoolean("restartPackageForProjection") ||
            Binder.getCallingUid() != Process.myUid() ||
            manager.findProcessByPid(Binder.getCallingPid()) != null
        ) {
            throw IllegalStateException("Package already has a live sandbox process; close it before starting a hosted session")
        }
        val owned = owners.entries.filter { (_, owner) ->
            owner.process.userId == userId && owner.process.packageName == packageName
        }
        if (owned.any { it.key.isBinderAlive }) {
            throw IllegalStateException("应用已在另一个沙盒窗口中打开")
        }
        owned.forEach { release(it.key) }
        if (manager.getPackageProcessAsUser(packageName, userId).isNotEmpty()) {
            manager.killPackageAsUser(packageName, userId)
            Log.i("ArctrlHosted", "Restarting sandbox package for cinema projection: $packageName")
        }
    }

    /**
     * Managing-side entry point. Every operation, including the debug and gamepad ones, needs an
     * owner binder; the session operations run under the owners lock so each owner has at most one
     * record.
     */
    override fun service(request: Bundle): Bundle {
        val owner = request.getBinder("owner") ?: throw IllegalArgumentException("owner is required")
        return when (request.getString("operation")) {
            "debugArDesktop" -> ArboxHostedDisplays.debug(request)

            "gamepadDevice" -> {
                // Only the host itself may manage virtual controllers: the caller must share this
                // process's UID and its pid must not belong to a sandbox process.
                check(Binder.getCallingUid() == Process.myUid() && BProcessManagerService.get().findProcessByPid(Binder.getCallingPid()) == null) { "Only the sandbox host can manage controller devices" }
                ArboxVirtualGamepads.manage(request)
            }

            "prepareApk" -> synchronized(owners) {
                // An owner with a live session may not import an APK; the reply carries the
                // package name that importApk returned.
                check(!owners.containsKey(owner)) { "Close the previous session before loading an APK" }
                Bundle().apply {
                    putString(
                        "package",
                        BPackageManagerService.get().importApk(
                            requireNotNull(request.getString("apkPath")),
                            requireNotNull(request.getString("package")),
                        ),
                    )
                }
            }

            "createIme" -> synchronized(owners) {
                // Resolving through the sandbox package manager with the input-method action turns
                // the given class into a ServiceInfo. Its processName decides which process to
                // start, and a process already running under that name is refused.
                check(!owners.containsKey(owner)) { "Owner already has a hosted session" }
                val packageName = requireNotNull(request.getString("package"))
                val component = requireNotNull(request.getString("serviceClass"))
                val ime = Intent("android.view.InputMethod")
                    .setComponent(ComponentName(packageName, component))
                val resolved = BPackageManagerService.get()
                    .resolveService(ime, PackageManager.GET_META_DATA, null, 0)
                    ?.serviceInfo
                    ?: error("Cannot resolve hosted IME $ime")
                check(resolved.packageName == packageName) { "Hosted IME package mismatch" }
                check(
                    BProcessManagerService.get().findProcessRecord(
                        packageName, resolved.processName, 0,
                    ) == null,
                ) { "Hosted IME process is already running" }
                val processManager = BProcessManagerService.get()
                val callingPid = Binder.getCallingPid()
                // The caller's pin state is written into a blank Intent and resolved back, the
                // same resolution that create applies to its launch Intent.
                val pinIntent = Intent()
                processManager.sandboxPinStateForCaller(callingPid).applyToIntent(pinIntent)
                val pinState = processManager.resolveSandboxPinState(pinIntent, callingPid)
                val process = BProcessManagerService.get().startProcessLocked(
                    packageName,
                    resolved.processName,
                    0,
                    -1,
                    callingPid,
                    pinState,
                ) ?: error("Cannot start hosted IME process")
                // Marking the process as both a hosted task and an IME makes create refuse it as a
                // child target or as a parent.
                process.hostedTask = true
                process.hostedIme = true
                // The recipient fires on a binder thread; it posts release to the main thread and
                // takes the owners lock there.
                val death = IBinder.DeathRecipient { main.post { synchronized(owners) { release(owner) } } }
                // The record is stored before linking so that any failure below can be undone
                // through release(), which needs the entry to exist.
                val record = Owner(process, death, true)
                owners[owner] = record
                return try {
                    owner.linkToDeath(death, 0)
                    record.linked = true
                    // Rejects an owner found dead right after linking; the catch then releases
                    // everything set up so far.
                    if (!owner.isBinderAlive) error("Owner died during creation")
                    val forwarded = Bundle(request).apply {
                        putBoolean("ownsProcess", true)
                        putParcelable("serviceInfo", resolved)
                    }
                    BlackBoxCore.getContext().let {
                        // The lease binds the host package's proxy service for this process's bpid
                        // with BIND_AUTO_CREATE and BIND_IMPORTANT, and stays bound until
                        // release() or a disconnect.
                        record.processBound = it.bindService(
                            Intent("top.drararen.blackbox.HOSTED_PROCESS_LEASE")
                                .setComponent(
                                    ComponentName(
                                        BlackBoxCore.getHostPkg(),
                                        ProxyManifest.getProxyService(process.bpid),
                                    ),
                                ),
                            record.connection, Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT,
                        )
                    }
                    check(record.processBound) { "Unable to bind hosted IME process" }
                    // The forwarded request always says ownsProcess and carries the resolved
                    // ServiceInfo; the guest's reply is returned to the caller unchanged.
                    process.bActivityThread!!.hostedActivity(forwarded)
                } catch (throwable: Throwable) {
                    // Because ownsProcess is true and there is no parent, release() here also
                    // kills the package that was just started.
                    release(owner)
                    throw throwable
                }
            }

            "create" -> synchronized(owners) {
                check(!owners.containsKey(owner)) { "Owner already has a hosted session" }
                val packageName = requireNotNull(request.getString("package"))
                // A supplied Intent is copied so later edits do not touch the caller's Bundle;
                // without one, the package's sandbox launcher Intent is used.
                val launch =
                    request.getParcelable<Intent>("intent")?.let(::Intent)
                        ?: BlackBoxCore.getBPackageManager()
                            .getLaunchIntentForPackage(packageName, 0)
                        ?: error(
                            "No sandbox launcher for $packageName; install through BlackBox first",
                        )
                // The package is taken from the component when one is set, otherwise from
                // setPackage. For example, an Intent whose component names another app fails here.
                check(
                    (launch.component?.packageName ?: launch.getPackage()) == packageName,
                ) { "Hosted launch package mismatch" }
                val resolved =
                    BPackageManagerService.get().resolveActivity(launch, PackageManager.GET_META_DATA, null, 0)?.activityInfo
                        ?: error("Cannot resolve $launch")
                check(resolved.packageName == packageName) {
                    "Hosted resolved package mismatch"
                }
                // Pins the launch to the resolved Activity so the later steps launch exactly what
                // was checked.
                launch.component = ComponentName(resolved.packageName, resolved.name)
                // A child request names its parent by owner binder, and that parent must still
                // hold a record.
                val parent = request.getBinder("parentOwner")?.let { parent ->
                    checkNotNull(owners[parent]) {
                        "Hosted parent has closed"
                    }
                }
                if (parent != null) {
                    // A child needs Android R or later and must not run in its parent's process
                    // (same package and process name is refused). It also cannot be started from
                    // an IME session.
                    check(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                            !(
                                parent.process.packageName == packageName &&
                                    parent.process.processName == resolved.processName
                                ) &&
                            !parent.process.hostedIme
                    ) {
                        "Invalid hosted child process"
                    }
                    val packageService = BPackageManagerService.get()
                    val caller = packageService.getBPackageSetting(parent.process.packageName)
                        ?: throw IllegalArgumentException("Hosted caller package has been removed")
                    val callerApp = caller.appId
                    val targetApp = (
                        packageService.getBPackageSetting(packageName)
                            ?: throw IllegalArgumentException("Hosted target package has been removed")
                        ).appId
                    // Across different app ids the target must be exported, and when it declares a
                    // non-empty permission, the parent's package must hold it; within the same app
                    // id both checks are skipped.
                    if (callerApp != targetApp) {
                        check(resolved.exported) { "Target Activity is not exported" }
                        resolved.permission?.takeIf(CharSequence::isNotEmpty)
                            ?.let { permission ->
                                check(
                                    packageService.isPermissionGrantedForPackage(
                                        parent.process.packageName,
                                        permission, 0,
                                    ),
                                ) { "Caller lacks target Activity permission" }
                            }
                    }
                }
                // Setting the class loader first lets getParcelable unparcel
                // ArctrlSandboxPinState.
                request.classLoader = ArctrlSandboxPinState::class.java.classLoader
                val state =
                    ArctrlSandboxPinState.copyOf(
                        request.getParcelable("pinState"),
                    )
                // Reads as 0 when absent. A Shizuku session is accepted only when this is non-zero
                // and the pin state is in the AR-glasses mode.
                val existingProcessId = request.getInt("existingProcessId")
                // The AR-glasses runtime mode is the AR desktop.
                check(
                    !state.isUsingShizuku ||
                        existingProcessId != 0 &&
                        state.runtimeMode == ArctrlSandboxPinState.RUNTIME_MODE_AR_GLASSES,
                ) {
                    "Privileged sessions only embed their existing AR desktop"
                }
                // The pin state is written into the launch Intent before resolveSandboxPinState
                // reads that Intent below.
                state.applyToIntent(launch)
                // A non-zero existingProcessId embeds an already running process instead of
                // starting one. That process must have the same package and process name, not
                // already host a task, run in the AR-glasses runtime mode and carry the same
                // Shizuku flag.
                val desktop = existingProcessId.takeIf { it != 0 }?.let { id ->
                    requireNotNull(BProcessManagerService.get().findProcessByPid(id)) {
                        "AR desktop process has exited"
                    }.also { process ->
                        val processState = process.sandboxPinState
                        check(
                            process.packageName == packageName &&
                                process.processName == resolved.processName &&
                                !process.hostedTask &&
                                processState.runtimeMode == ArctrlSandboxPinState.RUNTIME_MODE_AR_GLASSES &&
                                processState.isUsingShizuku == state.isUsingShizuku
                        ) { "Invalid shared AR desktop process" }
                    }
                }
                // Only a root session that starts its own process goes through prepareRootProcess,
                // which may release stale owners and kill the package first.
                if (desktop == null && parent == null) {
                    prepareRootProcess(request, packageName, 0)
                }
                // A child may land in a target process that is already running; that process is
                // reused but must not already host a task or an IME.
                val existingChildProcess =
                    if (parent == null) {
                        null
                    } else {
                        BProcessManagerService.get().findProcessRecord(
                            packageName, resolved.processName,
                            0,
                        )
                    }
                check(existingChildProcess == null || !existingChildProcess.hostedTask && !existingChildProcess.hostedIme) { "Target process already owns a hosted task" }
                // Resolved from the launch Intent, which already carries the request's pin state.
                val pinState = BProcessManagerService.get().resolveSandboxPinState(launch, Binder.getCallingPid())
                val process = desktop ?: BProcessManagerService.get().startProcessLocked(
                    packageName,
                    resolved.processName,
                    0,
                    -1,
                    Binder.getCallingPid(),
                    pinState,
                ) ?: error("Cannot start isolated hosted process")
                // The shared desktop process is left unmarked; any other process used here is
                // marked as hosting a task.
                if (desktop == null) process.hostedTask = true
                val death = IBinder.DeathRecipient {
                    main.post { synchronized(owners) { release(owner) } }
                }
                // True only for a process started for this owner, so neither a shared desktop nor
                // an already running child process is killed on release.
                val ownsProcess = desktop == null && existingChildProcess == null
                val record =
                    Owner(process, death, ownsProcess, request.getBinder("parentOwner"))
                owners[owner] = record
                try {
                    owner.linkToDeath(death, 0)
                    record.linked = true
                    if (!owner.isBinderAlive) error("Owner died during creation")
                    val forwarded =
                        Bundle(request).apply {
                            putInt("taskId", taskIds.incrementAndGet())
                            // Children always forward true, while roots forward
                            // record.ownsProcess. A root on the shared desktop forwards false; a
                            // child reusing a running process forwards true even though its record
                            // keeps false.
                            putBoolean(
                                "ownsProcess",
                                parent != null || record.ownsProcess,
                            )
                            putParcelable("intent", launch)
                            putParcelable("activityInfo", resolved)
                        }
                    BlackBoxCore.getContext().let {
                        record.processBound = it.bindService(
                            Intent("top.drararen.blackbox.HOSTED_PROCESS_LEASE")
                                .setComponent(
                                    ComponentName(
                                        BlackBoxCore.getHostPkg(),
                                        ProxyManifest.getProxyService(process.bpid),
                                    ),
                                ),
                            record.connection, Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT,
                        )
                    }
                    check(record.processBound) { "Unable to bind hosted guest process" }
                    val result = process.bActivityThread!!.hostedActivity(forwarded)
                    // On API 29 the guest only built the display. The displayId it returned is
                    // stored on the process record, and the launch Intent is sent through the
                    // returned session binder.
                    if (Build.VERSION.SDK_INT == 29) {
                        process.hostedActivityDisplayId =
                            result.getInt("displayId")
                        IHostedSession.Stub.asInterface(result.getBinder("session"))
                            .launch(launch)
                    }
                    // processName is added so the caller learns which process serves the session.
                    result.putString("processName", resolved.processName)
                    result
                } catch (throwable: Throwable) {
                    // Undoes the link, the lease and, when owned, the process before rethrowing.
                    release(owner)
                    throw throwable
                }
            }

            "close" -> synchronized(owners) { release(owner); Bundle() }
            else -> {
                // Any other operation is passed unchanged to the owner's guest process; an unknown
                // or released owner fails here.
                val record = checkNotNull(owners[owner]) { "Unknown or released hosted owner" }
                record.process.bActivityThread!!.hostedActivity(request)
            }
        }
    }

    /**
     * A second call finds no record and returns. Children are released first, depth first; then
     * the death link and the lease are dropped, the guest is asked to close, and the process is
     * handled according to who owns it.
     */
    private fun release(owner: IBinder) {
        val record = owners.remove(owner) ?: return
        val children = owners.filterValues { it.parentOwner == owner }.keys.toList()
        children.forEach(::release)
        if (record.linked)
            owner.unlinkToDeath(record.death, 0)
        record.unbindProcess()
        // The close request runs on its own thread and is awaited for at most
        // GUEST_CLOSE_TIMEOUT_MS. A guest that never answers therefore holds the owners lock, and
        // for a death-triggered release the main thread, no longer than that. A dead guest is
        // ignored; other failures are only logged.
        val closeGuest = Thread {
            try {
                record.process.bActivityThread!!.hostedActivity(
                    Bundle().apply {
                        putString(
                            "operation",
                            "close",
                        )
                        putBinder("owner", owner)
                    },
                )
            } catch (_: DeadObjectException) {
            } catch (exception: Exception) {
                Log.w("ArctrlHosted", "Guest unavailable during release", exception)
            }
        }.apply { name = "hosted-release" }
        closeGuest.start()
        closeGuest.join(GUEST_CLOSE_TIMEOUT_MS)
        if (closeGuest.isAlive) {
            Log.w(
                "ArctrlHosted",
                "Guest ${record.process.packageName} did not close within ${GUEST_CLOSE_TIMEOUT_MS}ms",
            )
        }
        when {
            // A root owner of its process kills the whole package for that user, and a child
            // owning its process kills just that process. A child in a reused process only clears
            // hostedTask, and a root sharing the AR desktop leaves the process alone.
            record.ownsProcess && record.parentOwner == null ->
                BProcessManagerService.get().killPackageAsUser(
                    record.process.packageName,
                    record.process.userId,
                )

            record.ownsProcess -> BProcessManagerService.get().killHostedProcess(record.process)
            record.parentOwner != null -> record.process.hostedTask = false
        }
    }

    /**
     * Endpoint for IME sessions. Calls are posted straight to the main thread and return without
     * waiting, except inspect and getSurfaceTransport, which block through onMain.
     */
    private inner class ImeSessionEndpoint(private val session: HostedImeSession) : IHostedSession.Stub() {
        override fun setOutputSurface(surface: Surface?) {
            checkOwner()
            main.post { session.setOutputSurface(surface) }
        }

        override fun resize(width: Int, height: Int, configuration: Configuration) {
            checkOwner()
            // Copied before posting so the block keeps its own instance after the binder call
            // returns.
            val copy = Configuration(configuration)
            main.post { session.resize(width, height, copy) }
        }

        override fun setLocalFocus(focused: Boolean) {
            checkOwner()
            main.post { session.setLocalFocus(focused) }
        }

        override fun setImeVisible(visible: Boolean) {
            checkOwner()
            main.post { session.setVisible(visible) }
        }

        override fun configureIme(editorGeneration: Long, inputType: Int, imeOptions: Int) {
            checkOwner()
            main.post { session.configureEditor(editorGeneration, inputType, imeOptions) }
        }

        override fun commitText(text: String) {
            checkOwner()
            // Text is capped at 65,536 chars; longer input fails with IllegalArgumentException
            // before anything is posted.
            require(text.length <= 64 * 1024)
            main.post { session.commitText(text) }
        }

        override fun editIme(operation: String, text: String, arg1: Int, arg2: Int) {
            checkOwner()
            // Always throws after the UID check.
            error("IME editors belong to hosted Activity sessions")
        }

        override fun dispatchKey(event: KeyEvent) {
            checkOwner()
            main.post { session.dispatchKey(KeyEvent(event)) }
        }

        override fun back() {
            checkOwner()
            main.post { session.back() }
        }

        override fun dispatchMotion(event: MotionEvent) {
            checkOwner()
            // The copy is recycled after dispatch, even when dispatch throws.
            val copy = MotionEvent.obtain(event)
            main.post { try { session.dispatchMotion(copy) } finally { copy.recycle() } }
        }

        override fun inspect(includeTree: Boolean): Bundle {
            checkOwner()
            return onMain { session.inspect(includeTree) }
        }

        override fun accessibility(request: Bundle): Bundle {
            checkOwner()
            // Always returns an empty node list for IME sessions.
            return Bundle().apply { putParcelableArrayList("nodes", arrayListOf()) }
        }

        override fun getSurfaceTransport(): Bundle {
            checkOwner()
            return onMain { session.surfaceTransport() }
        }

        override fun getFocusTarget(): Bundle {
            checkOwner()
            return Bundle()
        }

        /**
         * Both are no-ops and skip the UID check.
         */
        override fun launch(intent: Intent) {}
        override fun deliverActivityResult(requestId: Long, resultCode: Int, data: Intent?) {}

        /**
         * Only callers running under this process's UID pass; others get IllegalStateException.
         */
        private fun checkOwner() {
            check(Binder.getCallingUid() == Process.myUid()) { "Host UID required" }
        }
    }

    /**
     * Endpoint for Activity sessions. Most calls go through the session's own enqueue and motion
     * events through enqueueMotion, while inspect, getSurfaceTransport and getFocusTarget block on
     * the main thread through onMain.
     */
    private inner class SessionEndpoint(private val session: HostedSession) : IHostedSession.Stub() {
        override fun launch(intent: Intent) {
            checkOwner()
            val copy = Intent(intent)
            session.enqueue { it.launch(copy) }
        }

        override fun setOutputSurface(surface: Surface?) {
            checkOwner()
            // Activity sessions draw into an embedded surface, so an output surface is refused
            // with IllegalStateException.
            error("Activity sessions use embedded surfaces")
        }

        override fun getSurfaceTransport(): Bundle {
            checkOwner()
            return onMain {
                // The surface package is read on the main thread and handed back for the host to
                // embed.
                Bundle().apply { putParcelable("surfacePackage", session.surfacePackage()) }
            }
        }

        override fun resize(width: Int, height: Int, configuration: Configuration) {
            checkOwner()
            val copy = Configuration(configuration)
            session.enqueue { it.resize(width, height, copy) }
        }

        override fun setLocalFocus(focused: Boolean) {
            checkOwner()
            session.enqueue { it.setLocalFocus(focused) }
        }

        /**
         * Accepted after the UID check but otherwise ignored.
         */
        override fun setImeVisible(visible: Boolean) {
            checkOwner()
        }

        override fun configureIme(editorGeneration: Long, inputType: Int, imeOptions: Int) {
            checkOwner()
        }

        override fun commitText(text: String) {
            checkOwner()
            require(text.length <= 64 * 1024)
            session.enqueue { it.commitText(text) }
        }

        override fun editIme(operation: String, text: String, arg1: Int, arg2: Int) {
            checkOwner()
            require(text.length <= 64 * 1024)
            session.enqueue { it.editIme(operation, text, arg1, arg2) }
        }

        override fun dispatchKey(event: KeyEvent) {
            checkOwner()
            session.enqueue { it.dispatchKey(event) }
        }

        override fun back() {
            checkOwner()
            session.enqueue { it.back() }
        }

        override fun dispatchMotion(event: MotionEvent) {
            checkOwner()
            session.enqueueMotion(event)
        }

        override fun deliverActivityResult(requestId: Long, resultCode: Int, data: Intent?) {
            checkOwner()
            session.enqueue { it.deliverActivityResult(requestId, resultCode, data) }
        }

        override fun inspect(includeTree: Boolean): Bundle {
            checkOwner()
            return onMain { session.inspect(includeTree) }
        }

        override fun accessibility(request: Bundle): Bundle {
            checkOwner()
            // Unlike inspect, this runs on the binder thread.
            return session.accessibility(request)
        }

        override fun getFocusTarget(): Bundle {
            checkOwner()
            return onMain { session.focusTarget() }
        }

        private fun checkOwner() {
            check(Binder.getCallingUid() == Process.myUid()) { "Host UID required" }
        }
    }

    /**
     * Endpoint for API 29 display sessions. Work goes through enqueue, the output surface can be
     * replaced at any time, and activity results, surface transport and focus target are not
     * offered.
     */
    private inner class DisplaySessionEndpoint(private val session: HostedDisplaySession) : IHostedSession.Stub() {
        override fun setOutputSurface(surface: Surface?) {
            checkOwner()
            session.enqueue { it.setOutputSurface(surface) }
        }

        override fun resize(width: Int, height: Int, configuration: Configuration) {
            checkOwner()
            val copy = Configuration(configuration)
            session.enqueue { it.resize(width, height, copy) }
        }

        override fun setLocalFocus(focused: Boolean) {
            checkOwner()
            session.enqueue { it.setLocalFocus(focused) }
        }

        override fun setImeVisible(visible: Boolean) {
            checkOwner()
        }

        override fun configureIme(editorGeneration: Long, inputType: Int, imeOptions: Int) {
            checkOwner()
        }

        override fun commitText(text: String) {
            checkOwner()
            require(text.length <= 64 * 1024)
            session.enqueue { it.commitText(text) }
        }

        override fun editIme(operation: String, text: String, arg1: Int, arg2: Int) {
            checkOwner()
            require(text.length <= 64 * 1024)
            session.enqueue { it.editIme(operation, text, arg1, arg2) }
        }

        override fun dispatchKey(event: KeyEvent) {
            checkOwner()
            session.enqueue { it.dispatchKey(event) }
        }

        override fun back() {
            checkOwner()
            session.enqueue { it.back() }
        }

        override fun dispatchMotion(event: MotionEvent) {
            checkOwner()
            session.enqueueMotion(event)
        }

        override fun deliverActivityResult(requestId: Long, resultCode: Int, data: Intent?) {
            checkOwner()
            // Results are refused with IllegalStateException.
            error("Android delivers results to system-managed Activities")
        }

        override fun launch(intent: Intent) {
            checkOwner()
            val copy = Intent(intent)
            session.enqueue { it.launch(copy) }
        }

        override fun inspect(includeTree: Boolean): Bundle {
            checkOwner()
            // includeTree is not passed on.
            return onMain { session.inspect() }
        }

        override fun accessibility(request: Bundle): Bundle {
            checkOwner()
            return session.accessibility(request)
        }

        override fun getSurfaceTransport(): Bundle {
            checkOwner()
            // Always empty for display sessions.
            return Bundle()
        }

        override fun getFocusTarget(): Bundle {
            checkOwner()
            return Bundle()
        }

        private fun checkOwner() {
            check(Binder.getCallingUid() == Process.myUid()) { "Host UID required" }
        }
    }
}
