/*
 * Receives one guest's session callbacks over binder and replays them on the view's main handler.
 * Most handlers first check that this guest is still the view's current guest, so callbacks from a
 * replaced session are dropped. It relays surface readiness, window changes, IME events and edits,
 * activity launches and task results into the view and the guest's state. Only onImeEdit blocks
 * its binder thread, waiting for the main thread's answer.
 */
package top.drararen.blackbox.app.hosted

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast

import java.util.concurrent.FutureTask

import top.drararen.blackbox.app.ArctrlSandboxPinState
import top.drararen.blackbox.app.SandboxPermissionSettings

internal class GuestObserver(
    private val view: HostedSurfaceView,
    private val guest: HostedSurfaceView.Guest,
) : IHostedSessionObserver.Stub() {
    override fun onClosed(error: String?) {
        // Posted without the current-guest check; the closing guest and any error are passed to
        // finish.
        view.main.post { view.finish(guest, error) }
    }

    override fun onSurfaceReady() {
        view.main.post {
            if (view.guest !== guest || view.disposed) return@post
            guest.guestFrameReady = true
            // Once the frame is ready, a guest with an IME service class skips focus transfer and
            // completes only if its endpoint is already connected; any other guest receives focus.
            if (guest.imeServiceClass != null) {
                if (guest.endpoint != null) guest.complete(null)
                return@post
            }
            view.transferFocus(guest)
        }
    }

    override fun onWindowChanged(
        orientation: Int,
        visibleBars: Int,
        appearance: Int,
    ) {
        view.main.post {
            if (view.guest !== guest) return@post
            view.onWindowChanged(orientation, visibleBars, appearance)
            view.transferActivityFocus(guest)
        }
    }

    override fun onImeEvent(
        operation: String,
        text: String,
        arg1: Int,
        arg2: Int,
    ) {
        view.main.post {
            // A hide request that arrives before the first guest frame is dropped, while a show
            // request still passes.
            if (view.guest !== guest || (operation == "requestHide" && !guest.guestFrameReady)) return@post
            if (operation == "requestHide" || operation == "requestShow") {
                // If the visibility callback returns true, it consumes the request, and neither
                // setImeVisible nor the event listener runs.
                if (view.imeVisibilityRequest?.invoke(operation == "requestShow") == true) return@post
            }
            if (operation == "requestHide") view.setImeVisible(false)
            if (operation == "requestShow") view.setImeVisible(true)
            view.imeEventListener?.invoke(operation, text, arg1, arg2)
        }
    }

    override fun onImeEdit(
        editorGeneration: Long,
        operation: String,
        text: String,
        arg1: Int,
        arg2: Int,
    ): Boolean {
        // The edit is judged on the main thread and rejected if the guest was replaced or
        // disposed, the editor generation is stale, or no listener is set.
        val result =
            FutureTask {
                if (view.guest !== guest ||
                    view.disposed ||
                    editorGeneration != view.imeEditorGeneration ||
                    view.imeEventListener == null
                ) {
                    return@FutureTask false
                }
                view.imeEventListener?.invoke(operation, text, arg1, arg2) == true
            }
        // Running inline when already on the main looper avoids posting the task and then blocking
        // on get, which could never complete.
        if (Looper.myLooper() == view.main.looper) result.run() else view.main.post(result)
        // Any failure from get, such as an interruption or an exception thrown by the listener, is
        // logged and reported as not handled.
        return try {
            result.get()
        } catch (e: Exception) {
            Log.w("HostedSurfaceView", "IME edit was not accepted", e)
            false
        }
    }

    override fun onImeKeyResult(
        editorGeneration: Long,
        event: KeyEvent,
        handled: Boolean,
    ) {
        view.main.post {
            if (view.guest !== guest || view.disposed || editorGeneration != view.imeEditorGeneration) return@post
            view.imeKeyResult?.invoke(event, handled)
        }
    }

    override fun onLaunchHostedActivity(
        requestId: Long,
        processName: String,
        requestCode: Int,
        intent: Intent,
        options: Bundle?,
    ) {
        view.main.post {
            if (view.guest !== guest || view.disposed) return@post
            val component = requireNotNull(intent.component)
            val packageName = component.packageName
            val currentParent = guest.parent
            // Special handling applies only to a launch back into the same package and process as
            // the parent guest; any other launch starts a child guest below.
            if (currentParent != null &&
                currentParent.packageName == packageName &&
                currentParent.processName == processName
            ) {
                val hasExited = currentParent.hasExited()
                // A launch that expects no result (negative requestCode) finishes this guest with
                // a copy of the intent, provided the parent is still alive or can restart as root.
                if (requestCode < 0 && (!hasExited || currentParent.canRestartAsRoot())) {
                    view.finish(guest, null, Intent(intent))
                    return@post
                }
                // A result-expecting launch into a live parent is answered at once with no data.
                if (!hasExited) {
                    guest.endpoint?.deliverActivityResult(requestId, Activity.RESULT_CANCELED, null)
                    Toast
                        .makeText(
                            view.leaseContext,
                            "暂不支持向父进程启动需要返回结果的页面",
                            Toast.LENGTH_LONG,
                        ).show()
                    return@post
                }
            }
            // Otherwise a new guest replaces the current one, with copies of the pin state and
            // intent, this guest as its parent and the request id recorded.
            view.guest =
                view.Guest(
                    packageName,
                    ArctrlSandboxPinState.copyOf(guest.pin),
                    Intent(intent),
                    {},
                    parent = guest,
                    parentRequestId = requestId,
                )
            view.embedding = null
            view.startIfReady()
        }
    }

    override fun onLaunchExternalActivity(
        requestId: Long,
        intent: Intent,
        options: Bundle?,
    ) {
        view.main.post {
            if (view.guest !== guest) return@post
            fun launch() {
                val endpoint = requireNotNull(guest.endpoint)
                try {
                    // The intent first goes through the sandbox permission redirect for this
                    // guest's package, and the original intent is used when no redirect is
                    // returned.
                    val redirected =
                        SandboxPermissionSettings.redirect(intent, guest.packageName, 0)
                            ?: intent
                    HostedExternalActivity.launch(view.context, endpoint, requestId, redirected, options)
                } catch (t: Exception) {
                    Log.e("HostedSurfaceView", "Cannot launch external Activity", t)
                    // A failed launch is still answered, with no data.
                    endpoint.deliverActivityResult(requestId, Activity.RESULT_CANCELED, null)
                }
            }
            // Launches are queued until the guest endpoint is connected.
            if (guest.endpoint == null) {
                guest.externalLaunches += ::launch
            } else {
                launch()
            }
        }
    }

    override fun onTaskResult(
        resultCode: Int,
        data: Intent?,
    ) {
        // Stored without the current-guest check, so the result is recorded even after this guest
        // has been replaced.
        view.main.post {
            guest.taskResultCode = resultCode
            guest.taskResult = data
        }
    }
}
