/*
 * Picks sandbox process slots numbered 0 to 49 for guest processes, so that a new process never
 * reuses a slot that may still be held. allocate builds an occupied set from four sources: slots
 * between beginStart and endStart, live records, retiring slots whose process is still alive, and
 * host processes named with the slot pattern that Android reports as running. It returns the
 * lowest free slot. A pid counts as belonging to a record only if that pid's current process name
 * is the slot's proxy process name or the record's guest process name, so a pid that was reused by
 * another process is not treated as alive.
 */
package top.drararen.blackbox.core.system

import android.app.ActivityManager
import android.content.Context
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.proxy.ProxyManifest

class ProcessSlotAllocator {
    /**
     * Both names are read when the reservation is made, and isAlive compares them with the pid's
     * current name.
     */
    class RetiringSlot(
        record: ProcessRecord,
        private val pid: Int
    ) {
        private val hostProcessName = ProxyManifest.getProcessName(record.bpid)
        private val guestProcessName = record.processName

        fun isAlive(): Boolean {
            val liveProcessName = BProcessManagerService.findProcessNameByPid(
                BlackBoxCore.getContext(),
                pid
            )
            return hostProcessName == liveProcessName || guestProcessName == liveProcessName
        }
    }

    /**
     * Slots that are between beginStart and endStart.
     */
    private val startingSlots = HashSet<Int>()
    /**
     * Slots of processes that are going away, keyed by slot number and kept until release or until
     * the pid no longer matches.
     */
    private val retiringSlots = HashMap<Int, RetiringSlot>()

    /**
     * Returns the lowest sandbox slot below 50 that is not starting, not held by a live record,
     * not reserved by a retiring process and not visible in Android's running process list,
     * or -1 if every slot is taken.
     */
    fun allocate(records: List<ProcessRecord?>): Int {
        val occupied = mutableSetOf<Int>()
        occupied.addAll(startingSlots)
        records.forEach { record ->
            if (record != null && record.bpid >= 0 && isRecordAlive(record)) {
                occupied.add(record.bpid)
            }
        }
        addLiveRetiringSlots(occupied)
        val ctx = BlackBoxCore.getContext()
        val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The list can be null, and only names that parse to a slot number of zero or more are
        // counted.
        activityManager.runningAppProcesses?.forEach { process ->
            val slot = parse(process.processName)
            if (slot >= 0) occupied.add(slot)
        }
        // For example, occupied {0, 1, 3} gives 2.
        return (0 until 50).firstOrNull { it !in occupied } ?: -1
    }

    fun beginStart(bpid: Int) {
        // Throws IllegalStateException if the slot is already starting, so each beginStart needs a
        // matching endStart.
        check(startingSlots.add(bpid)) { "Sandbox slot already starting: $bpid" }
    }

    fun endStart(bpid: Int) {
        startingSlots.remove(bpid)
    }

    /**
     * For a host package named pkg, "pkg:p7" gives 7, while "pkg:p" and "pkg:pabc" fail toInt and
     * give -1.
     */
    fun parse(processName: String?): Int {
        if (processName == null) return -1
        val prefix = "${BlackBoxCore.getHostPkg()}:p"
        if (!processName.startsWith(prefix)) return -1
        return try {
            processName.substring(prefix.length).toInt()
        } catch (e: NumberFormatException) {
            -1
        }
    }

    /**
     * Drops a reservation whether or not its process is still alive.
     */
    fun release(bpid: Int) {
        retiringSlots.remove(bpid)
    }

    /**
     * Keeps the record's slot ineligible only while its verified process is still alive.
     */
    fun reserveUntilDead(record: ProcessRecord?) {
        if (record == null || record.bpid < 0) return
        // Uses the recorded pid if it is positive, and otherwise looks the pid up by process name.
        val pid = record.pid.takeIf { it > 0 } ?: findPid(record)
        if (pid <= 0) return
        val processName = BProcessManagerService.findProcessNameByPid(
            BlackBoxCore.getContext(),
            pid
        )
        // Reserves only when the pid currently carries one of the record's names, and otherwise
        // does nothing.
        if (matches(record, processName)) {
            retiringSlots[record.bpid] = RetiringSlot(record, pid)
        }
    }

    private fun addLiveRetiringSlots(occupied: MutableSet<Int>) {
        // Removes dead reservations while collecting live ones, so allocate also prunes stale
        // entries.
        val iterator = retiringSlots.iterator()
        while (iterator.hasNext()) {
            val retiring = iterator.next()
            if (retiring.value.isAlive()) {
                occupied.add(retiring.key)
            } else {
                iterator.remove()
            }
        }
    }

    companion object {
        private fun isRecordAlive(record: ProcessRecord): Boolean {
            val thread = record.bActivityThread
            // A live binder to the process's thread is enough, and no pid lookup is needed.
            if (thread != null && thread.asBinder()?.isBinderAlive == true) {
                return true
            }

            val pid = record.pid.takeIf { it > 0 } ?: findPid(record)
            if (pid <= 0) return false

            val processName = BProcessManagerService.findProcessNameByPid(
                BlackBoxCore.getContext(),
                pid
            )
            // A pid that now carries some other name means the record's process is gone.
            if (!matches(record, processName)) return false

            // Remember the resolved pid on the record.
            record.pid = pid
            return true
        }

        private fun findPid(record: ProcessRecord): Int {
            // Tries the slot's proxy process name first, then the guest process name, and returns
            // whatever the second lookup gives if the first is not positive.
            return BProcessManagerService.getPid(
                BlackBoxCore.getContext(),
                ProxyManifest.getProcessName(record.bpid)
            ).takeIf { it > 0 }
                ?: BProcessManagerService.getPid(
                    BlackBoxCore.getContext(),
                    record.processName
                )
        }

        private fun matches(record: ProcessRecord, processName: String?): Boolean {
            return processName != null &&
                (ProxyManifest.getProcessName(record.bpid) == processName ||
                    record.processName == processName)
        }
    }
}
