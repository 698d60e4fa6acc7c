package top.drararen.blackbox.utils.compat

import android.app.Activity

object ActivityManagerCompat {
    /** Requests the orientation for the activity's window (and so for its host task). */
    @JvmStatic
    fun setActivityOrientation(activity: Activity, orientation: Int) {
        if (activity.requestedOrientation != orientation) {
            activity.requestedOrientation = orientation
        }
    }
}
