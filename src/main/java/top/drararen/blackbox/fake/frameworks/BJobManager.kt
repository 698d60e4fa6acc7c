package top.drararen.blackbox.fake.frameworks

import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.core.system.am.BJobManagerService
import top.drararen.blackbox.entity.JobRecord

class BJobManager : BlackManager<BJobManagerService>() {
    override fun getServiceName(): String = "job_manager"

    /** The record for this guest process, whose sandbox user is the caller's. */
    fun queryJobRecord(processName: String?, namespace: String?, id: Int): JobRecord? =
        getService().queryJobRecord(processName, namespace, id, BActivityThread.getUserId())

    companion object {
        private val sJobManager = BJobManager()

        @JvmStatic
        fun get(): BJobManager = sJobManager
    }
}
