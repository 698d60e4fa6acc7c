package io.nortevo.arlinux

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.SurfaceHolder
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// The actions that set up, export, reinstall and delete instances and sandbox apps on background
// threads, plus the lifecycle hooks that refresh that state. Members used here but declared
// elsewhere in the class:
//   private val orientationController: DesktopOrientationController
//   internal fun refreshInstances()
//   internal fun openAppPermissionSettings()
//   private fun updateStartButton()
//   private fun maybeAutoStart(request: Intent)
//   private fun maybeStartAutomatically()
//   private fun updateKeyboardCapture(enabled: Boolean) (with a default argument)
//   companion object (holds sessionOwner and readSystemProperty)
class ArlinuxActivity : ComponentActivity(), SurfaceHolder.Callback {

    private var autoStartRequested = false
    private var childProcessCheckRunning = false
    private var desktopExitToast: Toast? = null
    internal var desktopStarted = false
    private var hostedIme: HostedImeController? = null
    private var lastBackAttemptTime = 0L
    internal var omarchyDownload: Thread? = null
    private var sandboxAppsGeneration = 0
    internal var setupRunning = false
    internal var setupUi: SetupScreenController? = null
    private var wirelessOutput: WirelessDesktopOutput? = null
    private val macApps = MacAppsController(this)
    private val sandboxAppsWorker: ExecutorService = Executors.newSingleThreadExecutor()

    private fun importBundle(uri: Uri) {
        installEnvironment(R.string.checking_distribution, R.string.import_failed) { status ->
            DistributionInstances.importBundle(this, uri) { message ->
                status(getString(R.string.checking_distribution) + " " + message)
            }
        }
    }

