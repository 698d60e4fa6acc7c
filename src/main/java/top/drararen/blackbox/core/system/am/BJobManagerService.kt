package top.drararen.blackbox.core.system.am

import android.app.job.JobInfo
import android.content.ComponentName
import android.os.Parcel
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.system.BProcessManagerService
import top.drararen.blackbox.core.system.ISystemService
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.entity.JobRecord
import top.drararen.blackbox.proxy.ProxyManifest

/**
 * Keeps the guests' jobs. A guest job is handed to the real scheduler rewritten to run in the
 * guest process's proxy service, where the dispatcher finds the guest's job service again here.
 */
class BJobManagerService private constructor() : ISystemService {
    private val records = LinkedHashMap<String, JobRecord>()

    override fun systemReady() {}

    private fun key(packageName: String, userId: Int, hostNamespace: String?, id: Int) =
        "$userId:$packageName:$hostNamespace:$id"

    /** The job to give the real scheduler, or null when the guest's job service is unknown. */
    fun schedule(
        packageName: String,
        processName: String,
        namespace: String?,
        hostNamespace: String?,
        job: JobInfo,
        userId: Int,
    ): JobInfo? {
        val service = BPackageManagerService.get().getServiceInfo(job.service, 0, userId) ?: return null
        if (service.packageName != packageName) return null
        val process = BProcessManagerService.get().findProcessRecord(packageName, processName, userId) ?: return null
        val record = JobRecord(job, service, namespace, hostNamespace, packageName, processName, userId)
        synchronized(records) { records[key(packageName, userId, hostNamespace, job.id)] = record }
        return withService(job, ComponentName(BlackBoxCore.getHostPkg(), ProxyManifest.getProxyService(process.bpid)))
    }

    // A copy of the job that runs the given service.
    private fun withService(job: JobInfo, service: ComponentName): JobInfo {
        val parcel = Parcel.obtain()
        try {
            job.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            val copy = JobInfo.CREATOR.createFromParcel(parcel)
            JobInfo::class.java.getDeclaredField("service").apply { isAccessible = true }.set(copy, service)
            return copy
        } finally {
            parcel.recycle()
        }
    }

    fun discard(packageName: String, hostNamespace: String?, id: Int, userId: Int) {
        synchronized(records) { records.remove(key(packageName, userId, hostNamespace, id)) }
    }

    fun cancelAll(packageName: String, processName: String, userId: Int) = synchronized(records) {
        records.values.removeAll { it.mPackageName == packageName && it.mProcessName == processName && it.mUserId == userId }
    }

    /** The jobs the guest scheduled in that host namespace, as the guest gave them. */
    fun getPendingJobs(packageName: String, userId: Int, hostNamespace: String?): List<JobInfo> = synchronized(records) {
        records.values.filter { it.mPackageName == packageName && it.mUserId == userId && it.mHostNamespace == hostNamespace }
            .map { it.mJobInfo }
    }

    /** The guest's own job for one the real scheduler holds; null when the sandbox has none. */
    fun restorePendingJob(packageName: String, userId: Int, hostNamespace: String?, realJob: JobInfo?): JobInfo? {
        realJob ?: return null
        return synchronized(records) { records[key(packageName, userId, hostNamespace, realJob.id)]?.mJobInfo }
    }

    fun restorePendingJobs(packageName: String, userId: Int, hostNamespace: String?, realJobs: List<JobInfo>): List<JobInfo> =
        realJobs.mapNotNull { restorePendingJob(packageName, userId, hostNamespace, it) }

    /** The record of a job that runs in this guest process, of that sandbox user. */
    fun queryJobRecord(processName: String?, hostNamespace: String?, id: Int, userId: Int): JobRecord? = synchronized(records) {
        records.values.firstOrNull {
            it.mProcessName == processName && it.mUserId == userId &&
                (it.mHostNamespace ?: "") == (hostNamespace ?: "") && it.mJobInfo.id == id
        }
    }

    companion object {
        private val sService = BJobManagerService()

        @JvmStatic
        fun get(): BJobManagerService = sService
    }
}
