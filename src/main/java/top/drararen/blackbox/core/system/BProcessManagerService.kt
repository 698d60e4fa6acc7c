package top.drararen.blackbox.core.system

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.ArctrlSandboxPinState
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.proxy.ProxyManifest
import top.drararen.blackbox.utils.Slog

/**
 * Keeps the guest processes: each runs in one of the host's sandbox slots ":p0".."p49", started
 * through that slot's proxy provider, and is found again by its pid or by package and process name.
 */
class BProcessManagerService private constructor() : ISystemService {
    private val records = ArrayList<ProcessRecord>()
    private val slots = ProcessSlotAllocator()

    override fun systemReady() {}

    fun processes(): List<ProcessRecord> = synchronized(records) { records.toList() }

    fun findProcessByPid(pid: Int): ProcessRecord? = synchronized(records) { records.firstOrNull { it.pid == pid } }

    fun findProcessRecord(packageName: String, processName: String, userId: Int): ProcessRecord? =
        synchronized(records) {
            records.firstOrNull { it.packageName == packageName && it.processName == processName && it.userId == userId }
        }

    /** The pin state of the guest process with that pid; the empty state for any other caller. */
    fun sandboxPinStateForCaller(pid: Int): ArctrlSandboxPinState =
        findProcessByPid(pid)?.sandboxPinState ?: ArctrlSandboxPinState.empty()

    /** The pin state a launch from [callerPid] gets: the intent's extras over the caller's state. */
    fun resolveSandboxPinState(intent: Intent?, callerPid: Int): ArctrlSandboxPinState =
        ArctrlSandboxPinState.fromIntent(intent, sandboxPinStateForCaller(callerPid))

    /**
     * Starts (or returns) the guest process: the slot [bpid], or a free one for -1, is woken through
     * its proxy provider, which hands the record to the new process and answers with its pid and
     * application thread. Null when the package is not installed, no slot is free or the slot's
     * process cannot be started.
     */
    fun startProcessLocked(
        packageName: String,
        processName: String,
        userId: Int,
        bpid: Int,
        callingPid: Int,
        pinState: ArctrlSandboxPinState,
    ): ProcessRecord? = synchronized(records) {
        findProcessRecord(packageName, processName, userId)?.let { return it }
        val info = BPackageManagerService.get().getApplicationInfo(packageName, 0, userId) ?: return null
        val slot = if (bpid >= 0) bpid else slots.allocate(records)
        if (slot < 0) return null
        val record = ProcessRecord(info, processName, userId, slot, pinState)
        slots.beginStart(slot)
        try {
            val extras = Bundle().apply { putParcelable("process", record) }
            val reply = BlackBoxCore.getContext().contentResolver
                .call("content://${ProxyManifest.getProxyProvider(slot)}".let(android.net.Uri::parse), "initProcess", null, extras)
            record.pid = reply?.getInt("pid") ?: return null
            record.bActivityThread = IBActivityThread.Stub.asInterface(reply.getBinder("thread"))
            records.add(record)
            Slog.i(TAG, "Started $record for caller $callingPid")
            record
        } catch (e: RuntimeException) {
            Slog.w(TAG, "Cannot start $processName in slot $slot", e)
            null
        } finally {
            slots.endStart(slot)
        }
    }

    fun getPackageProcessAsUser(packageName: String, userId: Int): List<ProcessRecord> =
        synchronized(records) { records.filter { it.packageName == packageName && it.userId == userId } }

    /** Kills every process of the package for that user. */
    fun killPackageAsUser(packageName: String, userId: Int) {
        val doomed = synchronized(records) { records.filter { it.packageName == packageName && it.userId == userId } }
        doomed.forEach(::killHostedProcess)
    }

    fun killHostedProcess(record: ProcessRecord) {
        synchronized(records) {
            slots.reserveUntilDead(record)
            records.remove(record)
        }
        if (record.pid > 0 && record.pid != Process.myPid()) Process.killProcess(record.pid)
    }

    companion object {
        private const val TAG = "BProcessManagerService"
        private val sService = BProcessManagerService()

        @JvmStatic
        fun get(): BProcessManagerService = sService

        /** The name of the running process with that pid, or null. */
        @JvmStatic
        fun findProcessNameByPid(context: Context, pid: Int): String? =
            context.getSystemService(ActivityManager::class.java)?.runningAppProcesses
                ?.firstOrNull { it.pid == pid }?.processName

        /** The pid of the running process with that name, or -1. */
        @JvmStatic
        fun getPid(context: Context, processName: String?): Int =
            context.getSystemService(ActivityManager::class.java)?.runningAppProcesses
                ?.firstOrNull { it.processName == processName }?.pid ?: -1
    }
}