    internal fun installEnvironment(
        initialStatus: Int,
        failureStatus: Int,
        install: (status: (String) -> Unit) -> String
    ): Thread? {
        // Only one setup job runs at a time, and none while the desktop is started or a session
        // owner exists. Null tells the caller no thread was started.
        if (setupRunning || desktopStarted || sessionOwner != null) return null
        val setup = setupUi ?: return null
        setupRunning = true
        setup.setBusy(true)
        setup.setStatus(getString(initialStatus))
        val worker = Thread({
            // Progress updates are throttled to one every 500 ms, except the initial check message.
            var lastStatus = 0L
            try {
                val id = install { message ->
                    val now = SystemClock.elapsedRealtime()
                    // lastStatus starts at 0, so the first update passes once elapsed realtime
                    // exceeds 500 ms. The checking message always passes so its label is never
                    // swallowed.
                    if (now - lastStatus >= 500L ||
                        message == getString(R.string.checking_distribution)
                    ) {
                        lastStatus = now
                        runOnUiThread {
                            // The posted update may run after the activity is finishing or
                            // destroyed, so it is dropped then.
                            if (!isFinishing && !isDestroyed) {
                                setup.setStatus(message)
                            }
                        }
                    }
                }
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        // omarchyDownload is cleared on both success and failure.
                        omarchyDownload = null
                        refreshInstances()
                        setup.selectInstance(id)
                        setup.setStatus(getString(R.string.instance_created, id))
                        setup.setBusy(false)
                        setupRunning = false
                        updateStartButton()
                        maybeStartAutomatically()
                    }
                }
            } catch (e: Exception) {
                // An interrupted worker still reports failure on screen but is not logged as an
                // error.
                if (!Thread.currentThread().isInterrupted) {
                    Log.e("Arlinux", "Environment installation failed", e)
                }
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        omarchyDownload = null
                        setup.setStatus(getString(failureStatus, e.message))
                        setup.setBusy(false)
                        setupRunning = false
                        // A failed install cancels any pending auto-start request.
                        autoStartRequested = false
                        updateStartButton()
                    }
                }
            }
        }, "arlinux-install-environment")
        worker.start()
        return worker
    }

    private fun exportInstance(id: String, destination: Uri) {
        if (setupRunning || desktopStarted || sessionOwner != null) return
        setupRunning = true
        // setupUi must be set here; the !! throws otherwise.
        val setup = setupUi!!
        setup.setBusy(true)
        setup.setStatus(getString(R.string.exporting_instance))
        updateStartButton()
        Thread({
            var lastStatus = 0L
            val message = try {
                InstanceTransfer.exportTo(this, id, destination) { progress ->
                    val now = SystemClock.elapsedRealtime()
                    // Unlike install, export throttles every progress message, including the first
                    // after 500 ms.
                    if (now - lastStatus >= 500L) {
                        lastStatus = now
                        runOnUiThread {
                            setupUi!!.setStatus(
                                getString(R.string.exporting_instance) + " " + progress
                            )
                        }
                    }
                }
                getString(R.string.instance_exported)
            } catch (e: Exception) {
                Log.e("Arlinux", "instance export failed", e)
                getString(R.string.export_instance_failed, e.message)
            }
            runOnUiThread {
                setupRunning = false
                setupUi!!.setBusy(false)
                setupUi!!.setStatus(message)
                updateStartButton()
            }
        }, "arlinux-export").start()
    }

    internal fun reinstallInstance(instanceId: String) {
        if (setupRunning || desktopStarted || sessionOwner != null) return
        // Reinstall cancels a pending auto-start so the instance is not launched mid-change.
        autoStartRequested = false
        setupRunning = true
        val setup = setupUi!!
        setup.setBusy(true)
        setup.setStatus(getString(R.string.reinstalling_instance))
        updateStartButton()
        Thread({
            val message = try {
                DistributionInstances.reinstallBuiltin(this, instanceId)
                getString(R.string.instance_reinstalled)
            } catch (e: Exception) {
                Log.e("Arlinux", "instance reinstallation failed", e)
                getString(R.string.reinstall_instance_failed, e.message)
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                setupRunning = false
                setupUi!!.setBusy(false)
                refreshInstances()
                // Reselect after refreshing, since the refreshed list determines what can be
                // selected.
                setupUi!!.selectInstance(instanceId)
                setupUi!!.setStatus(message)
                updateStartButton()
            }
        }, "arlinux-reinstall-instance").start()
    }

    internal fun deleteInstance(instanceId: String) {
        if (setupRunning || desktopStarted || sessionOwner != null) return
        // Delete cancels a pending auto-start so the removed instance is not launched.
        autoStartRequested = false
        setupRunning = true
        val setup = setupUi!!
        setup.setBusy(true)
        setup.setStatus(getString(R.string.deleting_instance))
        updateStartButton()
        Thread({
            try {
                DistributionInstances.delete(this, instanceId)
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    setupRunning = false
                    setupUi!!.setBusy(false)
                    refreshInstances()
                    setupUi!!.setStatus(getString(R.string.instance_deleted, instanceId))
                    updateStartButton()
                }
            } catch (e: Exception) {
                Log.e("Arlinux", "instance deletion failed", e)
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    setupRunning = false
                    setupUi!!.setBusy(false)
                    setupUi!!.setStatus(getString(R.string.delete_instance_failed, e.message))
                    updateStartButton()
                }
            }
        }, "arlinux-delete-instance").start()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The activity's intent is replaced before auto-start, so later reads of intent see the
        // new request.
        setIntent(intent)
        maybeAutoStart(intent)
    }

    override fun onResume() {
        super.onResume()
        // Scanning for wireless output only runs while idle on the setup screen.
        if (!desktopStarted && !setupRunning) {
            wirelessOutput?.scan()
        }
        orientationController.resume()
        updateKeyboardCapture()
        setupUi?.let {
            it.refreshInputMethods()
            it.refreshPermissions()
            if (!desktopStarted && !setupRunning) {
                refreshInstances()
                refreshSandboxApps()
            }
        }
        hostedIme?.onHostResumed()
        macApps.refresh()
        if (!desktopStarted) checkChildProcessRestriction()
    }

    override fun onPause() {
        wirelessOutput?.pauseScan()
        orientationController.pause()
        updateKeyboardCapture(false)
        // Resetting the back-press time means a back press before pausing never pairs with one
        // after resuming.
        lastBackAttemptTime = 0L
        desktopExitToast?.cancel()
        desktopExitToast = null
        super.onPause()
    }

    internal fun refreshSandboxApps(uninstallPackage: String? = null) {
        if (desktopStarted || setupRunning || isFinishing || isDestroyed) return
        // Only the result of the latest request is applied.
        val generation = ++sandboxAppsGeneration
        setupUi?.setSandboxAppsLoading()
        if (uninstallPackage != null) {
            // An uninstall marks setup as running so other setup actions and the start button are
            // blocked until it finishes.
            setupRunning = true
            setupUi?.setBusy(true)
            updateStartButton()
        }
        // The single-thread executor runs uninstalls and loads one at a time, in submission order.
        sandboxAppsWorker.execute {
            val result = runCatching {
                uninstallPackage?.let {
                    SandboxAndroidApps.uninstall(applicationContext, it)
                }
                SandboxAndroidApps.load(applicationContext)
            }
            runOnUiThread {
                // A stale or post-destroy result is ignored. For an uninstall this leaves
                // setupRunning and busy untouched, so the newest request owns the reset.
                if (isFinishing || isDestroyed || generation != sandboxAppsGeneration) return@runOnUiThread
                if (uninstallPackage != null) {
                    setupRunning = false
                    setupUi?.setBusy(false)
                    setupUi?.refreshInputMethods()
                    updateStartButton()
                }
                result.fold(
                    onSuccess = { setupUi?.setSandboxApps(it) },
                    onFailure = {
                        Log.e("Arlinux", "Sandbox app inventory/update failed", it)
                        setupUi?.setSandboxAppsError(it.message ?: it.javaClass.simpleName)
                    },
                )
            }
        }
    }

    private fun checkChildProcessRestriction() {
        // At most one check runs at a time; the flag is cleared on the UI thread when the result
        // arrives.
        if (childProcessCheckRunning) return
        childProcessCheckRunning = true
        Thread({
            val disabled = isChildProcessMonitoringDisabled()
            runOnUiThread {
                childProcessCheckRunning = false
                setupUi!!.setChildProcessRestrictionDisabled(disabled)
            }
        }, "arlinux-child-process-check").start()
    }

    private fun isChildProcessMonitoringDisabled(): Boolean {
        // Before API 31 (S) the check reports disabled without reading any setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val setting = try {
            Settings.Global.getString(
                contentResolver,
                "settings_enable_monitor_phantom_procs",
            )
        } catch (e: SecurityException) {
            Log.w("Arlinux", "Cannot read child process monitoring setting", e)
            // If the setting cannot be read, the restriction is reported as not disabled.
            return false
        }
        // Any non-empty value other than "true" (any case) counts as disabled: "false" gives true,
        // and "1" also gives true because toBoolean treats it as false.
        if (!setting.isNullOrEmpty()) return !setting.toBoolean()
        // Without the global setting, fall back to the feature flag override property.
        return Companion.readSystemProperty(
            "persist.sys.fflag.override.settings_enable_monitor_phantom_procs",
        ).equals("false", ignoreCase = true)
    }
}
