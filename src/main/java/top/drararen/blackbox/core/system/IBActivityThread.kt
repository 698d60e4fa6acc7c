package top.drararen.blackbox.core.system

import android.content.Intent
import android.os.Bundle
import android.os.IInterface

/** A guest process's application thread as the main process's services reach it. */
interface IBActivityThread : IInterface {
    /** Starts a host (proxy) activity from inside the guest process; Int.MIN_VALUE when it did not. */
    fun startHostActivity(intent: Intent, options: Bundle?): Int

    /** Runs one hosted-session operation in the guest process (HostedActivities.dispatch as guest). */
    fun hostedActivity(request: Bundle): Bundle
}
