package top.drararen.blackbox.entity

import android.app.job.JobInfo
import android.content.pm.ServiceInfo

/** A guest's scheduled job: what the guest asked for and the guest service that runs it. */
class JobRecord(
    @JvmField val mJobInfo: JobInfo,
    @JvmField val mServiceInfo: ServiceInfo?,
    /** The namespace the guest gave; null for the default one. */
    @JvmField val mNamespace: String?,
    @JvmField val mHostNamespace: String?,
    @JvmField val mPackageName: String,
    @JvmField val mProcessName: String,
    @JvmField val mUserId: Int,
)
