package top.drararen.blackbox.app.hosted

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.RemoteException
import android.util.Log

/**
 * Runs an Activity that a hosted app started but the sandbox does not hold (system settings, other
 * phone apps) on the phone itself, and hands its result back to the hosted session under the
 * request id. It finishes as soon as the result is delivered.
 */
class HostedExternalActivity : Activity() {
    private var session: IHostedSession? = null
    private var requestId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.getBundleExtra(EXTRA_REQUEST) ?: Bundle()
        session = extras.getBinder(KEY_SESSION)?.let(IHostedSession.Stub::asInterface)
        requestId = extras.getLong(KEY_REQUEST_ID)
        // A recreated instance is already waiting for its result.
        if (savedInstanceState != null) return
        val target = extras.getParcelable<Intent>(KEY_TARGET)
        if (target == null) {
            deliver(RESULT_CANCELED, null)
            return
        }
        try {
            startActivityForResult(target, REQUEST_CODE, extras.getBundle(KEY_OPTIONS))
        } catch (error: ActivityNotFoundException) {
            Log.w("HostedSurfaceView", "No phone Activity for $target", error)
            deliver(RESULT_CANCELED, null)
        } catch (error: SecurityException) {
            Log.w("HostedSurfaceView", "Phone Activity refused $target", error)
            deliver(RESULT_CANCELED, null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) deliver(resultCode, data)
    }

    private fun deliver(resultCode: Int, data: Intent?) {
        // A session that died meanwhile has nobody left to tell.
        try {
            session?.deliverActivityResult(requestId, resultCode, data)
        } catch (error: RemoteException) {
            Log.w("HostedSurfaceView", "Hosted session gone before its external result", error)
        }
        session = null
        finish()
    }

    companion object {
        private const val EXTRA_REQUEST = "top.drararen.blackbox.extra.HOSTED_EXTERNAL_REQUEST"
        private const val KEY_SESSION = "session"
        private const val KEY_REQUEST_ID = "requestId"
        private const val KEY_TARGET = "target"
        private const val KEY_OPTIONS = "options"
        private const val REQUEST_CODE = 1

        /** Settings screens are always the phone's own, never resolved inside the sandbox. */
        fun isSystemSettings(intent: Intent): Boolean =
            intent.action?.startsWith("android.settings.") == true ||
                (intent.component?.packageName ?: intent.`package`) == "com.android.settings"

        fun launch(context: Context, endpoint: IHostedSession, requestId: Long, intent: Intent, options: Bundle?) {
            val request = Bundle().apply {
                putBinder(KEY_SESSION, endpoint.asBinder())
                putLong(KEY_REQUEST_ID, requestId)
                putParcelable(KEY_TARGET, Intent(intent))
                putBundle(KEY_OPTIONS, options)
            }
            context.startActivity(
                Intent(context, HostedExternalActivity::class.java)
                    .putExtra(EXTRA_REQUEST, request)
                    .addFlags(if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
