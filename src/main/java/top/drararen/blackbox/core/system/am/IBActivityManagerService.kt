package top.drararen.blackbox.core.system.am

import android.os.Bundle

/** The sandbox activity manager as the host's hosted windows reach it. */
interface IBActivityManagerService {
    /** Runs one hosted-session operation (request "operation", "owner") in the main process. */
    fun hostedActivity(request: Bundle): Bundle
}
